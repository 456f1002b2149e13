/*
 * Drives the loading screen under Robolectric against canned server replies and checks where it
 * sends the user. Each test registers the replies it needs (version check, token refresh, user
 * info) before building the activity, because setup() starts those calls at once. A version reply
 * of 2.6 ends in the up-to-date toast, while 2.7 brings up the update dialog whose three buttons
 * are tried here. The helpers startWithNewVersion and updateDialog share that dialog by reading
 * the latest dialog Robolectric has seen.
 */
package com.brilarix.csht.activity;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brilarix.csht.AppTest;
import com.brilarix.csht.update.UpdateService;
import com.brilarix.csht.util.MainUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoadingActivityTest extends AppTest {

    @Test
    public void storedLoginIsRefreshedToTheMainScreen() {
        // The stored token "old" must be the one sent to refresh; the refreshed "new" token must
        // then be the one sent to userinfo, as asserted below.
        storeUser("old", "u-1", "张三");
        reply("androidversion", "{\"version\":\"2.6\",\"apkName\":\"a.apk\"}");
        reply("refreshtoken", "\"new\"");
        reply("userinfo", "{\"token\":\"new\",\"uuid\":\"u-1\",\"name\":\"张三\"}");
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // The version check is read off the server first; its 2.6 reply leads to the up-to-date
        // toast awaited next.
        request("androidversion");
        waitFor(() -> "当前已是最新版本！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("old", fields(request("refreshtoken")).get("token"));
        assertEquals("new", fields(request("userinfo")).get("token"));
        // The main screen starts only after the user info reply is handled, so the start is polled
        // rather than asserted at once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withoutStoredUserTheLoginScreenStarts() {
        // With no stored user only the version check is answered; no refresh or user info reply is
        // registered.
        reply("androidversion", "{\"version\":\"2.6\",\"apkName\":\"a.apk\"}");
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The loading screen closes itself after handing over to login.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newerVersionAutoDownloadStartsTheUpdateService() {
        LoadingActivity activity = startWithNewVersion();
        // POSITIVE starts UpdateService on the application context, which is why the service is
        // read from app rather than from the activity.
        updateDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        // The url extra carries the apkName and ver the version, both from the 2.7 reply in
        // startWithNewVersion.
        assertEquals("b.apk", service.getStringExtra("url"));
        assertEquals("2.7", service.getStringExtra("ver"));
        // the app goes on to the login screen after the prompt
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void manualDownloadOpensTheBrowserAndCancelCloses() {
        LoadingActivity activity = startWithNewVersion();
        // NEUTRAL sends ACTION_VIEW for the download address that MainUtil builds.
        updateDialog().getActionButton(DialogAction.NEUTRAL).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(MainUtil.getDownloadApkUrl(), view.getDataString());

        // A second screen is built for the cancel case because the first dialog was already used;
        // updateDialog now returns this new screen's dialog.
        LoadingActivity other = startWithNewVersion();
        updateDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(other.isFinishing());
    }

    private LoadingActivity startWithNewVersion() {
        reply("androidversion", "{\"version\":\"2.7\",\"apkName\":\"b.apk\"}");
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // The dialog appears only after the version reply arrives, so the wait checks its type,
        // that it is showing and that it names V2.7 before any button is pressed.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && updateDialog().isShowing() && updateDialog().getContentView().getText().toString().startsWith("检测到新版本V2.7"));
        return activity;
    }

    private static MaterialDialog updateDialog() {
        // The cast fails if the most recent dialog is not a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }
}
