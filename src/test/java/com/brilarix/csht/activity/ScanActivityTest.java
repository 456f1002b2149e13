/*
 * Drives ScanActivity under Robolectric by handing decoded QR payloads straight to handleResult,
 * then checks which screen it starts, which server check it sends and which toast it shows. A
 * payload is JSON with "s" set to cshtlbs and either an order id "o", a truck id "t", or "c":"fc"
 * plus "t" for a flatcar. Stubbed replies to checkorder and checkflatcarorder choose between an
 * existing order's page and a creation page. Other tests cover refusals when offline or without
 * location permission, camera release on pause, and the flash icon, reading the scanner view's
 * private fields by reflection where it exposes no getter.
 */
package com.brilarix.csht.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.brilarix.csht.AppTest;
import com.brilarix.csht.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanActivityTest extends AppTest {

    @Before
    public void setUp() {
        // The flatcar test expects the check it sends to carry this stored token, "tk".
        storeUser("tk", "u1", "张三");
    }

    /**
     * Builds the activity through create, start and resume, then skips camera decoding by passing
     * a QR result with no raw bytes or result points straight to handleResult.
     */
    private static ScanActivity scan(String text) {
        ScanActivity a = Robolectric.buildActivity(ScanActivity.class).setup().get();
        a.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        return a;
    }

    private static Intent next(ScanActivity a, Class<?> screen) {
        // The next screen may start only after a stubbed server reply arrives, so this polls. It
        // then pops the intent, checks its target class and checks that the scan screen finished
        // itself.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        assertTrue(a.isFinishing());
        return i;
    }

    @Test
    public void flatcarCodeOpensItsOrderOrTheCreationPage() {
        reply("checkflatcarorder", "{\"hasOrder\":true,\"orderUuid\":\"O9\"}");
        ScanActivity a = scan("{\"s\":\"cshtlbs\",\"c\":\"fc\",\"t\":\"F1\"}");
        Map<String, String> f = fields(request("checkflatcarorder"));
        assertEquals("F1", f.get("flatcaruuid"));
        assertEquals("tk", f.get("token"));
        Intent i = next(a, FlatCarDetailActivity.class);
        assertEquals("O9", i.getStringExtra("id"));
        // Every screen opened from a scan gets issm set to true; JavaScriptObjectTest expects
        // false for the same screens opened from the web page.
        assertTrue(i.getBooleanExtra("issm", false));

        // The same code with hasOrder false leads to the creation page, which receives the flatcar
        // id instead of an order id.
        reply("checkflatcarorder", "{\"hasOrder\":false}");
        a = scan("{\"s\":\"cshtlbs\",\"c\":\"fc\",\"t\":\"F1\"}");
        assertEquals("F1", next(a, CreateFlatCarOrderActivity.class).getStringExtra("flatcaruuid"));
    }

    @Test
    public void orderCodeOpensTheDetailWithoutAsking() {
        Intent i = next(scan("{\"s\":\"cshtlbs\",\"o\":\"O1\"}"), DetailActivity.class);
        assertEquals("O1", i.getStringExtra("id"));
        assertTrue(i.getBooleanExtra("issm", false));
        // "o" wins over "t"
        i = next(scan("{\"s\":\"cshtlbs\",\"o\":\"O2\",\"t\":\"T1\"}"), DetailActivity.class);
        assertEquals("O2", i.getStringExtra("id"));
        // An order code opens its page directly, so none of these scans reached the server.
        assertTrue(REQUESTS.isEmpty());
    }

    @Test
    public void truckCodeOpensItsRunningOrderOrTheCreationPage() {
        reply("checkorder", "{\"hasOrder\":true,\"orderUuid\":\"O7\"}");
        ScanActivity a = scan("{\"s\":\"cshtlbs\",\"t\":\"T1\"}");
        assertEquals("T1", fields(request("checkorder")).get("truckuuid"));
        Intent i = next(a, DetailActivity.class);
        assertEquals("O7", i.getStringExtra("id"));
        assertTrue(i.getBooleanExtra("issm", false));

        reply("checkorder", "{\"hasOrder\":false}");
        assertEquals("T1", next(scan("{\"s\":\"cshtlbs\",\"t\":\"T1\"}"), CreateOrderActivity.class)
                .getStringExtra("truckuuid"));
    }

    @Test
    public void invalidCodesAreRejected() {
        // Covers non-JSON text, an empty string, a foreign or missing "s", no target, empty "o" or
        // "t", and a flatcar code without a usable "t".
        String[] codes = {"hello", "", "{\"s\":\"other\",\"o\":\"O1\"}", "{\"o\":\"O1\"}", "{\"s\":\"cshtlbs\"}",
                "{\"s\":\"cshtlbs\",\"o\":\"\"}", "{\"s\":\"cshtlbs\",\"t\":\"\"}", "{\"s\":\"cshtlbs\",\"c\":\"fc\"}",
                "{\"s\":\"cshtlbs\",\"c\":\"fc\",\"t\":\"\"}"};
        for (String code : codes) {
            // Clears earlier toasts so the toast checked below comes from this code.
            ShadowToast.reset();
            ScanActivity a = scan(code);
            // Lets posted work run, so an activity started late would still be caught by the
            // assertions.
            idle(50);
            // Each assertion uses the code as its message, so a failure names the payload that
            // slipped through.
            assertEquals(code, "无效二维码！", ShadowToast.getTextOfLatestToast());
            assertNull(code, shadowOf(a).getNextStartedActivity());
            assertFalse(a.isFinishing());
        }
        // None of the nine rejected codes led to a request.
        assertTrue(REQUESTS.isEmpty());
    }

    @Test
    public void offlineScanIsRefused() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network as the active one puts the app offline. Even a valid order
        // code then only shows the no_network view and a toast.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        ScanActivity a = scan("{\"s\":\"cshtlbs\",\"o\":\"O1\"}");
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_network).getVisibility());
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void refusedTruckCheckShowsTheServerMessage() {
        // A reply with code 1 is a refusal; its message, not a generic text, is expected in the
        // toast.
        reply("checkorder", 1, "车辆未登记", "null");
        ScanActivity a = scan("{\"s\":\"cshtlbs\",\"t\":\"T1\"}");
        request("checkorder");
        waitFor(() -> "车辆未登记".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    /** The scanner's private field, read as the view itself would. */
    private static Object field(Class<?> type, String name, Object scanner) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(scanner);
        } catch (ReflectiveOperationException e) {
            // Wraps reflective failures in an unchecked exception, so callers such as the waitFor
            // lambdas in the camera tests need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void deniedPermissionsAreAskedForAndScanningGoesOn() {
        // With fine location denied, each of the three code kinds stops at the permission toast
        // before any request is sent.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        for (String code : new String[]{"{\"s\":\"cshtlbs\",\"c\":\"fc\",\"t\":\"F1\"}",
                "{\"s\":\"cshtlbs\",\"o\":\"O1\"}", "{\"s\":\"cshtlbs\",\"t\":\"T1\"}"}) {
            ScanActivity a = Robolectric.buildActivity(ScanActivity.class).setup().get();
            ZXingScannerView scanner = a.findViewById(R.id.scan_view);
            // the view hands on one result, then delivers none until it is resumed
            scanner.setResultHandler(null);
            a.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
            assertEquals(code, "请授权手机定位相关权限！", ShadowToast.getTextOfLatestToast());
            // After two seconds of main-looper time the activity must be the scanner's result
            // handler again, so scanning continues after the refusal.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(code, a, field(ZXingScannerView.class, "mResultHandler", scanner));
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        assertTrue(REQUESTS.isEmpty());
    }

    private static Camera camera(ZXingScannerView scanner) {
        CameraWrapper wrapper = (CameraWrapper) field(BarcodeScannerView.class, "mCameraWrapper", scanner);
        // A null wrapper means the camera is not open yet. Callers poll until this returns a
        // camera.
        return wrapper == null ? null : wrapper.mCamera;
    }

    @Test
    public void pauseReleasesTheCameraAndResumeOpensItAgain() {
        // Registers a back-facing camera at id 0 so the scanner has one to open.
        addBackCamera();
        ActivityController<ScanActivity> c = Robolectric.buildActivity(ScanActivity.class).setup();
        ZXingScannerView scanner = c.get().findViewById(R.id.scan_view);
        waitFor(() -> camera(scanner) != null);
        Camera first = camera(scanner);
        // a permission dialog pauses the screen without stopping it
        c.pause();
        // Pausing alone, without stopping, must release the camera.
        assertTrue(shadowOf(first).isReleased());
        c.resume();
        waitFor(() -> camera(scanner) != null);
        // Resuming opens a new Camera rather than reusing the released one.
        assertNotSame(first, camera(scanner));
        assertFalse(shadowOf(camera(scanner)).isReleased());
    }

    private static void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The scanner opens the back camera, so it is described as facing back.
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test
    public void flashButtonSwapsTheIcon() {
        addBackCamera();
        ScanActivity a = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ZXingScannerView scanner = a.findViewById(R.id.scan_view);
        // The scanner adds its child views once camera setup is done, so this waits until the
        // flash click has a camera to act on.
        waitFor(() -> scanner.getChildCount() > 0);
        ImageView light = a.findViewById(R.id.light);
        // The icon is identified by the mipmap resource it was created from: closed, then open
        // after one click, then closed after two.
        assertEquals(R.mipmap.icon_lightclose, shadowOf(light.getDrawable()).getCreatedFromResId());
        light.performClick();
        assertEquals(R.mipmap.icon_lightopen, shadowOf(light.getDrawable()).getCreatedFromResId());
        light.performClick();
        assertEquals(R.mipmap.icon_lightclose, shadowOf(light.getDrawable()).getCreatedFromResId());
    }
}
