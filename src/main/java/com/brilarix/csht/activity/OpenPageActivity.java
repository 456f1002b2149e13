/*
 * Shows a titled web page with a back button, resolving its URL the same way as the other web
 * activities: "http" addresses as given, anything else through MainUtil.getAppPageUrl. It also
 * serves location to the page. A BroadcastModel "location" event starts the LocationClient, and
 * the first fix stops it and passes the coordinates to the page's receiver function through a
 * javascript: URL. Load errors and titles containing "error" switch to the bundled error.html
 * asset, and a ReloadModel "title" event reloads pageUrl when the network is up. The static ispush
 * flag, set on pause, lets a later onResume reload the page when MainUtil.isRefrash agrees.
 */
package com.brilarix.csht.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.baidu.location.LocationClient;
import com.brilarix.csht.BuildConfig;
import com.brilarix.csht.R;
import com.brilarix.csht.base.BaseActivity;
import com.brilarix.csht.entity.BroadcastModel;
import com.brilarix.csht.entity.ReloadModel;
import com.brilarix.csht.http.BaseEntity;
import com.brilarix.csht.http.BaseHttpObserver;
import com.brilarix.csht.http.HttpBaseSchedulers;
import com.brilarix.csht.location.LocationListener;
import com.brilarix.csht.location.LocationUtil;
import com.brilarix.csht.update.UpdateService;
import com.brilarix.csht.util.JavaScriptObject;
import com.brilarix.csht.util.MainUtil;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import io.reactivex.Observable;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OpenPageActivity extends BaseActivity {

    private String pageUrl = "";
    private ImageView app_back;
    private ProgressBar progressBar;
    private WebView webView;
    private TextView toolbar_title;

    private Button shuaxin_btn;
    private RelativeLayout webview_parent;

    private RelativeLayout page_error;

    /**
     * Kept so that onDestroy unregisters from the same default bus instance that onCreate
     * registered with.
     */
    private EventBus eventBus;

    /**
     * Started only by the "location" event and stopped either after a fix or in onDestroy.
     */
    private LocationClient locationClient;
    private LocationListener locationListener;
    /**
     * Static, so it is shared by every instance and lasts as long as the process. It starts false,
     * is set to true in onPause and is never reset, so once any instance has paused, every later
     * onResume checks isRefrash.
     */
    private static boolean ispush = false;
    /**
     * The last fix, also static; 0 until the first fix arrives and overwritten by each later one.
     */
    private static double cur_lat = 0;
    private static double cur_lng = 0;
    private OpenPageActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_openpage);
        activity= this;

        Bundle bundle = getIntent().getExtras();
        // Both the title and the url come from the intent extras; url must be present because
        // startsWith is called on it.
        String title = bundle.getString("title");
        String url = bundle.getString("url");
        if (url.startsWith("http")) {
            pageUrl = url;
        } else {
            pageUrl = MainUtil.getAppPageUrl(url, realm);
        }

        progressBar = (ProgressBar) findViewById(R.id.myProgressBar);
        progressBar.setMax(100);

        app_back = (ImageView) findViewById(R.id.app_back);
        app_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(title);

        webview_parent = (RelativeLayout) findViewById(R.id.webview_parent);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        page_error = (RelativeLayout) inflater.inflate(R.layout.page_error_layout, webview_parent, false)
                .findViewById(R.id.page_error);

        eventBus = EventBus.getDefault();
        eventBus.register(this);

        // Built on the application context and configured with LocationUtil.getOption() before the
        // listener is registered.
        locationClient = new LocationClient(getApplicationContext());
        locationClient.setLocOption(LocationUtil.getOption());
        locationListener = new LocationListener(new LocationListener.LocationListenerCallback() {
            @Override
            public void getLatAndLng(double lat, double lng, String address) {
                // Stops the client on the first fix, so each "location" event yields one delivery
                // to the page until the next event starts the client again.
                locationClient.stop();
                cur_lat = lat;
                cur_lng = lng;

                // Numbers are joined in by string concatenation, so lat 30.5 and lng 114.3 give
                // javascript:receiver('location', '{"lat":30.5,"lng":114.3}'), which the page's
                // receiver function gets as a JSON string.
                String jscmd = "javascript:receiver('location', '{\"lat\":" + cur_lat + ",\"lng\":" + cur_lng + "}')";
                webView.loadUrl(jscmd);
            }

            @Override
            public void onError() {
                // Shows a short toast only; the client is not stopped here, and onDestroy stops it
                // later if it is still running.
                Toast.makeText(activity, "获取定位信息失败，请检查设置中是否开启定位权限", Toast.LENGTH_SHORT).show();
            }
        });
        // Registered in onCreate, before any "location" event can call start, so the first fix
        // already has a receiver.
        locationClient.registerLocationListener(locationListener);
        initWebView();
    }

    private void checkAppVersion() {
        Observable<BaseEntity<Map<String, String>>> observable = MainUtil.APIPROVIDER.androidversion(MainUtil.isAdmin());
        observable.compose(HttpBaseSchedulers.compose()).subscribe(new BaseHttpObserver<Map<String, String>>() {
            @Override
            protected void onSuccess(BaseEntity<Map<String, String>> t) {

                final Map<String, String> version = t.getData();
                String ver = version.get("version");
                if (!BuildConfig.VERSION_NAME.equals(ver)) {
                    // 判断下载新版本的服务是否在运行
                    boolean b = MainUtil.isServiceWork(OpenPageActivity.this, "com.brilarix.csht.update.UpdateService");
                    if (!b) {
                        showUpdateConfirm("检测到新版本V" + version.get("version") + "，请确定升级到最新版本后使用！", new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if (which.equals(DialogAction.POSITIVE)) {
                                    startService(new Intent(OpenPageActivity.this, UpdateService.class).putExtra("url", version.get("apkName")).putExtra("ver", version.get("version")));
                                    finish();
                                } else {
                                    finish();
                                }
                            }
                        });
                    } else {
                        showDialog("正在下载升级，请等待升级成最新版本后使用！", new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                finish();
                            }
                        });
                    }
                }
            }
        });
    }

    private void initWebView(){
        if(webView == null){
            webView = new WebView(this, null);
            webview_parent.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webView.addJavascriptInterface(new JavaScriptObject(this), "android");
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);

                    // Hidden at 100 and otherwise shown at the reported value, so 20 shows a
                    // fifth-full bar.
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(newProgress);
                    }
                }

                @Override
                public void onReceivedTitle(WebView webView, String pageTitle) {
                    // 标题含 error 时显示自定义错误页
                    if (!TextUtils.isEmpty(pageTitle)) {
                        // Lowercased before the check, so "Server Error" and "ERROR" both trigger
                        // the error asset; an empty or null title is ignored.
                        String title = pageTitle.toLowerCase();
                        if (title.contains("error")) {
                            webView.loadUrl("file:///android_asset/error/html/error.html");
                        }
                    }

                }
            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Hands each navigation to MainUtil.openUrl and returns true, so the WebView
                    // never loads it by itself.
                    MainUtil.openUrl(view, url);
                    return true;
                }

                // A reported load error replaces the view's content with error.html, the titled
                // counterpart of the asset used by OpenNoTitlePageActivity.
                @Override
                public void onReceivedError(WebView webView, int errorCode,
                                            String description, String failingUrl) {
                    // 在这里显示自定义错误页
                    webView.loadUrl("file:///android_asset/error/html/error.html");
                }
            });
        }

        // Loads pageUrl on every call; the view setup above runs only the first time.
        webView.loadUrl(pageUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume after creation, ispush is false unless some instance has paused
        // before, so no reload happens. After any pause it is true, and the page reloads whenever
        // MainUtil.isRefrash(pageUrl) returns true.
        if (ispush && MainUtil.isRefrash(pageUrl)) {
            webView.loadUrl(pageUrl);
        }
    }

    @Override
    public void onDestroy() {
        if(webView!= null){
            webView.destroy();
        }
        // Pairs with the register call in onCreate.
        eventBus.unregister(this);


        if (locationListener != null) {
            // The listener is unregistered and cleared before the client is stopped; the null
            // check keeps a second pass from unregistering it again.
            locationClient.unRegisterLocationListener(locationListener);
            locationListener = null;
        }

        // Stops the client only if it is still running, for example when a "location" request is
        // pending and has not yet delivered a fix.
        if (locationClient.isStarted())
            locationClient.stop();

        super.onDestroy();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BroadcastModel broadcastModel) {
        // Starts a location request; the result reaches the page through getLatAndLng, and only a
        // "location" key does this.
        if (broadcastModel.getEvent().equals("location")) {
            // 开始定位，结果回传给H5页面
            locationClient.start();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ReloadModel reloadModel) {
        // Reacts only to the "title" key, so a "notitle" event meant for OpenNoTitlePageActivity
        // is ignored. Without a network connection nothing is reloaded and the current content
        // stays.
        if (reloadModel.getEvent().equals("title")) {
            // 点击确定时，重新刷新页面
            if (MainUtil.isNetworkConnected(this)) {
                webView.loadUrl(pageUrl);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Set on every pause, so from now on onResume asks MainUtil.isRefrash whether to reload.
        ispush = true;
    }

}
