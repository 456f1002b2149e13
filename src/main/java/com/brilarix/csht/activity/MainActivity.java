/*
 * Main screen shown after login: it builds the navigation drawer menu, hosts MainFragment, manages
 * the user's avatar, checks for app updates and, for driver accounts, keeps the trace and MQTT
 * background services in step with the server's current order. onCreate binds views, registers
 * with EventBus and calls initView, which builds the menu, loads the avatar and adds the fragment.
 * For drivers it then calls queryCurrOderuuid and createMqttService, and for every account it runs
 * a silent version check. MQTT messages reach getMqttMessage through EventBus; it re-queries the
 * current order and may show a dialog that leads to DetailActivity. Network callbacks check
 * MainUtil.isActivityFishing before touching the UI, and realm, activity and rxPermissions are
 * shared by all of these paths.
 */
package com.brilarix.csht.activity;

import android.Manifest;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.finalteam.rxgalleryfinal.RxGalleryFinal;
import cn.finalteam.rxgalleryfinal.imageloader.ImageLoaderType;
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable;
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageRadioResultEvent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.brilarix.csht.BuildConfig;
import com.brilarix.csht.R;
import com.brilarix.csht.adapter.MenuAdapter;
import com.brilarix.csht.base.BaseActivity;
import com.brilarix.csht.entity.HeadImgModel;
import com.brilarix.csht.entity.MQTTMessage;
import com.brilarix.csht.entity.MenuModel;
import com.brilarix.csht.entity.UserRealm;
import com.brilarix.csht.http.BaseEntity;
import com.brilarix.csht.http.BaseHttpObserver;
import com.brilarix.csht.http.HttpBaseSchedulers;
import com.brilarix.csht.service.MqttService;
import com.brilarix.csht.service.TraceService;
import com.brilarix.csht.update.UpdateService;
import com.brilarix.csht.util.CleanManager;
import com.brilarix.csht.util.GlideCircleTransform;
import com.brilarix.csht.util.MainUtil;
import com.brilarix.csht.util.RunningRealmUtil;
import com.brilarix.csht.util.UserRealmUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.collections4.MapUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the inherited realm and on inherited loading and dialog helpers such as showLoading,
 * showConfirm, showAppConfirm and showUpdateConfirm.
 */
public class MainActivity extends BaseActivity {
    public static final String TAG = "MainActivity";
    /**
     * Same object as this; it is used inside anonymous listeners and observers, where a bare this
     * would mean the inner object.
     */
    MainActivity activity;

