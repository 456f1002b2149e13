/*
 * Exercises the order detail screen and its older variant against canned server replies. Each test
 * opens a screen with an order JSON, then checks the info rows, map markers, track, visible
 * buttons, confirm dialogs, the form fields sent, and the toasts that follow. Role and status
 * decide which buttons show. Begin, cancel and finish each post to their own path and redraw the
 * screen from the reply. The DetailScreens base stores the user, serves the GPS reply, opens
 * screens with an id and issm, keeps every controller, and finishes them all after each test.
 */
package com.brilarix.csht.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.brilarix.csht.AppTest;
import com.brilarix.csht.R;
import com.brilarix.csht.entity.BroadcastModel;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailActivityTest extends DetailScreens {

    /**
     * Builds an order whose begin and planned end lie 0.01 degree apart on one meridian, with end
     * site S1. The more argument is appended as extra JSON members and must start with a comma,
     * e.g. ,"canControlBegin":"true".
     */
    static String detail(String status, String more) {
        return "{\"uuid\":\"ID1\",\"ordernum\":\"NO1\",\"truck_num\":\"浙A1\",\"status\":\"" + status + "\","
                + "\"begin_lat\":\"30.0\",\"begin_lng\":\"120.0\",\"end_lat\":\"30.01\",\"end_lng\":\"120.0\","
                + "\"end_siteid\":\"S1\",\"end_sitename\":\"一号\",\"vid\":\"V1\",\"vkey\":\"K1\","
                + "\"begin_time\":\"2024-01-01 08:00:00\"" + more + "}";
    }

    private DetailActivity open(String json) {
        return open(DetailActivity.class, "orderdetail", json);
    }

    @Test
    public void detailShowsInfoMarkersAndTrack() {
        DetailActivity a = open(detail("2", ""));
        // The first detail request must carry the stored token and the admin flag, and must end
        // with the order's uuid ID1.
        String url = request("orderdetail").getPath();
        assertTrue(url, url.contains("token=tk&isadmin=true") && url.endsWith("&uuid=ID1"));
        assertEquals("NO1", row(a, 1));
        assertEquals("已结束", row(a, 2));
        assertEquals("浙A1", row(a, 3));
        assertEquals(1, markers(a, R.mipmap.icon_begin));
        assertEquals(1, markers(a, R.mipmap.icon_end));
        assertTrue(gps("loadHistory").getPath().contains("vid=V1&vkey=K1&btime="));
        // The track appears only after the loadHistory reply. Of GPS's three history entries, only
        // two have av "1", and the line is expected to have two points.
        waitFor(() -> track(a) != null);
        assertEquals(2, track(a).getPoints().size());
    }

    @Test
    public void buttonsFollowRoleAndStatus() {
        // The role is admin by default. On status 1, both flags give commit, canControlBegin alone
        // gives cancel, and neither flag gives begining. Status 2 hides the whole row.
        assertEquals("commit", buttons(open(detail("1", ",\"canControlEnd\":\"true\",\"canControlBegin\":\"true\""))));
        assertEquals("cancel", buttons(open(detail("1", ",\"canControlBegin\":\"true\""))));
        assertEquals("begining", buttons(open(detail("1", ""))));
        assertEquals("none", buttons(open(detail("2", ""))));
        // As a driver, the flags no longer decide. Status 9 shows begin, status 1 shows begining
        // even with canControlEnd, and status 0 hides the row.
        setRole("DRIVER");
        assertEquals("begin", buttons(open(detail("9", ""))));
        assertEquals("begining", buttons(open(detail("1", ",\"canControlEnd\":\"true\""))));
        assertEquals("none", buttons(open(detail("0", ""))));
    }

    @Test
    public void driverBeginsTheOrder() {
        setRole("DRIVER");
        DetailActivity a = open(detail("9", ""));
        // The reply is the same order at status 1, so after confirming, the status row and buttons
        // switch to the running state.
        reply("confirmorder", detail("1", ""));
        click(a, R.id.btn_begin);
        confirm("是否确定要开始运输？");
        Map<String, String> f = fields(request("confirmorder"));
        assertEquals("ID1", f.get("uuid"));
        assertEquals("tk", f.get("token"));
        waitFor(() -> "订单处理成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("运输中", row(a, 2));
        assertEquals("begining", buttons(a));
    }

    @Test
    public void adminCancelsTheOrder() {
        DetailActivity a = open(detail("1", ",\"canControlBegin\":\"true\""));
        // cancelorder answers true. The screen then shows 已撤销 in the status row and hides the
        // button row.
        reply("cancelorder", "true");
        click(a, R.id.btn_cancel);
        confirm("是否确定要撤销该订单？");
        assertEquals("ID1", fields(request("cancelorder")).get("uuid"));
        waitFor(() -> "订单撤销成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已撤销", row(a, 2));
        assertEquals("none", buttons(a));
    }

    @Test
    public void adminFinishesTheOrderWhereHeStands() {
        DetailActivity a = open(detail("1", ",\"canControlEnd\":\"true\""));
        reply("finishorder", detail("2", ""));
        // The fix at 30.02 lies 0.01 degree north of the planned end at 30.01, about 1113 m, which
        // gives the 1.11 km in the confirm text. finishorder gets the fix's own coordinates and
        // the order's end site S1.
        setFix(app, 30.02, 120.0);
        click(a, R.id.btn_commit);
        confirm("距离卸土点1.11公里，是否确定要结束该订单?");
        Map<String, String> f = fields(request("finishorder"));
        assertEquals("ID1", f.get("uuid"));
        assertEquals("30.02", f.get("lat"));
        assertEquals("120.0", f.get("lng"));
        assertEquals("S1", f.get("siteid"));
        waitFor(() -> "订单处理成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("none", buttons(a));
    }

    @Test
    public void endedOrderShowsHowFarItEndedFromTheSite() {
        // Row 10 measures from end_p_lat/end_p_lng to the planned end at 30.01. A gap of 0.005
        // degree reads 556.60 m and 0.02 degree reads 2.23 km. Without an end_p point, the row
        // shows a fixed message instead.
        assertEquals("556.60米", row(open(detail("2", ",\"end_p_lat\":\"30.015\",\"end_p_lng\":\"120.0\"")), 10));
        assertEquals("2.23公里", row(open(detail("2", ",\"end_p_lat\":\"30.03\",\"end_p_lng\":\"120.0\"")), 10));
        assertEquals("未能获取实际结单点", row(open(detail("2", "")), 10));
    }

    @Test
    public void zoomButtonsAndReset() {
        DetailActivity a = open(detail("2", ""));
        // Waits for the track first. Each big or small press then moves the zoom one level from
        // 16, and reset returns to 16.
        waitFor(() -> track(a) != null);
        assertEquals(16f, map(a).getMapStatus().zoom, 0.01);
        click(a, R.id.detail_big);
        assertEquals(17f, map(a).getMapStatus().zoom, 0.01);
        click(a, R.id.detail_small);
        click(a, R.id.detail_small);
        assertEquals(15f, map(a).getMapStatus().zoom, 0.01);
        click(a, R.id.detail_reset);
        assertEquals(16f, map(a).getMapStatus().zoom, 0.01);
    }

    @Test
    public void infoPanelExpandsAndCollapses() {
        DetailActivity a = open(detail("2", ""));
        click(a, R.id.btn_changefull);
        // The main looper is given 500 ms after each toggle before the two toggle buttons'
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shown(a, R.id.btn_changefull));
        assertTrue(shown(a, R.id.btn_changenotfull));
        click(a, R.id.btn_changenotfull);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(a, R.id.btn_changefull));
        assertFalse(shown(a, R.id.btn_changenotfull));
    }

    @Test
    public void refreshLoadsTheOrderAgain() {
        DetailActivity a = open(detail("2", ""));
        // Takes the load made on opening out of the way, so the check below sees the refresh's own
        // request.
        request("orderdetail");
        reply("orderdetail", detail("2", "").replace("30.01", "30.02"));
        click(a, R.id.detail_tv_shuaxin);
        assertTrue(request("orderdetail").getPath().endsWith("&uuid=ID1"));
        sitesShown(a, 30.0, 30.02);
    }

    @Test
    public void eachScreenKeepsItsOwnOrderAndANewIntentShowsAnother() {
        // begin_adminuuid matches the stored user u1. Both screen classes are put through the same
        // steps.
        String json = detail("1", ",\"canControlBegin\":\"true\",\"begin_adminuuid\":\"u1\"");
        for (Class<? extends Activity> screen : List.of(DetailActivity.class, DetailActivityOld.class)) {
            // Two screens of one class are open at once. Cancelling on the first must still send
            // its own order ID1.
            ActivityController<? extends Activity> first = open(screen, "orderdetail", json, "ID1");
            open(screen, "orderdetail", json, "ID2");
            reply("cancelorder", "true");
            click(first.get(), R.id.btn_cancel);
            confirm("是否确定要撤销该订单？");
            assertEquals(screen.getName(), "ID1", fields(request("cancelorder")).get("uuid"));
            // Cleared so that the orderdetail request checked next can only come from the new
            // intent.
            REQUESTS.clear();
            reply("orderdetail", json.replace("30.01", "30.02"));
            // A new intent with id ID3 makes the first screen load that order and redraw its end
            // marker at 30.02.
            first.newIntent(new Intent(app, screen).putExtra("id", "ID3"));
            assertTrue(request("orderdetail").getPath().endsWith("&uuid=ID3"));
            sitesShown(first.get(), 30.0, 30.02);
        }
    }

    /**
     * Counts the recorded requests whose path names method=loadLocation.
     */
    private static long locationPolls() {
        return REQUESTS.stream().filter(r -> r.getPath().contains("method=loadLocation")).count();
    }

    /** Location requests the screen makes in the next minute, once at least atLeast have come. */
    private static long locationPollsInAMinute(int atLeast) {
        // Cleared first, so only polls inside the simulated minute count. The extra 500 ms lets a
        // surplus poll show up if one is made. With atLeast 0, waitFor returns at once.
        REQUESTS.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> locationPolls() >= atLeast);
        idle(500);
        return locationPolls();
    }

    @Test
    public void runningOrderIsPolledOnceAMinuteUntilCancelled() {
        String json = detail("1", ",\"canControlBegin\":\"true\"");
        DetailActivity a = open(json);
        // each load places the driver once
        gps("loadLocation");
        click(a, R.id.detail_tv_shuaxin);
        gps("loadLocation");
        // Exactly one poll in the next minute while the order runs. After the cancel, none at all.
        assertEquals(1, locationPollsInAMinute(1));
        reply("cancelorder", "true");
        click(a, R.id.btn_cancel);
        confirm("是否确定要撤销该订单？");
        waitFor(() -> "订单撤销成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, locationPollsInAMinute(0));
    }

    @Test
    public void pageBroadcastChangesTheEndSite() {
        DetailActivity a = open(detail("1", ",\"canControlBegin\":\"true\""));
        // Consumes the opening load, so changeEndSite sees only the reload that the broadcast
        // causes.
        request("orderdetail");
        changeEndSite(a, "editorder", "orderdetail", detail("1", ",\"canControlBegin\":\"true\"").replace("30.01", "30.02"));
    }

    @Test
    public void driverPositionIsShownEveryMinute() {
        setRole("DRIVER");
        DetailActivity a = open(detail("1", ""));
        waitFor(() -> track(a) != null);
        // There is no icon_me marker before a minute passes. After the minute, the loadLocation
        // reply must place exactly one.
        assertEquals(0, markers(a, R.mipmap.icon_me));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(gps("loadLocation").getPath().contains("vid=V1&vkey=K1"));
        waitFor(() -> markers(a, R.mipmap.icon_me) == 1);
    }

    @Test
    public void oldDetailScreenOpens() {
        DetailActivityOld a = open(DetailActivityOld.class, "orderdetail", detail("2", ""));
        assertTrue(request("orderdetail").getPath().endsWith("&uuid=ID1"));
        assertEquals("已结束", row(a, 2));
    }

    @Test
    public void adminRowsOpenPrintingAndTextTheMotorcade() {
        // Bluetooth permissions and an enabled adapter are set up before the print button is
        // pressed. The press then starts DeviceListActivity with the order id.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DetailActivity a = open(detail("2", ",\"truckuuid\":\"T1\",\"motorcade_name\":\"一队\""));
        ListView list = a.findViewById(R.id.detail_lv_info);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_print).performClick();
        Intent print = shadowOf(a).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), print.getComponent().getClassName());
        assertEquals("ID1", print.getStringExtra("id"));
        // The reply lists 138 twice, yet the SMS goes to two numbers joined by semicolons, so
        // repeated numbers are dropped.
        reply("querylxdhs", "\"138,139,138\"");
        list.getAdapter().getView(4, null, list).findViewById(R.id.phone_detail).performClick();
        assertEquals("T1", fields(request("querylxdhs")).get("truckuuid"));
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(2, sms.getData().getSchemeSpecificPart().split(";").length);
        assertTrue(sms.getStringExtra("sms_body").startsWith("订单编号：NO1、车牌号：浙A1"));
    }

    @Test
    public void driverSeesTheOrdersQrCode() throws Exception {
        setRole("DRIVER");
        DetailActivity a = open(detail("1", ""));
        ListView list = a.findViewById(R.id.detail_lv_info);
        // For a driver, the last list row holds the QR image. Its pixels are decoded with ZXing
        // and must read back the order uuid ID1 under key o.
        View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        Bitmap qr = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.detail_iv_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals("{\"s\":\"cshtlbs\",\"o\":\"ID1\"}", new QRCodeReader().decode(image).getText());
    }
}

