/*
 * Covers what the flatcar detail screen adds over the plain detail screen: numeric coordinates in
 * the order JSON, a pictures row, and a combined button row when both controls are allowed. It
 * also covers the flatcar request paths, the map being released on destroy, and the offline case.
 * The DetailScreens helpers are reused, so each test opens the screen from a canned
 * flatcarorderdetail reply. It then checks rows, markers, dialogs, sent fields and toasts.
 */
package com.brilarix.csht.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.brilarix.csht.R;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Flatcar orders: the paths FlatCarDetailActivity does not share with DetailActivity. */
public class FlatCarDetailActivityTest extends DetailScreens {

    /**
     * Unlike the detail JSON, the coordinates here are numbers. isoutword 1 fills row 4. The
     * planned end again sits 0.01 degree north of the begin.
     */
    static String flatcar(String status, String more) {
        return "{\"uuid\":\"ID1\",\"ordernum\":\"NO1\",\"flatcar_num\":\"浙B2\",\"isoutword\":\"1\","
                + "\"status\":\"" + status + "\",\"begin_lat\":30.0,\"begin_lng\":120.0,\"end_lat\":30.01,"
                + "\"end_lng\":120.0,\"end_siteid\":\"S1\",\"vid\":\"V1\",\"vkey\":\"K1\","
                + "\"begin_time\":\"2024-01-01 08:00:00\"" + more + "}";
    }

    private FlatCarDetailActivity open(String json) {
        return open(FlatCarDetailActivity.class, "flatcarorderdetail", json);
    }

    private static View picturesRow(FlatCarDetailActivity a) {
        ListView list = a.findViewById(R.id.detail_lv_info);
        // Row 13 is the pictures row, so this index must move if rows are added above it.
        return list.getAdapter().getView(13, null, list);
    }

