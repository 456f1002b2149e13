/*
 * Tests the main screen for a stored user in two modes chosen by start: with a menu reply from the
 * server, or offline with the built-in menu of ten rows. The tests cover the side menu, the
 * embedded page, the drawer, exiting with the back key, cache clearing, the version check, logout
 * and the head image upload. Menu rows are clicked through click, which hands back the activity
 * the screen started next. PageActivitiesTest supplies the helpers that reach the web view inside
 * the page container and check its link handling.
 */
package com.brilarix.csht.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brilarix.csht.AppTest;
import com.brilarix.csht.R;
import com.brilarix.csht.util.UserRealmUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Permission;
import java.time.Duration;

import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.brilarix.csht.activity.PageActivitiesTest.last;
import static com.brilarix.csht.activity.PageActivitiesTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    /** The main screen of a stored user; with menuJson null the device is offline. */
    private MainActivity start(String menuJson) {
        // Each start stores user tk/u-1 and answers the version check with 2.6 so no update dialog
        // comes between the test and the screen.
        storeUser("tk", "u-1", "张三");
        reply("androidversion", "{\"version\":\"2.6\",\"apkName\":\"a.apk\"}");
        if (menuJson == null) {
            // A null active network makes the screen behave as offline, which shows the ten
            // built-in rows checked in the menu test.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        } else {
            reply("querymenu", menuJson);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The version request is consumed and the looper idled so the startup work is done before
        // the test touches the screen.
        request("androidversion");
        idle(0);
        return activity;
    }

    private static void write(File file, byte[] bytes) throws IOException {
        // mkdirs lets the file be written under folders that do not exist yet, such as the
        // pictures folder in the upload test.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    private static Intent click(MainActivity activity, ListView menu, int position) {
        // The row view comes from the adapter so the click goes through the list's own item
        // listener; the position also serves as the row id.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        idle(0);
        // Robolectric returns null here when the click started no activity, as for the cache and
        // version rows.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the toolbar's user button and lets the drawer's slide settle (it settles when drawn). */
    private static boolean toggleDrawer(MainActivity activity) {
        activity.findViewById(R.id.toolbar_userBtn).performClick();
        // The one-second idle lets the drawer animation run; computeScroll then applies the final
        // position so isDrawerLayoutOpen reports the settled state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.drawer_layout).computeScroll();
        idle(0);
        return activity.isDrawerLayoutOpen();
    }

    @Test
    public void mainScreenShowsServerMenuUserAndWorkbench() {
        MainActivity activity = start("[{\"name\":\"派车\",\"icon\":\"i.png\",\"url\":\"dispatch\",\"iswebview\":true,\"hastitle\":true}]");
        RecordedRequest menuRequest = request("querymenu");
        // The menu request carries the stored token and the type android.
        assertEquals("tk", fields(menuRequest).get("token"));
        assertEquals("android", fields(menuRequest).get("type"));
        ListView menu = activity.findViewById(R.id.lv_menu);
        waitFor(() -> menu.getAdapter() != null);
        assertEquals(1, menu.getAdapter().getCount());
        TextView row = menu.getAdapter().getView(0, null, menu).findViewById(R.id.menu_item_name);
        assertEquals("派车", row.getText().toString());
        assertEquals("张三", ((TextView) activity.findViewById(R.id.text_username)).getText().toString());

        android.webkit.WebView page = page(activity);
        // The embedded main page is the server's page/index with token and isadmin appended.
        String main = SERVER.url(BASE) + "page/index?token=tk&isadmin=true";
        assertEquals(main, last(page));
        // Loading about:blank first proves that refresh loads the main page again rather than
        // leaving the view as it was.
        page.loadUrl("about:blank");
        activity.findViewById(R.id.btn_refresh).performClick();
        assertEquals(main, last(page));
        PageActivitiesTest.onlyTheServersPagesOpenInside(activity);

        // The first tap opens the drawer and the second closes it.
        assertTrue(toggleDrawer(activity));
        assertFalse(toggleDrawer(activity));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed and only asks for a second press; the screen keeps
        // running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // the second press calls System.exit: a security manager turns it into an exception here
        System.setSecurityManager(new SecurityManager() {
            // Every permission is allowed, otherwise the installed manager would refuse ordinary
            // operations for the rest of the test.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            fail("no exit");
        } catch (SecurityException e) {
            // The screen had already been set finishing before exit was attempted.
            assertTrue(activity.isFinishing());
        } finally {
            // Removed in finally so that later tests run without the exit veto.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void builtInMenuOpensPagesClearsCacheChecksVersionAndLogsOut() throws IOException {
        MainActivity activity = start(null);
        ListView menu = activity.findViewById(R.id.lv_menu);
        // Offline rows used below: 0 opens the waybill page with a title, 5 the contacts page
        // without one, 7 clears the cache, 8 checks the version, 9 switches account.
        assertEquals(10, menu.getAdapter().getCount());
        String pages = SERVER.url(BASE) + "page/";

        Intent next = click(activity, menu, 0);
        assertEquals(OpenPageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("运输单", next.getStringExtra("title"));
        // A built-in entry gives only a path; the screen prefixes the server's page/ address and
        // appends token and isadmin.
        assertEquals(pages + "main?token=tk&isadmin=true", next.getStringExtra("url"));
        next = click(activity, menu, 5);
        assertEquals(OpenNoTitlePageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("联系人", next.getStringExtra("title"));
        assertEquals(pages + "contacts?token=tk&isadmin=true", next.getStringExtra("url"));

        File cached = new File(activity.getCacheDir(), "page.bin");
        // 2048 zero bytes give the expected toast of 2.0KB, that is 2048 / 1024.
        write(cached, new byte[2048]);
        click(activity, menu, 7);
        waitFor(() -> "清理完成,共清理2.0KB缓存！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());

        click(activity, menu, 8);
        // The version row repeats the startup check and, with the 2.6 reply, ends in the
        // up-to-date toast again.
        request("androidversion");
        waitFor(() -> "当前已是最新版本！".equals(ShadowToast.getTextOfLatestToast()));

        click(activity, menu, 9);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否确定要切换账号！", confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming deletes the stored user and returns to login, closing the main screen.
        assertNull(UserRealmUtil.getUserRealm(realm));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void headImageIsUploadedAndItsPathStored() throws IOException {
        MainActivity activity = start(null);
        // The first eight bytes are the PNG signature, followed by four payload bytes that must
        // arrive unchanged in the upload.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3, 4};
        write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "head.png"), png);
        reply("updateimg", "{\"success\":true,\"path\":\"upload/head/9.png\"}");
        activity.findViewById(R.id.menu_head).performClick();
        idle(0);
        // Choosing item 0 of the dialog opened by the head click starts the upload of head.png
        // from the pictures folder.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        ByteString body = request("updateimg").getBody().readByteString();
        String text = body.utf8();
        // The token part is two bytes, tk, as its Content-Length says; passing text as the message
        // prints the whole body if the check fails.
        assertTrue(text, text.contains("name=\"token\"\r\nContent-Length: 2\r\n\r\ntk\r\n"));
        assertTrue(text.contains("name=\"file\"; filename=\"head.png\""));
        // The image is searched as raw bytes because the 0x89 byte of the signature is not valid
        // UTF-8 and would be altered in the decoded text.
        assertTrue(body.indexOf(ByteString.of(png)) >= 0);
        // The path in the upload reply becomes the user's stored head image once the answer is
        // handled.
        waitFor(() -> "upload/head/9.png".equals(UserRealmUtil.getHeadImg(realm)));
    }
}
