/*
 * Base activity that gives each subclass a Realm instance for its lifetime, a set of dialogs built
 * on first use, soft-keyboard helpers and a dialer shortcut. The Realm is opened in onCreate and
 * closed in onDestroy, so subclasses must call super in both and use realm only between those
 * calls. Each dialog is built on its first use, kept in a field and reused. Later calls only
 * replace its content and callback, and show it if it is hidden. Closing the activity through
 * finish also hides the keyboard.
 */
package com.brilarix.csht.base;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brilarix.csht.MainApplication;
import com.brilarix.csht.R;

import io.realm.Realm;

import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends AppCompatActivity{
    /**
     * One instance per dialog kind per activity; a null field means that dialog has not been built
     * yet.
     */
    private MaterialDialog loadingDialog;
    private MaterialDialog alertDialog;
    private MaterialDialog confirmDialog;
    private MaterialDialog confirmListDialog;
    private MaterialDialog confirmUpdateDialog;
    /**
     * Null until onCreate runs, and closed once onDestroy runs.
     */
    protected Realm realm;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realm = Realm.getDefaultInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing here pairs with getDefaultInstance in onCreate; Realm objects read through this
        // instance can no longer be used afterward.
        realm.close();
    }

    public final void showLoading(String waitStr) {
        if (this.loadingDialog == null) {
            // Built once as an indeterminate progress dialog; the back key can cancel it, but a
            // touch outside does not.
            this.loadingDialog = (new MaterialDialog.Builder(this)).backgroundColorRes(R.color.menu_background).progress(true, 0).progressIndeterminateStyle(false).cancelable(true).canceledOnTouchOutside(false).widgetColor(Color.parseColor("#347898")).contentColorRes(R.color.colorPrimary).build();
        }

        // Content is set on every call, so calling again while the dialog is showing only changes
        // its text in place.
        this.loadingDialog.setContent(waitStr);
        if (!this.loadingDialog.isShowing()) {
            this.loadingDialog.show();
        }

    }

    public final void showDialog(String waitStr, MaterialDialog.SingleButtonCallback callback) {
        if (this.alertDialog == null) {
            this.alertDialog = (new MaterialDialog.Builder(this)).backgroundColorRes(R.color.menu_background).positiveText("确定").positiveColorRes(R.color.colorPrimary).widgetColor(Color.parseColor("#347898")).contentColorRes(R.color.colorPrimary).build();
        }

        this.alertDialog.setContent(waitStr);
        // The callback is replaced on each call, so the most recent caller's callback is the one
        // attached to the single positive button.
        this.alertDialog.getBuilder().onPositive(callback);
        if (!this.alertDialog.isShowing()) {
            this.alertDialog.show();
        }

    }

    public final void showAppConfirm(String content, MaterialDialog.SingleButtonCallback callback) {
        if (this.confirmDialog == null) {
            // Shares the confirmDialog field with showConfirm: whichever of the two runs first
            // decides how the dialog is built, and the other reuses that instance.
            this.confirmDialog = (new MaterialDialog.Builder(this)).backgroundColorRes(R.color.menu_background).title("系统提示").titleColorRes(R.color.menu_text).contentColorRes(R.color.menu_text).positiveText("确定").positiveColorRes(R.color.colorPrimary).negativeText("取消").negativeColorRes(R.color.login_hui).build();
        }

        this.confirmDialog.setContent(content);
        this.confirmDialog.getBuilder().onPositive(callback);
        if (!this.confirmDialog.isShowing()) {
            this.confirmDialog.show();
        }

    }

    public final void showConfirm(String content, MaterialDialog.SingleButtonCallback callback) {
        if (this.confirmDialog == null) {
            // When this method is the first to create confirmDialog, the dialog is built on
            // MainApplication.activity rather than on this activity.
            this.confirmDialog = (new MaterialDialog.Builder(MainApplication.activity)).backgroundColorRes(R.color.menu_background).title("系统提示").titleColorRes(R.color.menu_text).contentColorRes(R.color.menu_text).positiveText("确定").positiveColorRes(R.color.colorPrimary).negativeText("取消").negativeColorRes(R.color.login_hui).build();
        }

        this.confirmDialog.setContent(content);
        this.confirmDialog.getBuilder().onPositive(callback);
        if (!this.confirmDialog.isShowing()) {
            // Switches the window type to a system alert before each show, which Android allows
            // only when the app holds the system alert window permission.
            this.confirmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            this.confirmDialog.show();
        }

    }

    public final void showCofirmConfirm(String content, MaterialDialog.SingleButtonCallback callback) {
        if (this.confirmListDialog == null) {
            // Has positive, negative and neutral buttons; onAny sends every button press to one
            // callback, which must check the DialogAction it receives to tell them apart.
            this.confirmListDialog = (new MaterialDialog.Builder(this)).backgroundColorRes(R.color.menu_background).title("系统提示").titleColorRes(R.color.menu_text).contentColorRes(R.color.menu_text).positiveText("确定").positiveColorRes(R.color.colorPrimary).negativeText("取消").negativeColorRes(R.color.login_hui).neutralText("终点错误").neutralColorRes(R.color.colorPrimary).build();
        }

        this.confirmListDialog.setContent(content);
        this.confirmListDialog.getBuilder().onAny(callback);
        if (!this.confirmListDialog.isShowing()) {
            this.confirmListDialog.show();
        }
    }

    public final void showUpdateConfirm(String content, MaterialDialog.SingleButtonCallback callback) {
        if (this.confirmUpdateDialog == null) {
            // Positive and neutral buttons offer two download choices and negative cancels; all
            // three go to the single onAny callback.
            this.confirmUpdateDialog = (new MaterialDialog.Builder(this)).backgroundColorRes(R.color.menu_background).title("系统更新").titleColorRes(R.color.menu_text).contentColorRes(R.color.menu_text).positiveText("自动下载").positiveColorRes(R.color.colorPrimary).negativeText("取消").negativeColorRes(R.color.login_hui).neutralText("手动下载").neutralColorRes(R.color.colorPrimary).build();
        }

        this.confirmUpdateDialog.setContent(content);
        this.confirmUpdateDialog.getBuilder().onAny(callback);
        // Reapplied on every call, so a touch outside never dismisses the update prompt.
        this.confirmUpdateDialog.setCanceledOnTouchOutside(false);
        if (!this.confirmUpdateDialog.isShowing()) {
            this.confirmUpdateDialog.show();
        }
    }

    /**
     * Does nothing if showLoading was never called or the dialog is already hidden.
     */
    public final void dismissLoading() {
        if (this.loadingDialog != null) {
            if (this.loadingDialog.isShowing()) {
                this.loadingDialog.dismiss();
            }
        }
    }

    protected void showKeyBoard() {
        // toggleSoftInput flips the current state, so a call while the keyboard is already visible
        // hides it; any exception is ignored.
        try {
            ((InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }

    }

    /**
     * Requests the keyboard toggle once, 100 ms after the call, using a new Timer on each call.
     */
    protected void TimerShowKeyboard(View v) {
        final Timer timer = new Timer();
        // Fires once after 100 ms on the Timer's own thread, not the UI thread, then ends that
        // thread.
        timer.schedule(new TimerTask() {
            public void run() {
                BaseActivity.this.showKeyBoard();
                timer.cancel();
            }
        }, 100L);
    }

    public void finish() {
        super.finish();
        // The keyboard is hidden after super.finish, while the decor view still has a window token
        // to pass to the input method manager.
        this.hideKeyBoard();
    }

    protected void hideKeyBoard() {
        try {
            InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
            // Hides any keyboard attached to this activity's window; failures are swallowed so
            // that finish never throws from here.
            imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
        } catch (Exception e) {
        }

    }

    public final void callPhone(String tel) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
        // Starts the dialer in its own task rather than on top of this activity's stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }

}
