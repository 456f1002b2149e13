/*
 * Splash screen that runs the startup sequence: permissions, app version check, saved login check,
 * token refresh, user info fetch, then the main or login screen. onCreate asks for permissions
 * and, once they are granted, checkAppVersion compares the server's version with the build's and
 * may show an update dialog. Each path that continues startup calls initView. initView asks for
 * permissions again, waits 1.5 s on a background thread and messages myHandler, which starts the
 * chain refreshSuccess, getUserInfo, userInfoSuccess. Each network callback checks that the
 * activity is not finishing before acting, and the realm field from the base class holds the
 * stored user.
 */
package com.brilarix.csht.activity;

import android.Manifest;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brilarix.csht.BuildConfig;
import com.brilarix.csht.R;
import com.brilarix.csht.base.BaseActivity;
import com.brilarix.csht.entity.UserRealm;
import com.brilarix.csht.http.BaseEntity;
import com.brilarix.csht.http.BaseHttpObserver;
import com.brilarix.csht.http.HttpBaseSchedulers;
import com.brilarix.csht.update.UpdateService;
import com.brilarix.csht.util.MainUtil;
import com.brilarix.csht.util.UserRealmUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.Map;

public class LoadingActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>  {
    private static final String DEBUG_TAG = "LoadingActivity";
    /**
     * Same object as this. Callbacks use it for the finishing check, toasts and starting
     * activities.
     */
    LoadingActivity activity;
    /**
     * Created lazily in onCreate, initView and openMain, so whichever runs first makes it and the
     * others reuse it.
     */
    RxPermissions rxPermissions;
    /**
     * Device model, SDK level and app version name, sent with the token refresh request.
     */
    public String mobileinfo = String.format("手机型号:%s,系统版本号:%s,app版本号：%s", Build.MODEL, Build.VERSION.SDK_INT, BuildConfig.VERSION_NAME);
    boolean isPause = false;


    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar while the splash layout is shown.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.loading);
        activity = this;

        if (rxPermissions == null) {
            rxPermissions = new RxPermissions(this);
        }
        // The result is true only when every listed permission is granted. Any denial shows a
        // toast and finishes the splash. On success the version check runs with its loading text
        // and up-to-date toast enabled.
        rxPermissions.request(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SEND_SMS,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET,
                Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Manifest.permission.CAMERA)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                            checkAppVersion(true);
                        } else {
                            Toast.makeText(LoadingActivity.this, "请授权手机相关权限！", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isPause) {
            isPause = false;
        }
    }

    /**
     * Built with no looper argument, so it binds to the thread that creates the activity.
     * handleMessage therefore runs on the main thread even though the message comes from the
     * sleeping thread in initView.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The 1.5 s wait in initView may end after the screen was left
            if (MainUtil.isActivityFishing(activity)) {
                return;
            }
            UserRealm user = UserRealmUtil.getUserRealm(realm);
            // A missing user, an empty stored token or no network all go straight to login. For
            // example, a user whose stored token is empty is never sent to refreshtoken.
            if (null == user || TextUtils.isEmpty(user.getToken())||!MainUtil.isNetworkConnected(getApplicationContext())) {
                openLogin();
            } else {
                // The stored token is the credential here, and the response data carries the new
                // token.
                Observable<BaseEntity<String>> observable = MainUtil.APIPROVIDER.refreshtoken(MainUtil.isAdmin(), user.getToken(), mobileinfo);
                observable
                        .compose(HttpBaseSchedulers.compose())
                        .subscribe(new BaseHttpObserver<String>() {
                            @Override
                            protected void onSuccess(BaseEntity<String> t) {
                                if (!MainUtil.isActivityFishing(activity)) {
                                    String token = t.getData();
                                    refreshSuccess(token);
                                }
                            }

                            @Override
                            public void onComplete() {
                                dismissLoading();
                            }
                        });
            }
        }
    };

    /**
     * Second permission request, reached from each version-check path that carries on. On grant it
     * starts a thread that sleeps 1.5 s and then messages myHandler, so the splash stays at least
     * that long. Being package-private lets VersionCheckObserver call it.
     */
    final void initView() {
        if (rxPermissions == null) {
            rxPermissions = new RxPermissions(this);
        }
        rxPermissions.request(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SEND_SMS,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET,
                Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Manifest.permission.CAMERA)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // If the sleep is interrupted no message is sent and
                                        // handleMessage does not run.
                                        Thread.sleep(1500);
                                        myHandler.sendEmptyMessage(0);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        } else {
                            Toast.makeText(LoadingActivity.this, "请授权手机相关权限！", Toast.LENGTH_SHORT).show();
                            // Finishing here ends the splash without opening either login or main.
                            finish();
                        }
                    }
                });
    }


    /**
     * An empty refreshed token is treated as a failed login. Otherwise the token replaces the
     * stored one before user info is fetched with it.
     */
    private void refreshSuccess(String token) {
        if (TextUtils.isEmpty(token)) {
            openLogin();
        } else {
            UserRealmUtil.refreshToken(realm,token);
            getUserInfo(token);
        }
    }

    /**
     * Fetches the profile with the fresh token. The result passes through the same finishing check
     * as the refresh.
     */
    private void getUserInfo(String accesstoken) {
        Observable<BaseEntity<Map<String, String>>> observable = MainUtil.APIPROVIDER.userinfo(MainUtil.isAdmin(), accesstoken);
        observable
                .compose(HttpBaseSchedulers.compose())
                .subscribe(new BaseHttpObserver<Map<String, String>>() {
                    @Override
                    protected void onSuccess(BaseEntity<Map<String, String>> t) {
                        if (!MainUtil.isActivityFishing(activity)) {
                            Map<String, String> data = t.getData();
                            userInfoSuccess(data);
                        }
                    }

                    @Override
                    public void onComplete() {
                        dismissLoading();
                    }
                });
    }

    /**
     * A null or empty map means no profile, so the stored user is logged out and login opens. A
     * non-empty map is saved to the realm before moving on.
     */
    private void userInfoSuccess(Map<String, String> userinfo) {
        if (userinfo != null && !userinfo.isEmpty()) {
            UserRealmUtil.setUserInfo(realm, userinfo);
            openMain();
        } else {
            Toast.makeText(this, "登录异常，请重新登录", Toast.LENGTH_LONG).show();
            UserRealmUtil.logout(realm);
            openLogin();
        }
    }

    /**
     * Finishing the splash means pressing back from login does not return to it.
     */
    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Asks only for location, storage, network and phone-state permissions before opening
     * MainActivity. On denial it shows a toast and does not finish, so the splash stays on screen.
     */
    private void openMain() {
        if (rxPermissions == null) {
            rxPermissions = new RxPermissions(this);
        }
        rxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                            Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Toast.makeText(LoadingActivity.this, "请授权手机定位相关权限！", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    /**
     * app升级检查
     */
    private void checkAppVersion(final boolean isShowToast) {
        // isShowToast gates both this loading text and the up-to-date toast below.
        if (isShowToast){
            showLoading("检查最新版本...");
        }
        // The response data is read for version, the newest version name, and apkName, which is
        // passed to UpdateService as url.
        Observable<BaseEntity<Map<String, String>>> observable = MainUtil.APIPROVIDER.androidversion(MainUtil.isAdmin());
        observable
                .compose(HttpBaseSchedulers.compose())
                .subscribe(new BaseHttpObserver<Map<String, String>>() {
                    @Override
                    protected void onSuccess(BaseEntity<Map<String, String>> t) {
                        if (!MainUtil.isActivityFishing(activity)) {
                            final Map<String, String> data = t.getData();
                            // 更新
                            if (!BuildConfig.VERSION_NAME.equals(data.get("version"))) {//当前版本与版本号最新版本不符合,弹出对话框
                                showUpdateConfirm("检测到新版本V"+data.get("version")+"，点击确定更新！\r\n【如果自动下载无法进行，请采用手动下载】！", new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Neutral opens the download URL in a browser and positive
                                        // starts UpdateService with the apk name and version; both
                                        // then continue startup through initView. Negative
                                        // finishes the splash.
                                        if (which == DialogAction.NEUTRAL) {
                                            // 打开外部浏览器下载apk
                                                Intent intent = new Intent();
                                                intent.setAction(Intent.ACTION_VIEW);
                                                Uri content_url = Uri.parse(MainUtil.getDownloadApkUrl());
                                                intent.setData(content_url);
                                                activity.startActivity(intent);
                                            initView();
                                        } else if (which == DialogAction.POSITIVE) {
                                            startService(new Intent(LoadingActivity.this, UpdateService.class)
                                                    .putExtra("url", data.get("apkName"))
                                                    .putExtra("ver", data.get("version")));
                                            initView();
                                        }else if (which == DialogAction.NEGATIVE) {
                                            activity.finish();
                                        }
                                    }
                                });
                            }else{
                                if (isShowToast){
                                    Toast.makeText(activity, "当前已是最新版本！", Toast.LENGTH_SHORT).show();
                                }
                                initView();
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        // Hides the loading text shown at the start of this method.
                        dismissLoading();
                    }
                });
    }



    /**
     * The loader callbacks return no loader and have empty bodies.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    @Override
    protected void onDestroy() {
        // Drops any queued message from the 1.5 s thread. A message sent after this still reaches
        // handleMessage, where the finishing check guards it.
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
