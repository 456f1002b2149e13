/*
 * Opens MainActivity with stubbed version and menu replies and gets its WebView and the
 * JavaScriptObject bound to it through PageActivitiesTest helpers. Tests call the bridge methods
 * from a separate thread. Each call joins that thread and then idles the main looper, so work the
 * bridge posts to the UI thread has run before the test reads the page's last loaded URL or the
 * next started activity.
 */
package com.brilarix.csht.util;

import android.content.Intent;

import com.brilarix.csht.AppTest;
import com.brilarix.csht.activity.DetailActivity;
import com.brilarix.csht.activity.DeviceListZLActivity;
import com.brilarix.csht.activity.FlatCarDetailActivity;
import com.brilarix.csht.activity.MainActivity;
import com.brilarix.csht.activity.MyQrcodeActivity;
import com.brilarix.csht.activity.ScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static com.brilarix.csht.activity.PageActivitiesTest.bridge;
import static com.brilarix.csht.activity.PageActivitiesTest.last;
import static com.brilarix.csht.activity.PageActivitiesTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The workbench page calling window.android, on a thread of its own as the browser does. */
public class JavaScriptObjectTest extends AppTest {
    private MainActivity activity;
    private android.webkit.WebView page;

    @Before
    public void openWorkbench() {
        storeUser("tk", "u-1", "张三");
        reply("androidversion", "{\"version\":\"2.6\",\"apkName\":\"a.apk\"}");
        reply("querymenu", "[]");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the activity finish loading its page before the WebView is looked up.
        idle(0);
        page = page(activity);
    }

    private void call(Runnable call) throws InterruptedException {
        Thread pageThread = new Thread(call);
        pageThread.start();
        pageThread.join();
        idle(0);
    }

    private Intent next(Class<?> screen) {
        // No polling here, because call has already idled the looper; the intent is removed so the
        // next check sees the following start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void broadcastAndReloadReachTheWorkbench() throws InterruptedException {
        JavaScriptObject android = bridge(page);
        call(() -> android.broadcast("refresh", "1"));
        // A broadcast reaches the page as a javascript: URL that calls broadcast.receiver with
        // both arguments quoted.
        assertEquals("javascript:broadcast.receiver('refresh', '1')", last(page));
        call(() -> android.reload("title"));
        // reload rebuilds the workbench URL from the stored token; the title argument does not
        // appear in it.
        assertEquals(SERVER.url(BASE) + "page/index?token=tk&isadmin=true", last(page));
    }

    @Test
    public void pageOpensTheAppScreens() throws InterruptedException {
        JavaScriptObject android = bridge(page);
        call(android::scan);
        next(ScanActivity.class);
        call(android::myQrcode);
        next(MyQrcodeActivity.class);
        call(() -> android.openDetail("o-1"));
        Intent detail = next(DetailActivity.class);
        assertEquals("o-1", detail.getStringExtra("id"));
        // A default of true makes this check fail if the extra is missing, so issm must be
        // explicitly false when a screen is opened from the page.
        assertFalse(detail.getBooleanExtra("issm", true));
        call(() -> android.openFlatCarDetail("f-1"));
        detail = next(FlatCarDetailActivity.class);
        assertEquals("f-1", detail.getStringExtra("id"));
        assertFalse(detail.getBooleanExtra("issm", true));
        call(() -> android.printZl("鄂A12345", "s-1"));
        Intent print = next(DeviceListZLActivity.class);
        assertEquals("鄂A12345", print.getStringExtra("truckname"));
        assertEquals("s-1", print.getStringExtra("signature"));
    }
}
