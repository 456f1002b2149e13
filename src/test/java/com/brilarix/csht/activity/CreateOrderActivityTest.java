/*
 * Drives the order-creation screen and its flatcar subclass through Robolectric. Each test opens
 * the screen with a stored user and an id extra, then reads the URL that the embedded X5 web view
 * last loaded. It then presses save and confirms the dialog. With a GPS fix, the page is asked to
 * save with the fix's latitude and longitude. Without a fix, a toast appears and the page URL
 * stays as it was.
 */
package com.brilarix.csht.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brilarix.csht.AppTest;
import com.brilarix.csht.R;
import com.brilarix.csht.util.MainUtil;
import com.tencent.smtt.sdk.WebView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CreateOrderActivityTest extends AppTest {

    /**
     * The user is stored before the activity is built, so the page URL carries token tk. The extra
     * name depends on the screen: truckuuid or flatcaruuid.
     */
    private CreateOrderActivity open(Class<? extends CreateOrderActivity> screen, String extra, String uuid) {
        storeUser("tk", "u1", "张三");
        CreateOrderActivity a = Robolectric.buildActivity(screen,
                new Intent(app, screen).putExtra(extra, uuid)).setup().get();
        // Runs the main looper 50 ms past setup, so work posted during setup has run before a test
        // reads the URL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return a;
    }

    private static String lastUrl(CreateOrderActivity a) {
        ViewGroup parent = a.findViewById(R.id.webview_parent);
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof WebView) {
                WebView x5 = (WebView) parent.getChildAt(i);
                // Here the X5 view's first child is a platform WebView. Its shadow records the
                // last URL handed to it, and that includes javascript: calls.
                return shadowOf((android.webkit.WebView) x5.getChildAt(0)).getLastLoadedUrl();
            }
        }
        // Reached only when webview_parent holds no X5 view at all.
        throw new AssertionError("no web view");
    }

    private static void saveAndConfirm(CreateOrderActivity a) {
        a.findViewById(R.id.btn_save).performClick();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否确定要创建该订单！", d.getContentView().getText().toString());
        d.getActionButton(DialogAction.POSITIVE).performClick();
        // Gives the confirm click's follow-up 20 ms on the main looper before the caller checks
        // the URL or the toast.
        idle(20);
    }

    @Test
    public void orderPageIsSavedWithTheCurrentLocation() {
        CreateOrderActivity a = open(CreateOrderActivity.class, "truckuuid", "T1");
        assertEquals(MainUtil.getHost() + "page/creation?token=tk&isadmin=true&truckuuid=T1", lastUrl(a));
        // A fresh GPS fix is set as the last known location, with the provider enabled. Save turns
        // it into two string arguments, for example 30.5 and 120.25 become save('30.5', '120.25').
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(120.25);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        saveAndConfirm(a);
        assertEquals("javascript:save('30.5', '120.25')", lastUrl(a));
    }

    @Test
    public void flatcarPageAndSavingWithoutAFix() {
        CreateOrderActivity a = open(CreateFlatCarOrderActivity.class, "flatcaruuid", "F1");
        String page = MainUtil.getHost() + "page/flatcarcreation?token=tk&isadmin=true&flatcaruuid=F1";
        assertEquals(page, lastUrl(a));
        saveAndConfirm(a);
        assertEquals("获取定位信息失败，请检查设置中是否开启定位权限", ShadowToast.getTextOfLatestToast());
        // No fix was set, so the failed save leaves the creation page as the last loaded URL.
        assertEquals(page, lastUrl(a));
    }
}
