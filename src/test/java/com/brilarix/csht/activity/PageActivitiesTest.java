/*
 * Checks the four web page screens and supplies static helpers that MainActivityTest reuses. page
 * digs the platform WebView out of the page container, last reads the address it loaded most
 * recently, and bridge fetches the object registered as android so a test can call it as the page
 * would. open stores a user and starts a screen with a title and one screen-specific extra, and
 * error fakes a load failure on the current address. Two screens then load a bundled error page
 * and reload through the bridge; the other two swap to an error view and back with a refresh
 * button.
 */
package com.brilarix.csht.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilarix.csht.AppTest;
import com.brilarix.csht.R;
import com.brilarix.csht.util.JavaScriptObject;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PageActivitiesTest extends AppTest {

    /** The platform web view inside the screen's X5 web view (the last child of webview_parent). */
    public static android.webkit.WebView page(Activity activity) {
        ViewGroup parent = (ViewGroup) activity.findViewById(R.id.webview_parent);
        // The X5 view is taken as the last child so views added before it do not shift the lookup;
        // its first child must be the platform WebView or the cast fails.
        ViewGroup x5 = (ViewGroup) parent.getChildAt(parent.getChildCount() - 1);
        return (android.webkit.WebView) x5.getChildAt(0);
    }

    public static String last(android.webkit.WebView page) {
        // The shadow records each loadUrl, javascript: calls included, so this also sees messages
        // pushed to the page.
        return shadowOf(page).getLastLoadedUrl();
    }

    /** The bridge the screen registered as "android", as the page reaches it. */
    public static JavaScriptObject bridge(android.webkit.WebView page) {
        return (JavaScriptObject) shadowOf(page).getJavascriptInterface("android");
    }

    private <T extends Activity> T open(Class<T> type, String key, String value) {
        storeUser("tk", "u-1", "张三");
        // Every screen gets the same title; key and value carry what each screen reads, and
        // MyQrcodeActivity gets only an extra named none.
        Intent intent = new Intent(app, type).putExtra("title", "运输单").putExtra(key, value);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void error(android.webkit.WebView page) {
        // Code -2 with the address just loaded stands for a network error on the current page,
        // handled by the screen's own client.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR", last(page));
    }

    /** A link to the server's own page opens in the bridged view; any other address goes to the system. */
    static void onlyTheServersPagesOpenInside(Activity activity) {
        // A short idle lets loading posted during setup finish before the client is queried.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        android.webkit.WebView page = page(activity);
        String own = SERVER.url(BASE) + "page/other";
        String outside = "https://outside.example/page";
        // Both links are taken over: the server's one loads in the same view, while the outside
        // one leaves the last address unchanged and starts ACTION_VIEW instead.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, own));
        assertEquals(own, last(page));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, outside));
        assertEquals(own, last(page));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(outside, view.getDataString());
    }

    @Test
    public void onlyTheServersPagesOpenInsideEachPageScreen() {
        // Each screen is opened with the extra it reads: a page path, a path, nothing, or a truck
        // uuid.
        onlyTheServersPagesOpenInside(open(OpenPageActivity.class, "url", "orderlist"));
        onlyTheServersPagesOpenInside(open(OpenNoTitlePageActivity.class, "url", "contacts"));
        onlyTheServersPagesOpenInside(open(MyQrcodeActivity.class, "none", ""));
        onlyTheServersPagesOpenInside(open(CreateOrderActivity.class, "truckuuid", "t-1"));
    }

    @Test
    public void titlePageSendsLocationToThePageAndReloadsFromErrorPage() {
        // This fix at 30.5, 114.25 is set as the last known GPS location, which the screen returns
        // to the page.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(114.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        OpenPageActivity activity = open(OpenPageActivity.class, "url", "orderlist");
        android.webkit.WebView page = page(activity);
        String url = SERVER.url(BASE) + "page/orderlist?token=tk&isadmin=true";
        assertEquals(url, last(page));
        assertEquals("运输单", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        // The page asks for location through the bridge; the answer comes back as a
        // javascript:receiver call with JSON coordinates, awaited because it may arrive later.
        bridge(page).broadcast("location", "");
        waitFor(() -> "javascript:receiver('location', '{\"lat\":30.5,\"lng\":114.25}')".equals(last(page)));

        error(page);
        // The titled screen falls back to the bundled error page with a title.
        assertEquals("file:///android_asset/error/html/error.html", last(page));
        // Reloading with the mode title loads the original address again.
        bridge(page).reload("title");
        assertEquals(url, last(page));
    }

    @Test
    public void noTitlePageReloadsFromErrorPage() {
        OpenNoTitlePageActivity activity = open(OpenNoTitlePageActivity.class, "url", "http://127.0.0.1:1/contacts");
        android.webkit.WebView page = page(activity);
        // A full URL is loaded as given, unlike a path, which gets the server address and token
        // added.
        assertEquals("http://127.0.0.1:1/contacts", last(page));
        error(page);
        // Without a title the error page is error_without_title.html, and the reload mode is
        // notitle.
        assertEquals("file:///android_asset/error/html/error_without_title.html", last(page));
        bridge(page).reload("notitle");
        assertEquals("http://127.0.0.1:1/contacts", last(page));
    }

    @Test
    public void myQrcodeErrorPageRefreshLoadsThePageAgain() {
        errorPageRefreshReloads(open(MyQrcodeActivity.class, "none", ""),
                SERVER.url(BASE) + "page/qrcode?token=tk&isadmin=true");
    }

    @Test
    public void createOrderErrorPageRefreshLoadsThePageAgain() {
        // The truck uuid is appended after token and isadmin.
        errorPageRefreshReloads(open(CreateOrderActivity.class, "truckuuid", "t-1"),
                SERVER.url(BASE) + "page/creation?token=tk&isadmin=true&truckuuid=t-1");
    }

    private static void errorPageRefreshReloads(Activity activity, String url) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        android.webkit.WebView page = page(activity);
        // On error the X5 view is hidden rather than the inner WebView, so visibility is read from
        // the parent.
        View x5 = (View) page.getParent();
        View errorPage = activity.findViewById(R.id.page_error);
        assertEquals(url, last(page));
        error(page);
        // Idling after the error lets the posted view switch happen before visibilities are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(View.VISIBLE, errorPage.getVisibility());
        assertEquals(View.GONE, x5.getVisibility());

        // Refresh on the error view hides it, shows the X5 view again and reloads the same
        // address.
        activity.findViewById(R.id.shuaxin_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(View.GONE, errorPage.getVisibility());
        assertEquals(View.VISIBLE, x5.getVisibility());
        assertEquals(url, last(page));
    }
}
