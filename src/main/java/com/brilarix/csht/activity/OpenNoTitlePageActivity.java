/*
 * Shows a page full-screen with no title bar, taking its URL from the "url" intent extra. An
 * address that starts with "http" is used as it is, and anything else is resolved through
 * MainUtil.getAppPageUrl with the realm. The WebView is created and loaded directly in onCreate. A
 * load error, or a page title containing "error", replaces the content with the bundled
 * error_without_title.html asset. A ReloadModel event with the key "notitle" reloads pageUrl when
 * the network is connected, and the EventBus registration made in onCreate is undone in onDestroy.
 */
package com.brilarix.csht.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brilarix.csht.BuildConfig;
import com.brilarix.csht.R;
import com.brilarix.csht.base.BaseActivity;
import com.brilarix.csht.entity.ReloadModel;
import com.brilarix.csht.http.BaseEntity;
import com.brilarix.csht.http.BaseHttpObserver;
import com.brilarix.csht.http.HttpBaseSchedulers;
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

public class OpenNoTitlePageActivity extends BaseActivity {
    /**
     * Either the absolute address as passed in or the result of getAppPageUrl; it stays fixed for
     * the activity's lifetime and is what reload events load.
     */
    private String pageUrl = "";
    private ProgressBar progressBar;
    private WebView webView;

    private Button shuaxin_btn;
    private RelativeLayout webview_parent;

    private RelativeLayout page_error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opennotitlepage);

        Bundle bundle = getIntent().getExtras();
        // The intent must carry a "url" extra: both the extras bundle and this value are
        // dereferenced with no null check.
        String url = bundle.getString("url");
        if (url.startsWith("http")) {
            pageUrl = url;
        } else {
            pageUrl = MainUtil.getAppPageUrl(url, realm);
        }

        progressBar = (ProgressBar) findViewById(R.id.myProgressBar);
        progressBar.setMax(100);

        webview_parent = (RelativeLayout) findViewById(R.id.webview_parent);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        page_error = (RelativeLayout) inflater.inflate(R.layout.page_error_layout, webview_parent, false)
                .findViewById(R.id.page_error);

        // Registration needs at least one @Subscribe method, which onEvent provides; onDestroy
        // must unregister it, or the bus would keep delivering events to a finished activity.
        EventBus.getDefault().register(this);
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
                    boolean b = MainUtil.isServiceWork(OpenNoTitlePageActivity.this, "com.brilarix.csht.update.UpdateService");
                    if (!b) {
                        showUpdateConfirm("检测到新版本V" + version.get("version") + "，请确定升级到最新版本后使用！", new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if (which.equals(DialogAction.POSITIVE)) {
                                    startService(new Intent(OpenNoTitlePageActivity.this, UpdateService.class).putExtra("url", version.get("apkName")).putExtra("ver", version.get("version")));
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
        // The view is built in code and given MATCH_PARENT params, so it fills webview_parent.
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

                    // Hides the bar at 100 and otherwise shows it at the reported value, so 75
                    // shows it three-quarters full.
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
                        // Lowercasing makes the match case-insensitive, so a title such as "404
                        // Error" or "ERROR" both lead to the error asset, while an empty or null
                        // title is skipped.
                        String title = pageTitle.toLowerCase();
                        if (title.contains("error")) {
                            webView.loadUrl("file:///android_asset/error/html/error_without_title.html");
                        }
                    }

                }
            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Each navigation is handed to MainUtil.openUrl; returning true means the
                    // WebView does not load the URL itself.
                    MainUtil.openUrl(view, url);
                    return true;
                }

                // Any reported load error replaces the view's content with the bundled error page
                // rather than showing the failed page.
                @Override
                public void onReceivedError(WebView webView, int errorCode,
                                            String description, String failingUrl) {
                    // 在这里显示自定义错误页
                    webView.loadUrl("file:///android_asset/error/html/error_without_title.html");
                }
            });
        }
        // Runs on every call, even when the WebView already exists.
        webView.loadUrl(pageUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if(webView != null){
            // webView is set in initWebView, which onCreate always calls, so it is normally
            // non-null by now.
            webView.destroy();
        }
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread, so it can drive the WebView directly. Only the "notitle" key
     * acts here; other keys, such as the "title" one that OpenPageActivity handles, fall through.
     * When there is no network, no reload happens and the current content, possibly the error
     * page, stays in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ReloadModel reloadModel) {
        if (reloadModel.getEvent().equals("notitle")) {
            // 点击重新刷新页面
            if (MainUtil.isNetworkConnected(this)) {
                webView.loadUrl(pageUrl);
            }
        }
    }

}
