/*
 * Shows a QR-code web page whose URL is built from the host, the user's token and the admin flag.
 * Setup runs through mInitHandler: the delayed MSG_INIT adds the error overlay and then the
 * WebView and loads the page. When a load fails, the WebView client posts MSG_ERROR, which hides
 * the WebView behind the overlay. The overlay's refresh button posts MSG_RELOAD, which shows the
 * WebView again and reloads. onDestroy drops pending messages before destroying the WebView, so no
 * queued step touches it afterwards.
 */
package com.brilarix.csht.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brilarix.csht.BuildConfig;
import com.brilarix.csht.R;
import com.brilarix.csht.base.BaseActivity;
import com.brilarix.csht.http.BaseEntity;
import com.brilarix.csht.http.BaseHttpObserver;
import com.brilarix.csht.http.HttpBaseSchedulers;
import com.brilarix.csht.util.JavaScriptObject;
import com.brilarix.csht.util.MainUtil;
import com.brilarix.csht.util.UserRealmUtil;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import io.reactivex.Observable;

import java.util.Map;

public class MyQrcodeActivity extends BaseActivity {

    private MyQrcodeActivity activity;
    private static final String TAG = "MyQrcodeActivity";
    /**
     * Message codes that mInitHandler switches on; any other value is ignored there.
     */
    public static final int MSG_RELOAD = 0;
    public static final int MSG_INIT = 1;
    public static final int MSG_ERROR = 2;
    /**
     * Built once in onCreate and reused for the first load and for every MSG_RELOAD.
     */
    private String pageUrl = "";
    private ImageView app_back;
    private ProgressBar progressBar;
    private WebView webView;
    private Button shuaxin_btn;
    private RelativeLayout webview_parent;

    /**
     * Inflated in onCreate but not attached until initPageError runs for MSG_INIT.
     */
    private RelativeLayout page_error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myqrcode);
        activity = this;

        // Fills the two %s slots with the realm token and the admin flag as text, so an admin user
        // gets isadmin=true and anyone else gets isadmin=false.
        pageUrl = String.format(MainUtil.getHost() + "page/qrcode?token=%s&isadmin=%s", UserRealmUtil.getToken(realm), String.valueOf(MainUtil.isAdmin()));

        progressBar = (ProgressBar) findViewById(R.id.myProgressBar);
        // Matches the 0–100 range that onProgressChanged reports, so a progress value can be set
        // on the bar unchanged.
        progressBar.setMax(100);

        app_back = (ImageView) findViewById(R.id.app_back);
        app_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webview_parent = (RelativeLayout) findViewById(R.id.webview_parent);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attachToRoot false gives the overlay RelativeLayout layout
        // params from its XML without adding it; initPageError later adds it with those same
        // params.
        page_error = (RelativeLayout) inflater.inflate(R.layout.page_error_layout, webview_parent, false)
                .findViewById(R.id.page_error);

        // Setup is posted with a 10 ms delay, so it runs on a later pass of the main looper, after
        // onCreate has returned.
        mInitHandler.sendEmptyMessageDelayed(MSG_INIT, 10);
    }

    private void checkAppVersion() {
        Observable<BaseEntity<Map<String, String>>> observable = MainUtil.APIPROVIDER.androidversion(MainUtil.isAdmin());
        observable.compose(HttpBaseSchedulers.compose()).subscribe(new BaseHttpObserver<Map<String, String>>() {
            @Override
            protected void onSuccess(BaseEntity<Map<String, String>> t) {
                if (!MainUtil.isActivityFishing(activity)) {
                    String ver = t.getData().get("version");
                    if (!BuildConfig.VERSION_NAME.equals(ver)) {
                        showDialog("检测到不是最新版本，请先升级成最新版本后使用！", new MaterialDialog.SingleButtonCallback() {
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


    /**
     * Adds the overlay before initWebView adds the WebView, so the WebView is drawn on top and the
     * overlay shows only once the WebView is hidden. Call it only once: adding the same view a
     * second time would fail because it already has a parent.
     */
    private void initPageError(){
        webview_parent.addView(page_error, page_error.getLayoutParams());
        shuaxin_btn = (Button) page_error.findViewById(R.id.shuaxin_btn);
        shuaxin_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reload goes through the handler rather than running here, so it follows the
                // same MSG_RELOAD path that restores the WebView's visibility.
                mInitHandler.sendEmptyMessageDelayed(MSG_RELOAD, 10);
            }
        });
    }

    /**
     * The WebView is created and configured only on the first call; every call, including that
     * first one, loads pageUrl.
     */
    private void initWebView(){
        if(webView == null) {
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

                    // At 100 the bar is hidden; any other value shows it at that level, so 40
                    // leaves the bar visible at 40 of 100.
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(newProgress);
                    }
                }
            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every link the page follows is handed to MainUtil.openUrl, and returning
                    // true keeps the WebView from loading it by itself.
                    MainUtil.openUrl(view, url);
                    return true;
                }

                @Override
                public void onReceivedError(WebView webView, int errorCode,
                                            String description, String failingUrl) {

                    // Queues the switch to the error overlay, then replaces the failed page's
                    // content with about:blank.
                    mInitHandler.sendEmptyMessageDelayed(MSG_ERROR, 10);
                    webView.loadUrl("about:blank");

                }
            });
        }

        webView.loadUrl(pageUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {

        if (mInitHandler != null) {
            // Clears any delayed MSG_INIT, MSG_ERROR or MSG_RELOAD, so none can run against a
            // WebView that is destroyed just below.
            mInitHandler.removeCallbacksAndMessages(null);
        }
        // webView is still null if the activity closes before MSG_INIT has run.
        if(webView != null){
            webView.destroy();
        }

        super.onDestroy();
    }


    /**
     * Created while the activity is being constructed, so it is bound to that thread's looper and
     * every case runs on the UI thread.
     */
    private Handler mInitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                    initPageError();
                    initWebView();
                    break;
                case MSG_ERROR:
                    showPageError(2);
                    break;
                case MSG_RELOAD:
                    showPageError(1);
                    // webView exists here because the refresh button is wired in the same MSG_INIT
                    // pass that creates it.
                    webView.loadUrl(pageUrl);
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);

        }
    };

    /**
     * Type 1 hides the overlay and shows the page, and type 2 does the reverse; any other value
     * changes nothing.
     */
    private void showPageError(int type) {
        switch (type) {
            case 1:     // 展示webView
                page_error.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                break;
            case 2:     // 展示error
                webView.setVisibility(View.GONE);
                page_error.setVisibility(View.VISIBLE);
                break;
        }
    }
}