    @BindView(R.id.menu_head)
    ImageView menu_head;
    @BindView(R.id.text_username)
    TextView text_username;
    @BindView(R.id.lv_menu)
    ListView lv_menu;
    @BindView(R.id.drawer_layout)
    DrawerLayout drawerLayout;
    Unbinder unbinder;
    /**
     * Static, so every instance shares it; initView resets it to the built-in default list each
     * time, and a non-empty server menu replaces it.
     */
    static List<MenuModel> menuList;
    EventBus eventBus;
    MenuAdapter menuAdapter;
    /**
     * Created in onCreate, so it is ready before any click or permission request; openDetail
     * recreates it if it is null.
     */
    RxPermissions rxPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Driver accounts keep the screen on while this window is visible.
        if (MainUtil.isDriver()) {//司机 界面始终亮
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        activity = this;
        // Binding happens after setContentView so that the @BindView fields find their views; the
        // Unbinder is released in onDestroy.
        unbinder = ButterKnife.bind(this);
        eventBus = EventBus.getDefault();
        // Registration lets getMqttMessage receive MQTTMessage events; onDestroy unregisters it to
        // balance this call.
        eventBus.register(this);
        rxPermissions = new RxPermissions(this);
        initView();
        // Only driver accounts check for a bound order and run the MQTT service.
        if (MainUtil.isDriver()) {
            //是司机
            queryCurrOderuuid();
            createMqttService();
        }
        // false keeps the check silent: no loading dialog, and no toast when the app is already
        // current.
        checkAppVersion(false);

        //司机需要悬浮窗权限
        if (MainUtil.isDriver() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(this)) {
            // Overlay permission is only a runtime setting from API 23; request code 10 is matched
            // in onActivityResult.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 10);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored; the permission is read again directly, and the user is
        // warned if it is still missing.
        if (requestCode == 10) {//检测悬浮框权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, "请到系统设置中手动开启权限,否则无法正常接收通知提示！", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //绑定运输单
    private void queryCurrOderuuid() {
        // Asks the server for the order uuid currently bound to this account, using the admin flag
        // and the stored token.
        Observable<BaseEntity<String>> observable = MainUtil.APIPROVIDER.currorder(MainUtil.isAdmin(), UserRealmUtil.getToken(realm));
        observable.compose(HttpBaseSchedulers.compose()).subscribe(new BaseHttpObserver<String>() {
            @Override
            protected void onSuccess(BaseEntity<String> t) {
                if (!MainUtil.isActivityFishing(activity)) {
                    String orderuuid = t.getData();
                    // A non-empty uuid means an unfinished order: its running state is saved and
                    // tracing starts. A null or empty uuid removes the running record and stops
                    // tracing.
                    if (orderuuid != null && !orderuuid.equals("")) {//说明运输单还没完成且该账号绑定了运输单 local realm
                        //说明有运输单还未完成 就设置和服务器绑定
                        long serviceId = UserRealmUtil.getServiceId(realm);
                        // Stores the order together with the service id kept for the user, so the
                        // trace service can find the current order.
                        RunningRealmUtil.setRunning(realm, true, orderuuid, serviceId);
                        createTraceService();
                    } else {
                        RunningRealmUtil.remove(realm);
                        //无运输单 关闭服务
                        stopTraceService();
                    }
                }
            }
        });
    }

    //开启服务(轨迹和事件)
    private void createTraceService() {
        //开启服务
        rxPermissions.request(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WAKE_LOCK,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        // RxPermissions emits true only when every requested permission is
                        // granted; a single denial shows the warning and leaves the service
                        // untouched.
                        if (!aBoolean) {
                            Toast.makeText(MainActivity.this, "无法使用手机相关权限，请到设置中打开手机定位和访问手机存储权限！", Toast.LENGTH_LONG).show();
                        } else {
                            // The class-name string must match TraceService's fully qualified
                            // name, or a running service will not be detected.
                            boolean b = MainUtil.isServiceWork(MainActivity.this, "com.brilarix.csht.service.TraceService");
                            if (!b) {
                                //打开服务
                                MainActivity.this.startService(new Intent(MainActivity.this, TraceService.class));
                            } else {
                                //先关闭再打开
                                Intent intent = new Intent();
                                // A running service is stopped through an implicit intent with
                                // this action. The package is set because newer Android versions
                                // reject implicit service intents that have no package, and the
                                // service is then started again so it picks up the newly saved
                                // order.
                                intent.setAction("com.brilarix.csht.ManageTraceService");
                                intent.setPackage(MainActivity.this.getPackageName());
                                MainActivity.this.stopService(intent);

                                MainActivity.this.startService(new Intent(MainActivity.this, TraceService.class));

                            }
                        }
                    }
                });
    }

    private void createMqttService() {
        // Same stop-then-start pattern as the trace service, so an existing MQTT service is always
        // restarted fresh for this activity.
        boolean b = MainUtil.isServiceWork(MainActivity.this, "com.brilarix.csht.service.MqttService");
        if (!b) {
            //打开
            startService(new Intent(MainActivity.this, MqttService.class));
        } else {
            //关闭再开启
            Intent intent = new Intent();
            intent.setAction("com.brilarix.csht.ManageMqttService");
            intent.setPackage(getPackageName());
            stopService(intent);
            startService(new Intent(MainActivity.this, MqttService.class));
        }
    }

    private void stopTraceService() {
        boolean b = MainUtil.isServiceWork(MainActivity.this, "com.brilarix.csht.service.TraceService");
        // Stopping is skipped when the service is not running.
        if (b) {
            //关闭服务
            Intent intent = new Intent();
            intent.setAction("com.brilarix.csht.ManageTraceService");
            intent.setPackage(getPackageName());
            stopService(intent);
        }
    }

    private void initView() {
        // Built-in menu used when offline. Each url is either a page key turned into a full
        // address in setMenu, or one of the native action keys "clear", "version" and "logout".
        menuList = new ArrayList<>();

        MenuModel temp1 = new MenuModel();
        temp1.setHastitle(true);
        temp1.setIcon("icon_main.png");
        temp1.setIswebview(true);
        temp1.setName("运输单");
        temp1.setUrl("main");
        menuList.add(temp1);

        MenuModel temp11 = new MenuModel();
        temp11.setHastitle(true);
        temp11.setIcon("icon_pbc.png");
        temp11.setIswebview(true);
        temp11.setName("平板车");
        temp11.setUrl("fc_main");
        menuList.add(temp11);

        MenuModel temp2 = new MenuModel();
        temp2.setHastitle(true);
        temp2.setIcon("icon_db.png");
        temp2.setIswebview(true);
        temp2.setName("短驳");
        temp2.setUrl("shortbarge");
        menuList.add(temp2);

        MenuModel temp22 = new MenuModel();
        temp22.setHastitle(true);
        temp22.setIcon("icon_db.png");
        temp22.setIswebview(true);
        temp22.setName("自拉");
        temp22.setUrl("selfin");
        menuList.add(temp22);

        MenuModel temp3 = new MenuModel();
        temp3.setHastitle(true);
        temp3.setIcon("icon_orderstatistics.png");
        temp3.setIswebview(true);
        temp3.setName("运输统计");
        temp3.setUrl("orderstatistics");
        menuList.add(temp3);

        // The only default entry with hastitle false, so it opens in OpenNoTitlePageActivity.
        MenuModel temp4 = new MenuModel();
        temp4.setHastitle(false);
        temp4.setIcon("icon_lxr.png");
        temp4.setIswebview(true);
        temp4.setName("联系人");
        temp4.setUrl("contacts");
        menuList.add(temp4);

        MenuModel temp6 = new MenuModel();
        temp6.setHastitle(true);
        temp6.setIcon("icon_xgmm.png");
        temp6.setIswebview(true);
        temp6.setName("修改密码");
        temp6.setUrl("password");
        menuList.add(temp6);

        MenuModel temp7 = new MenuModel();
        temp7.setHastitle(true);
        temp7.setIcon("icon_qlhc.png");
        // iswebview false sends the entry to the native branch in setMenu, which switches on the
        // url key.
        temp7.setIswebview(false);
        temp7.setName("清理缓存");
        temp7.setUrl("clear");
        menuList.add(temp7);

        MenuModel temp8 = new MenuModel();
        temp8.setHastitle(true);
        temp8.setIcon("icon_bbgx.png");
        temp8.setIswebview(false);
        temp8.setName("版本更新");
        temp8.setUrl("version");
        menuList.add(temp8);

        MenuModel temp9 = new MenuModel();
        temp9.setHastitle(true);
        temp9.setIcon("icon_tcxt.png");
        temp9.setIswebview(false);
        temp9.setName("切换账号");
        temp9.setUrl("logout");
        menuList.add(temp9);

        // When online, the server menu replaces the local one only if it arrives non-empty; when
        // offline, the local list is shown at once.
        if (MainUtil.isNetworkConnected(activity)) {//有网 重新加载 无网用之前的
            Observable<BaseEntity<List<MenuModel>>> observable = MainUtil.APIPROVIDER.querymenu(MainUtil.isAdmin(),
                    UserRealmUtil.getToken(realm), "android");
            observable.compose(HttpBaseSchedulers.compose()).subscribe(new BaseHttpObserver<List<MenuModel>>() {
                @Override
                protected void onSuccess(BaseEntity<List<MenuModel>> t) {
                    if (!MainUtil.isActivityFishing(activity)) {
                        List<MenuModel> list = t.getData();
                        if (list != null && list.size() > 0) {
                            menuList = t.getData();//有网就重新赋值

                            setMenu(menuList);
                        }
                    }
                }
            });
        } else {//无网就用之前的
            setMenu(menuList);
        }

        menu_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery needs camera and storage access; openRadio runs only when all three
                // permissions are granted.
                rxPermissions.request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                            openRadio();
                        } else {
                            Toast.makeText(activity, "请授权手机照相及读取相册权限！", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        UserRealm user = UserRealmUtil.getUserRealm(realm);
        // Loads the stored avatar into menu_head and broadcasts its path.
        changeHeadImg();
        text_username.setText(user.getName());

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        MainFragment webViewFragment = new MainFragment();
        transaction.replace(R.id.main_frame, webViewFragment);
        // commitAllowingStateLoss does not throw if the activity state has already been saved.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Rebuilds the adapter and the click listener each time; items are read back from the adapter,
     * so clicks always match the list just shown.
     */
    final void setMenu(final List<MenuModel> menuList) {
        menuAdapter = new MenuAdapter(activity, menuList);
        lv_menu.setAdapter(menuAdapter);
        lv_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuModel menuModel = (MenuModel) menuAdapter.getItem(position);
                if (menuModel.iswebview()) {//网页  true 有标题栏 false 无标题栏
                    String url = menuModel.getUrl();
                    // Relative keys are expanded by MainUtil.getAppPageUrl; for example "password"
                    // becomes the app page address for that key, while a url starting with "http"
                    // is used as it is.
                    if (!url.startsWith("http")) {
                        url = MainUtil.getAppPageUrl(url, realm);
                    }
                    // hastitle picks the activity, and both receive the same "title" and "url"
                    // extras.
                    if (menuModel.isHastitle()) {
                        Intent intent = new Intent(activity, OpenPageActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("title", menuModel.getName());
                        bundle.putString("url", url);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } else {
                        Intent intent = new Intent(activity, OpenNoTitlePageActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("title", menuModel.getName());
                        bundle.putString("url", url);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    }
                } else {
                    String url = menuModel.getUrl();
                    if (url.equals("clear")) {//打开清理缓存
                        try {
                            // The size is measured before clearing, so the toast reports how much
                            // was removed.
                            final String totalSize = CleanManager.getTotalCacheSize(activity);
                            final ProgressDialog dialog = ProgressDialog.show(activity,
                                    "提示", "正在清理中",
                                    false, true);
                            // Clearing runs off the main thread. The 1.5 s sleep keeps the
                            // progress dialog on screen for at least that long, and dismissal goes
                            // through runOnUiThread because dialogs and toasts must be handled on
                            // the main thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    //清理缓存 包括webview的
                                    CleanManager.clearAllCache(activity);
                                    try {
                                        Thread.sleep(1500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            Toast.makeText(activity, "清理完成,共清理" + totalSize + "缓存！",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (url.equals("version")) {
                        // true shows the loading dialog and the "already latest" toast, since the
                        // user asked for the check.
                        checkAppVersion(true);
                    } else if (url.equals("logout")) {
                        logout();
                    }
                }

                // The list lives inside the drawer, so it is open when an item is tapped, and
                // toggling closes it after any choice.
                toggle();
            }
        });
    }

    public void changeHeadImg() {
        //设置头像
        UserRealm user = UserRealmUtil.getUserRealm(realm);
        // Null or empty avatar paths leave the default image in place and post no event.
        if (user != null && user.getHeadimg() != null && !user.getHeadimg().equals("")) {
            String imgPath = user.getHeadimg();
            // Keeps the path from the first "/" onward; for example "abc/upload/a.png" becomes
            // "/upload/a.png" and is then appended to MainUtil.getHost(). The stored value must
            // therefore contain a slash.
            imgPath = imgPath.substring(imgPath.indexOf("/"));
            Glide.with(this).load(MainUtil.getHost() + imgPath).error(R.mipmap.icon_headimg)
                    .placeholder(R.mipmap.icon_headimg)
                    .transform(new GlideCircleTransform(this)).into(menu_head);

            //异步刷新

            EventBus.getDefault().post(new HeadImgModel(imgPath));
        }
    }

    private void logout() {
        // Only after confirmation: the stored login is cleared, LoginActivity opens and this
        // screen finishes.
        MainActivity.this.showAppConfirm("是否确定要切换账号！", new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                UserRealmUtil.logout(realm);
                Intent intent = new Intent(activity, LoginActivity.class);
                MainActivity.this.startActivity(intent);
                activity.finish();
            }
        });
    }

    public boolean isDrawerLayoutOpen() {
        // The drawer slides from the left edge, so only that side is checked.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            return true;
        } else {
            return false;
        }
    }
    public void toggle() {
        if (isDrawerLayoutOpen()) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Single-image picker that loads thumbnails with Glide; the chosen image is handed to
     * uploadImg.
     */
    private void openRadio() {
        RxGalleryFinal
                .with(this)
                .image()
                .radio()
                .imageLoader(ImageLoaderType.GLIDE)
                .subscribe(new RxBusResultDisposable<ImageRadioResultEvent>() {
                    @Override
                    protected void onEvent(ImageRadioResultEvent imageRadioResultEvent) throws Exception {
                        uploadImg(imageRadioResultEvent);
                    }
                })
                .openGallery();
    }

    private void uploadImg(ImageRadioResultEvent imageRadioResultEvent) {

        // A missing event, result or original path shows an error toast and nothing is uploaded.
        if (imageRadioResultEvent == null || imageRadioResultEvent.getResult() == null
                || TextUtils.isEmpty(imageRadioResultEvent.getResult().getOriginalPath())) {
            Toast.makeText(activity, "获取图片出错，请重新选择！", Toast.LENGTH_SHORT).show();
        } else {
            String filePath = imageRadioResultEvent.getResult().getOriginalPath();
            File file = new File(filePath);
            // Multipart form with the admin flag, the token and the image file under the part name
            // "file".
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("isadmin", String.valueOf(MainUtil.isAdmin()))
                    .addFormDataPart("token", UserRealmUtil.getToken(realm))
                    .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/*"), file))
                    .build();
            MainActivity.this.showLoading("正在上传头像...");
            Observable<BaseEntity<Map<String, Object>>> observable = MainUtil.APIPROVIDER.updateimg(requestBody);
            observable.compose(HttpBaseSchedulers.compose())
                    .subscribe(new BaseHttpObserver<Map<String, Object>>() {
                        @Override
                        protected void onSuccess(BaseEntity<Map<String, Object>> t) {
                            if (!MainUtil.isActivityFishing(activity)) {
                                Map<String, Object> result = t.getData();
                                // The server reports success in the data map; on success, "path"
                                // holds the new avatar location.
                                boolean success = MapUtils.getBoolean(result, "success");
                                if (success) {
                                    String path = MapUtils.getString(result, "path");
                                    //修改本地数据
                                    UserRealmUtil.setHeadImg(realm, path);
                                    changeHeadImg();
                                } else {
                                    Toast.makeText(activity, "头像上传失败，请重新上传！", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onComplete() {
                            // The loading dialog is dismissed in onComplete, not in onSuccess.
                            MainActivity.this.dismissLoading();
                        }
                    });
        }
    }

    private void checkAppVersion(boolean isShowToast) {
        if (isShowToast) {
            MainActivity.this.showLoading("检查最新版本...");
        }
        Observable<BaseEntity<Map<String, String>>> observable = MainUtil.APIPROVIDER.androidversion(MainUtil.isAdmin());
        observable.compose(HttpBaseSchedulers.compose()).subscribe(new BaseHttpObserver<Map<String, String>>() {
            @Override
            protected void onSuccess(BaseEntity<Map<String, String>> t) {
                if (!MainUtil.isActivityFishing(activity)) {
                    final Map<String, String> version = t.getData();
                    // Any mismatch with VERSION_NAME counts as an update; this is string
                    // inequality, not ordering, so server "1.2" against installed "1.3" still
                    // prompts.
                    if (!BuildConfig.VERSION_NAME.equals(version.get("version"))) {//有新版本
                        showUpdateConfirm("检测到新版本V" + version.get("version") + "，点击确定更新！\r\n【如果自动下载无法进行，请采用手动下载】！",
                                new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // NEUTRAL opens the download page in a browser; POSITIVE
                                        // starts UpdateService with the server's apkName and
                                        // version as extras.
                                        if (which == DialogAction.NEUTRAL) {//手动更新
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            Uri content_url = Uri.parse(MainUtil.getDownloadApkUrl());
                                            intent.setData(content_url);
                                            activity.startActivity(intent);
                                        } else if (which == DialogAction.POSITIVE) {//自动更新
                                            startService(new Intent(MainActivity.this, UpdateService.class)
                                                    .putExtra("url", version.get("apkName"))
                                                    .putExtra("ver", version.get("version")));
                                        }
                                    }
                                });

                    } else if (isShowToast) {
                        Toast.makeText(activity, "当前已是最新版本！", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onComplete() {
                MainActivity.this.dismissLoading();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the ButterKnife binding and the EventBus registration made in onCreate.
        unbinder.unbind();
        eventBus.unregister(this);
    }

    /**
     * Time of the last back press that showed the exit hint; 0 means the first press always shows
     * it.
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Two presses within 2000 ms exit. For example, a press at t=0 shows the hint, a press
            // at t=1500 finishes and ends the process, and a press at t=2500 shows the hint again.
            // The back key is consumed in every case.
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
     * ThreadMode.MAIN delivers the event on the main thread, so it may re-query and show dialogs
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMqttMessage(MQTTMessage mqttMessage) {
        String msg = mqttMessage.getMessage();
        // An empty message only triggers a re-query. Otherwise the text must be JSON of the form
        // {"t":..,"d":{"os","ou","du"}}, and a missing key throws JSONException, which is caught
        // so the message does nothing.
        if (!TextUtils.isEmpty(msg)) {
            try {
                JSONObject obj = new JSONObject(msg);
                String t = obj.getString("t");
                // Only messages whose type equals "O_S" are acted on.
                if (!TextUtils.isEmpty(t) && t.equals("O_S")) {
                    JSONObject d = obj.getJSONObject("d");
                    String os = d.getString("os");
                    String ou = d.getString("ou");
                    String du = d.getString("du");
                    if (!TextUtils.isEmpty(os)) {
                        // The re-query comes before the dialog, so the trace service follows the
                        // order change whatever the user does with the dialog.
                        this.queryCurrOderuuid();//重新检测运输单是否绑定

                        openDialogInfo(os, ou, du);
                    }
                }
            } catch (JSONException e) {
            }
        } else {
            this.queryCurrOderuuid();//重新检测运输单是否绑定
        }

    }

    /**
     * os selects the text: "9" new, "0" revoked, "2" completed. A dialog appears only for these
     * three and only when du equals the logged-in user's uuid; other values show nothing.
     */
    private void openDialogInfo(String os, final String ou, final String du) {//根据订单状态弹出信息框
        String msg = "";
        if (os.equals("9")) {
            msg = "您有一条新增的运输单,是否查看?";
        } else if (os.equals("0")) {
            msg = "您有一条运输单被撤销,是否查看?";
        } else if (os.equals("2")) {
            msg = "您有一条运输单完成运输,是否查看?";
        }

        if ((os.equals("9") || os.equals("0") || os.equals("2"))
                && du.equals(UserRealmUtil.getUseruuid(realm))) {//只处理 完成 撤销和新增 并且是本人的
            showConfirm(msg, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    // The confirm callback opens the order detail using ou as its id.
                    openDetail(ou);
                }
            });
        }
    }

    private void openDetail(final String id) {
        // Guards the case where the field has not been set yet.
        if (rxPermissions == null) {
            rxPermissions = new RxPermissions(activity);
        }
        rxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                            // An empty id opens nothing. The detail screen receives the id and
                            // issm set to false.
                            if (!TextUtils.isEmpty(id)) {
                                Intent intent = new Intent(activity, DetailActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("id", id);
                                bundle.putBoolean("issm", false);
                                intent.putExtras(bundle);
                                activity.startActivity(intent);
                            }
                        } else {
                            Toast.makeText(activity, "请授权手机定位相关权限！", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