    @Test
    public void flatcarDetailShowsInfoPicturesAndMarkers() {
        // pic_count 2 gives the count text, and a click on the row opens the image viewer page for
        // the order. Without pic_count, the row reads 0 and has no click listener.
        FlatCarDetailActivity a = open(flatcar("2", ",\"pic_count\":2"));
        String url = request("flatcarorderdetail").getPath();
        assertTrue(url, url.contains("token=tk&isadmin=true") && url.endsWith("&uuid=ID1"));
        assertEquals("已结束", row(a, 2));
        assertEquals("浙B2", row(a, 3));
        assertEquals("市外", row(a, 4));
        assertEquals(1, markers(a, R.mipmap.icon_begin));
        assertEquals(1, markers(a, R.mipmap.icon_end));
        View pictures = picturesRow(a);
        assertEquals("共 2 张", ((TextView) pictures.findViewById(R.id.detail_tv_info)).getText().toString());
        pictures.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(OpenNoTitlePageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("image_viewer?uuid=ID1", next.getStringExtra("url"));

        View none = picturesRow(open(flatcar("2", "")));
        assertEquals("共 0 张", ((TextView) none.findViewById(R.id.detail_tv_info)).getText().toString());
        assertFalse(none.hasOnClickListeners());
    }

    @Test
    public void combinedRowCancelsTheOrder() {
        FlatCarDetailActivity a = open(flatcar("1", ",\"canControlBegin\":\"true\",\"canControlEnd\":\"true\""));
        // With both controls allowed, the separate commit, cancel and begining buttons give way to
        // btn_both. The cancel and commit buttons inside it act on the order.
        assertTrue(shown(a, R.id.btn_both));
        assertFalse(shown(a, R.id.btn_commit) || shown(a, R.id.btn_cancel) || shown(a, R.id.btn_begining));
        reply("cancelflatcarorder", "true");
        click(a, R.id.btn_cancelboth);
        confirm("是否确定要撤销该订单？");
        assertEquals("ID1", fields(request("cancelflatcarorder")).get("uuid"));
        waitFor(() -> "订单撤销成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已撤销", row(a, 2));
        assertFalse(shown(a, R.id.layout_detail_btn));
    }

    @Test
    public void combinedRowFinishesTheOrderWhereHeStands() {
        FlatCarDetailActivity a = open(flatcar("1", ",\"canControlBegin\":\"true\",\"canControlEnd\":\"true\","
                + "\"confirm_end_siteid\":\"S2\""));
        reply("finishflatcarorder", flatcar("2", ""));
        setFix(app, 30.015, 120.0);
        click(a, R.id.btn_commitboth);
        confirm("距离卸土点556.60米，是否确定要结束该订单?");
        Map<String, String> f = fields(request("finishflatcarorder"));
        assertEquals("ID1", f.get("uuid"));
        assertEquals("30.015", f.get("lat"));
        assertEquals("S2", f.get("siteid"));
        waitFor(() -> "订单处理成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已结束", row(a, 2));
        assertFalse(shown(a, R.id.layout_detail_btn));
    }

    @Test
    public void driverSeesTheTrackAndBeginsTheOrder() {
        setRole("DRIVER");
        FlatCarDetailActivity a = open(flatcar("9", ""));
        waitFor(() -> track(a) != null);
        assertEquals(2, track(a).getPoints().size());
        assertTrue(shown(a, R.id.btn_begin));
        reply("confirmflatcarorder", flatcar("1", ""));
        // Cleared before the click, so the loadHistory found afterwards was made after beginning,
        // not on opening.
        REQUESTS.clear();
        click(a, R.id.btn_begin);
        confirm("是否确定要开始运输？");
        assertEquals("ID1", fields(request("confirmflatcarorder")).get("uuid"));
        waitFor(() -> "订单处理成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("运输中", row(a, 2));
        assertTrue(shown(a, R.id.btn_begining));
        assertFalse(shown(a, R.id.btn_begin));
        // the running order's track is asked for again
        assertTrue(gps("loadHistory").getPath().contains("vid=V1&vkey=K1"));
    }

    @Test
    public void pageBroadcastChangesTheEndSite() {
        FlatCarDetailActivity a = open(flatcar("1", ",\"canControlBegin\":\"true\""));
        request("flatcarorderdetail");
        changeEndSite(a, "editflatcarorder", "flatcarorderdetail",
                flatcar("1", ",\"canControlBegin\":\"true\"").replace("30.01", "30.02"));
    }

    @Test
    public void eachScreenKeepsItsOwnOrderAndANewIntentShowsAnother() {
        ActivityController<FlatCarDetailActivity> first = open(FlatCarDetailActivity.class, "flatcarorderdetail", flatcar("2", ""), "ID1");
        // A second screen is open for ID2. The refresh on the first screen must still ask for ID1,
        // and a new intent then switches it to ID3.
        open(FlatCarDetailActivity.class, "flatcarorderdetail", flatcar("2", ""), "ID2");
        REQUESTS.clear();
        click(first.get(), R.id.detail_tv_shuaxin);
        assertTrue(request("flatcarorderdetail").getPath().endsWith("&uuid=ID1"));
        first.newIntent(new Intent(app, FlatCarDetailActivity.class).putExtra("id", "ID3"));
        assertTrue(request("flatcarorderdetail").getPath().endsWith("&uuid=ID3"));
    }

    @Test
    public void closingTheScreenReleasesItsMap() {
        ActivityController<FlatCarDetailActivity> c = open(FlatCarDetailActivity.class, "flatcarorderdetail", flatcar("2", ""), "ID1");
        BaiduMap map = map(c.get());
        assertFalse(map.getOverlays().isEmpty());
        // Removed from opened so closeScreens does not destroy it a second time. Destroy must
        // leave the map with no overlays.
        opened.remove(c);
        c.pause().stop().destroy();
        assertTrue(map.getOverlays().isEmpty());
    }

    @Test
    public void offlineScreenSaysSoAndDropsTheLoadingDialog() {
        // No active network. Setup must show the connection-failure toast and must not leave the
        // loading dialog showing. This controller is never added to opened.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(FlatCarDetailActivity.class, new Intent(app, FlatCarDetailActivity.class).putExtra("id", "ID1")).setup();
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void mapControlsAndRefresh() {
        FlatCarDetailActivity a = open(flatcar("2", ""));
        // Consumes the opening load. Big then goes to zoom 13, and reset returns to 12.
        request("flatcarorderdetail");
        click(a, R.id.detail_big);
        assertEquals(13f, map(a).getMapStatus().zoom, 0.01);
        click(a, R.id.detail_reset);
        assertEquals(12f, map(a).getMapStatus().zoom, 0.01);
        click(a, R.id.btn_changefull);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(a, R.id.btn_changenotfull));
        // The refresh reply moves the end to 30.02, and the map must show it with the begin still
        // at 30.0.
        reply("flatcarorderdetail", flatcar("2", "").replace("30.01", "30.02"));
        click(a, R.id.detail_tv_shuaxin);
        assertTrue(request("flatcarorderdetail").getPath().endsWith("&uuid=ID1"));
        sitesShown(a, 30.0, 30.02);
    }
}
