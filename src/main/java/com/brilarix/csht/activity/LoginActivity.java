/*
 * Signs a user in with phone and password and, on success, opens MainActivity. loginAction checks
 * the two fields and sends them with the device id and a device description. The reply either asks
 * for confirmation, which doLogin turns into a device-binding application, or is a token.
 * loginSuccess stores that token and then fetches the user profile, which userInfoSuccess saves
 * before switching screens. Each server callback is ignored once
 * MainUtil.isActivityFishing(activity) returns true. The class also handles the double-back exit,
 * the forgot-password lookup and scrolling the form above the soft keyboard on older systems.
 */
package com.brilarix.csht.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brilarix.csht.BuildConfig;
import com.brilarix.csht.R;
import com.brilarix.csht.base.BaseActivity;
import com.brilarix.csht.http.BaseEntity;
import com.brilarix.csht.http.BaseHttpObserver;
import com.brilarix.csht.http.HttpBaseSchedulers;
import com.brilarix.csht.util.MainUtil;
import com.brilarix.csht.util.UserRealmUtil;

import io.reactivex.Observable;

import java.util.Map;

public class LoginActivity extends BaseActivity {
    public static final String TAG = "LoginActivity";
    public static final int REQUEST_CODE = 78;

    @BindView(R.id.phone) EditText phoneEdit;
    @BindView(R.id.password) EditText passwordEdit;
    @BindView(R.id.text_wjmm) TextView text_wjmm;
    @BindView(R.id.rl_login) RelativeLayout rl_login;
    @BindView(R.id.login_btn) Button login_btn;
    Unbinder unbinder;
    /**
     * Time in milliseconds of the last back press that showed the exit prompt; starting at zero
     * makes the first press always show the prompt.
     */
    private long exitTime = 0;
    private LoginActivity activity;
    /**
     * Device identifier from MainUtil.getUniqueId, filled in onCreate and sent with both the login
     * request and the device-binding request.
     */
    public String serialnum = "";
    /**
     * Device description built once per instance from the model, the SDK level and the app's
     * version name; it is sent only with the login request.
     */
    public String mobileinfo = String.format("手机型号:%s,系统版本号:%s,app版本号：%s", Build.MODEL, Build.VERSION.SDK_INT, BuildConfig.VERSION_NAME);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Together with the feature request above, this runs before setContentView so the window
        // is built without a title bar and fullscreen; Android throws if a window feature is
        // requested after content has been set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);
        // Binding must follow setContentView so the annotated views can be found; it also wires
        // the login button and forgot-password clicks, and the returned Unbinder is released in
        // onDestroy.
        unbinder = ButterKnife.bind(this);
        serialnum = MainUtil.getUniqueId(this);
        activity = this;