/** Opens detail screens as a scan opens them, reads their list, map and buttons. */
abstract class DetailScreens extends AppTest {
    // Begin and planned end 0.01 degree (1113 m) apart on one meridian
    static final String GPS = "{\"success\":true,\"locs\":[{\"lat\":30.005,\"lng\":120.0}],\"history\":["
            + "{\"lat\":30.0,\"lng\":120.0,\"av\":\"1\",\"totaldistance\":1.0},"
            + "{\"lat\":30.005,\"lng\":120.0,\"av\":\"1\",\"totaldistance\":1.5},"
            + "{\"lat\":30.006,\"lng\":120.0,\"av\":\"0\",\"totaldistance\":1.6}]}";
    /**
     * Holds every controller that open creates, so closeScreens can finish and destroy each one. A
     * test that destroys a screen itself removes it from this list first.
     */
    final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        storeUser("tk", "u1", "张三");
        // Canned reply served for the gps path for the whole test, both for loadHistory and for
        // loadLocation.
        REPLIES.put("gps", GPS);
    }

    @After
    public void closeScreens() {
        for (ActivityController<? extends Activity> c : opened) {
            c.get().finish();
            c.pause().stop().destroy();
        }
    }

    <T extends Activity> T open(Class<T> screen, String path, String json) {
        // Opens with id ID1 and returns the activity instead of its controller.
        return open(screen, path, json, "ID1").get();
    }

    <T extends Activity> ActivityController<T> open(Class<T> screen, String path, String json, String id) {
        // The reply is registered before the screen is built, so it is already there for the first
        // load.
        reply(path, json);
        ActivityController<T> c = Robolectric.buildActivity(screen,
                new Intent(app, screen).putExtra("id", id).putExtra("issm", true)).setup();
        opened.add(c);
        ListView list = c.get().findViewById(R.id.detail_lv_info);
        // No row can be read until the info list has an adapter.
        waitFor(() -> list.getAdapter() != null);
        return c;
    }

    static String row(Activity a, int i) {
        ListView list = a.findViewById(R.id.detail_lv_info);
        // A fresh row view is built for index i on each call, so it shows the adapter's current
        // data.
        View v = list.getAdapter().getView(i, null, list);
        return ((TextView) v.findViewById(R.id.detail_tv_info)).getText().toString();
    }

    static BaiduMap map(Activity a) {
        return ((TextureMapView) a.findViewById(R.id.detail_mapview)).getMap();
    }

    static int markers(Activity a, int icon) {
        return sites(a, icon).size();
    }

    /** The latitudes of the markers with this icon. */
    static List<Double> sites(Activity a, int icon) {
        List<Double> lats = new ArrayList<>();
        for (Overlay o : map(a).getOverlays()) {
            if (o.getOptions() instanceof MarkerOptions
                    && ((MarkerOptions) o.getOptions()).getIcon().getResourceId() == icon) {
                lats.add(((MarkerOptions) o.getOptions()).getPosition().latitude);
            }
        }
        return lats;
    }

    /**
     * The selector page broadcasts end site S3: the screen saves it on editPath, reloads the order
     * from detailPath (answered with reloaded, whose end lies at 30.02) and shows the new end.
     */
    static void changeEndSite(Activity a, String editPath, String detailPath, String reloaded) {
        reply(editPath, "true");
        reply(detailPath, reloaded);
        // Posted on the default EventBus to the open screen. The edit request must then carry the
        // order uuid and the new site id.
        EventBus.getDefault().post(new BroadcastModel("x", "{\"id\":\"S3\",\"name\":\"三号\"}"));
        Map<String, String> f = fields(request(editPath));
        assertEquals("ID1", f.get("uuid"));
        assertEquals("S3", f.get("siteid"));
        waitFor(() -> "终点修改成功".equals(ShadowToast.getTextOfLatestToast()));
        // Consumes the reload request before the map is checked.
        request(detailPath);
        sitesShown(a, 30.0, 30.02);
    }

    /** After a reload the map holds one begin and one end marker, at the sites the server gives. */
    static void sitesShown(Activity a, double beginLat, double endLat) {
        // Waiting on the new end latitude first lets the reload finish. Comparing whole lists
        // afterwards catches old markers left beside the new ones.
        waitFor(() -> sites(a, R.mipmap.icon_end).contains(endLat));
        assertEquals(List.of(beginLat), sites(a, R.mipmap.icon_begin));
        assertEquals(List.of(endLat), sites(a, R.mipmap.icon_end));
    }

    static PolylineOptions track(Activity a) {
        for (Overlay o : map(a).getOverlays()) {
            if (o.getOptions() instanceof PolylineOptions) {
                // Returns the first polyline overlay's options, or null while no track has been
                // drawn.
                return (PolylineOptions) o.getOptions();
            }
        }
        return null;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // idle(0) runs what the click posted to the main looper before the caller looks at the
        // screen.
        idle(0);
    }

    static void confirm(String text) {
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(text, d.getContentView().getText().toString());
        // Fails if the latest dialog's text differs from the expected text, otherwise presses its
        // positive button.
        d.getActionButton(DialogAction.POSITIVE).performClick();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The buttons the user sees: "none" when the button row is hidden. */
    static String buttons(Activity a) {
        if (!shown(a, R.id.layout_detail_btn)) {
            return "none";
        }
        String s = "";
        int[] ids = {R.id.btn_begin, R.id.btn_begining, R.id.btn_cancel, R.id.btn_commit};
        String[] names = {"begin", "begining", "cancel", "commit"};
        for (int i = 0; i < ids.length; i++) {
            // Names of visible buttons are joined in a fixed order. A shown row with no visible
            // button gives an empty string, and two visible buttons would read e.g. begincancel.
            s += shown(a, ids[i]) ? names[i] : "";
        }
        return s;
    }

    static RecordedRequest gps(String method) {
        // Keeps taking gps requests until one names the wanted method, passing over others, such
        // as loadLocation when loadHistory is wanted.
        while (true) {
            RecordedRequest r = request("gps");
            if (r.getPath().contains("method=" + method)) {
                return r;
            }
        }
    }

    static void setFix(Context app, double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // The time is set to now and the GPS provider is enabled. The screens read this as the
        // user's current position.
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }
}
