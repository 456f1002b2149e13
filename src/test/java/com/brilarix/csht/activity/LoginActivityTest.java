/*
 * Exercises the login screen: typing phone and password, clicking login, then checking the
 * requests sent and the screen or message that follows. One activity field is reused across calls
 * to login within a test, so the empty-field test types twice into the same screen. The server
 * reply picks the branch: a token leads to user info and the main screen, text tagged [confirm]
 * brings a binding question, and a non-zero status shows its message. The stored user is read back
 * from the test's Realm through UserRealmUtil.
 */
package com.brilarix.csht.activity;

import android.content.Intent;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brilarix.csht.AppTest;
import com.brilarix.csht.R;
import com.brilarix.csht.util.UserRealmUtil;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

    private LoginActivity activity;

    private void login(String phone, String password) {
        // The screen is built only on first use so that repeated logins in one test type into the
        // same fields.
        if (activity == null) {
            activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        }
        ((EditText) activity.findViewById(R.id.phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login_btn).performClick();
        idle(0);
    }

    @Test
    public void phoneAndPasswordLogInToTheMainScreen() {
        reply("login", "\"tok\"");
        reply("userinfo", "{\"token\":\"tok\",\"uuid\":\"u-2\",\"name\":\"李四\"}");
        login("13800000000", "secret");
        Map<String, String> sent = fields(request("login"));
        assertEquals("13800000000", sent.get("mobile"));
        assertEquals("secret", sent.get("password"));
        // Besides the credentials, the login request carries isadmin as the string "true".
        assertEquals("true", sent.get("isadmin"));
        assertEquals("tok", fields(request("userinfo")).get("token"));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The token and uuid from the user info reply end up in the stored user.
        assertEquals("tok", UserRealmUtil.getToken(realm));
        assertEquals("u-2", UserRealmUtil.getUseruuid(realm));
    }

    @Test
    public void emptyFieldsAreAskedFor() {
        login("", "secret");
        assertEquals("请填写手机号码", ShadowToast.getTextOfLatestToast());
        login("13800000000", "");
        assertEquals("请填写密码", ShadowToast.getTextOfLatestToast());
        // Neither empty case reaches the server: not a single request is recorded.
        assertEquals(0, REQUESTS.size());
    }

    @Test
    public void unboundDeviceAsksToApplyForBinding() {
        // A login reply starting with [confirm] is shown as a question instead of logging in; the
        // dialog body is the text after the tag.
        reply("login", "\"[confirm]当前设备未绑定，是否申请绑定？\"");
        reply("apply", "true");
        login("13800000000", "secret");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && "当前设备未绑定，是否申请绑定？".equals(dialog().getContentView().getText().toString()));
        // Confirming sends the same phone and password to the apply endpoint.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Map<String, String> sent = fields(request("apply"));
        assertEquals("13800000000", sent.get("mobile"));
        assertEquals("secret", sent.get("password"));
        waitFor(() -> "申请绑定设备成功，请等待管理员审核！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refusedLoginShowsTheServerMessage() {
        // The four-argument reply gives status 1 and a message; that message becomes the toast.
        reply("login", 1, "密码错误", "null");
        login("13800000000", "wrong");
        waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        idle(0);
        // The dialog opened during the login must be closed again after the refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No token is stored, so it reads back as an empty string.
        assertEquals("", UserRealmUtil.getToken(realm));
    }

    @Test
    public void forgotPasswordDialsTheServersNumber() {
        reply("forgetphone", "\"0571-88888888\"");
        // Built directly because this test never calls login; clicking text_wjmm fetches the
        // number from forgetphone and dials it.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.text_wjmm).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The quoted number from the reply becomes the tel: URI unchanged.
        assertEquals("tel:0571-88888888", dial.getDataString());
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }
}