        // Pressing Go or Done on the keyboard in the password field submits like the login button;
        // other actions return false so the default editor handling still runs.
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    loginAction();
                    handled = true;
                }
                return handled;
            }
        });
        phoneEdit.requestFocus();
        TimerShowKeyboard(phoneEdit);
        // Keeps the login button visible when the soft keyboard opens by scrolling the root
        // layout; see addLayoutListener.
        addLayoutListener(rl_login, login_btn);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the bound view fields and their click listeners; after this those fields are
        // null.
        unbinder.unbind();
    }

    /**
     * Checks the network, then the phone, then the password, and stops at the first failure with a
     * toast and focus on the field concerned. Only when both fields are non-empty does it show the
     * loading dialog and call the login API with the admin flag, device id and device description.
     * The loading dialog is dismissed when that request completes.
     */
    @OnClick(R.id.login_btn)
    void loginAction() {
        if (!MainUtil.isNetworkConnected(LoginActivity.this))
            Toast.makeText(LoginActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
        else {

            // Clears error markers left on the fields by an earlier attempt.
            phoneEdit.setError(null);
            passwordEdit.setError(null);
            final String phone = phoneEdit.getText().toString();
            if (TextUtils.isEmpty(phone)) {
                Toast.makeText(LoginActivity.this, "请填写手机号码", Toast.LENGTH_LONG).show();
                phoneEdit.requestFocus();
            } else {
                // Focus moves to the password field before it is checked, so an empty password
                // leaves the cursor there.
                passwordEdit.requestFocus();
                final String password = passwordEdit.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(LoginActivity.this, "请填写密码", Toast.LENGTH_LONG).show();
                    passwordEdit.requestFocus();
                } else {
                    showLoading("登录中...");
                    Observable<BaseEntity<String>> observable = MainUtil.APIPROVIDER.login(MainUtil.isAdmin(), phone, password, serialnum, mobileinfo);
                    observable.compose(HttpBaseSchedulers.<BaseEntity<String>>compose()).subscribe(new BaseHttpObserver<String>() {
                        @Override
                        protected void onSuccess(BaseEntity<String> t) {
                            // Drops the response when MainUtil.isActivityFishing(activity) returns
                            // true.
                            if (!MainUtil.isActivityFishing(activity)) {
                                String loginMsg = t.getData();
                                doLogin(phone, password, loginMsg);
                            }
                        }

                        @Override
                        public void onComplete() {
                            dismissLoading();
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Treats any reply containing the text confirm, anywhere in it, as a request to bind this
     * device. The first nine characters are dropped and the rest is shown in a confirmation
     * dialog. Confirming sends phone, password, device id and model to the apply endpoint, whose
     * Boolean reply only produces a success or failure toast. Any other reply is passed to
     * loginSuccess as a token.
     */
    void doLogin(final String phone, final String password, String loginMsg) {
        if (loginMsg.indexOf("confirm") >= 0) {
            showAppConfirm(loginMsg.substring(9), new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    Observable<BaseEntity<Boolean>> observable = MainUtil.APIPROVIDER.apply(MainUtil.isAdmin(), phone, password, serialnum, Build.MODEL);
                    observable.compose(HttpBaseSchedulers.<BaseEntity<Boolean>>compose()).subscribe(new BaseHttpObserver<Boolean>() {
                        @Override
                        protected void onSuccess(BaseEntity<Boolean> t) {
                            if (!MainUtil.isActivityFishing(activity)) {
                                Boolean result = t.getData();
                                if (result) {
                                    Toast.makeText(LoginActivity.this, "申请绑定设备成功，请等待管理员审核！", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(LoginActivity.this, "申请绑定设备失败，请稍后再试！", Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void onComplete() {
                            dismissLoading();
                        }
                    });
                }
            });
        } else {
            loginSuccess(loginMsg);
        }
    }

    /**
     * An empty token counts as a failed login. Otherwise the token is stored through
     * UserRealmUtil.login in the inherited realm before the profile request, so it stays saved
     * even if that request fails, and the same token is passed to the userinfo endpoint.
     */
    void loginSuccess(String token) {
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_LONG).show();
            // 执行登录操作
            UserRealmUtil.login(realm, token);
            Observable<BaseEntity<Map<String, String>>> observable = MainUtil.APIPROVIDER.userinfo(MainUtil.isAdmin(), token);
            observable.compose(HttpBaseSchedulers.<BaseEntity<Map<String, String>>>compose()).subscribe(new BaseHttpObserver<Map<String, String>>() {
                @Override
                protected void onSuccess(BaseEntity<Map<String, String>> t) {
                    if (!MainUtil.isActivityFishing(activity)) {
                        userInfoSuccess(t.getData());
                    }
                }

                @Override
                public void onComplete() {
                    dismissLoading();
                }
            });
        }
    }

    /**
     * A null or empty profile map is reported as a failed login and the screen stays. Otherwise
     * the map is saved, MainActivity is started, and this activity is finished so Back does not
     * return here.
     */
    private void userInfoSuccess(final Map<String, String> map) {
        if (map != null && !map.isEmpty()) {
            UserRealmUtil.setUserInfo(realm, map);
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Back needs two presses within 2000 ms to exit. With exitTime at 10000, a press at 11500
     * gives a gap of 1500 and exits; a press at 12500 gives 2500, shows the prompt again and
     * resets exitTime to 12500. Exiting calls finish and then System.exit(0), which ends the whole
     * process. Returning true consumes the back key; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks the server for a phone number and hands it to the inherited callPhone; no loading
     * dialog is shown before this request.
     */
    @OnClick(R.id.text_wjmm)
    void wjmm() {
        Observable<BaseEntity<String>> observable = MainUtil.APIPROVIDER.forgetphone();
        observable.compose(HttpBaseSchedulers.<BaseEntity<String>>compose()).subscribe(new BaseHttpObserver<String>() {
            @Override
            protected void onSuccess(BaseEntity<String> t) {
                if (!MainUtil.isActivityFishing(activity)) {
                    String tel = t.getData();
                    callPhone(tel);
                }
            }

            @Override
            public void onComplete() {
                dismissLoading();
            }
        });
    }

    /**
     * 监听键盘的开起和关闭
     * @param login 登录主线的layout
     * @param scroll 要滚动的view
     */
    public void addLayoutListener(final View login, final View scroll) {

        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Runs on every layout pass of the tree but only adjusts the scroll on API level
                // 25 and below; on newer levels it does nothing.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    Rect r = new Rect();

                    login.getWindowVisibleDisplayFrame(r);

                    int screenHeight = login.getRootView().getHeight();

                    // Height of the screen area hidden below the visible frame; more than 100
                    // pixels is taken to mean the keyboard is open.
                    int heightDifference = screenHeight - r.bottom;

                    if (heightDifference > 100) {
                        int loc[] = new int[2];
                        scroll.getLocationInWindow(loc);
                        // Distance the button's bottom edge sits below the visible area. For a
                        // visible bottom of 1100 and a button at y 1000 with height 120, this is
                        // 1000 + 120 - 1100 = 20, so the layout scrolls up 20 px.
                        int scrollHeight = loc[1] + scroll.getHeight() - r.bottom;
                        login.scrollTo(0, scrollHeight);
                    } else {
                        // Keyboard closed: returns the layout to its unscrolled position.
                        login.scrollTo(0, 0);
                    }
                }
            }
        };
        // The listener is attached to the login layout's tree observer and is not removed anywhere
        // in this class.
        login.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }
}
