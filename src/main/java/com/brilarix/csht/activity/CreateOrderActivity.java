/*
 * Hosts a server-rendered order-creation page in a Tencent WebView and links it to native location
 * fixes and app-wide events. onCreate builds the page URL from the host, the page name, the user's
 * token, the admin flag and a uuid taken from the launching intent, then posts MSG_INIT so
 * mInitHandler attaches the error panel and the WebView and loads that URL. Saving runs from a
 * confirm dialog to locationClient.start(), then to the listener callback, then to saveCommit,
 * which stops location and calls the page's save function with the coordinates. Load errors and
 * the refresh button go through the same handler to swap the WebView and the error panel, and
 * EventBus events are passed into the page's receiver function.
 */
package com.brilarix.csht.activity;

import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.baidu.location.LocationClient;
import com.brilarix.csht.R;
import com.brilarix.csht.base.BaseActivity;
import com.brilarix.csht.entity.BroadcastModel;
import com.brilarix.csht.location.LocationListener;
import com.brilarix.csht.location.LocationUtil;
import com.brilarix.csht.util.JavaScriptObject;
import com.brilarix.csht.util.MainUtil;
import com.brilarix.csht.util.UserRealmUtil;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CreateOrderActivity extends BaseActivity {
    /**
     * Message codes for mInitHandler; showPageError separately uses the literal 1 (equal to
     * MSG_INIT) to mean "show the page" and MSG_ERROR to mean "show the error panel".
     */
    public static final int MSG_RELOAD = 0;
    public static final int MSG_INIT = 1;
    public static final int MSG_ERROR = 2;
    private Button shuaxin_btn;
    private ProgressBar progressBar;
    private ImageView app_back;
    private TextView btn_save;
    private WebView webView;
    private RelativeLayout webview_parent, page_error;
    /**
     * Built once in onCreate and reused by both the first load and every MSG_RELOAD.
     */
    private String pageUrl = "";
    private CreateOrderActivity activity;
    private LocationClient locationClient;
    private LocationListener locationListener;
    private EventBus eventBus;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_createorder);
        activity = this;
        // getExtras() must be non-null, so the launching intent has to carry extras; a missing key
        // gives null, which %s prints as "null" in the URL.
        String truckuuid = getIntent().getExtras().getString(uuidExtra());
        // Example: host H, token T, admin true and uuid U give H +
        // "page/creation?token=T&isadmin=true&truckuuid=U".
        pageUrl = String.format(MainUtil.getHost() + "page/" + pageName() + "?token=%s&isadmin=%s&" + uuidExtra() + "=%s", UserRealmUtil.getToken(realm), String.valueOf(MainUtil.isAdmin()), truckuuid);

        progressBar = (ProgressBar) findViewById(R.id.myProgressBar);
        progressBar.setMax(100);

        app_back = (ImageView) findViewById(R.id.app_back);
        app_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_save = (TextView) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveInfo();
            }
        });

        webview_parent = (RelativeLayout) findViewById(R.id.webview_parent);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against webview_parent only to get matching layout params; attachToRoot is
        // false, so page_error stays outside the hierarchy until initPageError adds it.
        View view = inflater.inflate(R.layout.page_error_layout, webview_parent, false);
        page_error = (RelativeLayout) view.findViewById(R.id.page_error);
        // Page setup is deferred to the handler, so page_error and webView are not attached until
        // MSG_INIT is handled.
        mInitHandler.sendEmptyMessageDelayed(MSG_INIT, 10);

        // Configured here but not started; the client only starts once the user confirms in
        // saveInfo.
        locationClient = new LocationClient(getApplicationContext());
        locationClient.setLocOption(LocationUtil.getOption());
        locationListener = new LocationListener(new LocationListener.LocationListenerCallback() {
            @Override
            public void getLatAndLng(double latitude, double longitude, String address) {
                // Each fix goes to saveCommit, which stops the client, so one confirmation
                // normally yields one save call.
                saveCommit(latitude, longitude);
            }

            @Override
            public void onError() {
                Toast.makeText(activity, "获取定位信息失败，请检查设置中是否开启定位权限", Toast.LENGTH_SHORT).show();
            }
        });
        locationClient.registerLocationListener(locationListener);


        // Registered here and unregistered in onDestroy; onEvent is delivered on the main thread.
        eventBus = EventBus.getDefault();
        eventBus.register(this);

    }

    // The page and the extra carrying its uuid; CreateFlatCarOrderActivity overrides both
    protected String pageName() {
        return "creation";
    }

    protected String uuidExtra() {
        return "truckuuid";
    }

    private void saveInfo() {
        showAppConfirm("是否确定要创建该订单！" , new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Location is only requested after the positive button, so cancelling the dialog
                // sends nothing to the page.
                locationClient.start();
            }
        });
    }

    private void saveCommit(double latitude, double longitude) {
        // Stopping before calling the page keeps further fixes from calling save again.
        locationClient.stop();
        // Example: latitude 31.2 and longitude 121.5 give javascript:save('31.2', '121.5'); the
        // doubles are passed as quoted strings.
        String javascript = "javascript:save('" + latitude + "', '" + longitude + "')";
        webView.loadUrl(javascript);
    }

    private void initPageError() {
        // Uses the params captured at inflation; this must run before any showPageError call
        // touches the panel's visibility.
        webview_parent.addView(page_error, page_error.getLayoutParams());
        shuaxin_btn = (Button) page_error.findViewById(R.id.shuaxin_btn);
        shuaxin_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInitHandler.sendEmptyMessageDelayed(MSG_RELOAD, 10);
            }
        });

    }

    /**
     * The WebView is created and configured only on the first call; later calls only load pageUrl
     * again.
     */
    private void initWebView() {
        if (webView == null) {
            webView = new WebView(this, null);
            // Added after page_error, so the WebView is drawn above the error panel in the
            // RelativeLayout.
            webview_parent.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); //支持内容重新布局
            // The page reaches JavaScriptObject through the global name "android".
            webView.addJavascriptInterface(new JavaScriptObject(this), "android");
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView webView, int newProgress) {
                    super.onProgressChanged(webView, newProgress);
                    // The bar stays visible and tracks progress until the page reports 100, then
                    // it is hidden.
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
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    // Every navigation is handed to MainUtil.openUrl, and returning true stops the
                    // WebView from loading the URL by itself.
                    MainUtil.openUrl(webView, url);
                    return true;
                }

                @Override
                public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                    // The error panel is scheduled first, then the page is blanked so the broken
                    // content is not left behind under the panel.
                    mInitHandler.sendEmptyMessageDelayed(MSG_ERROR, 10);
                    webView.loadUrl("about:blank");
                }
            });
        }
        webView.loadUrl(pageUrl);
    }

    /**
     * Built without an explicit Looper, so it handles messages on the thread that creates the
     * activity (the main thread); all view changes here therefore run on the UI thread.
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
                    showPageError(MSG_ERROR);
                    break;
                case MSG_RELOAD:
                    // The WebView is shown again before reloading; if the reload fails,
                    // onReceivedError posts MSG_ERROR and the panel comes back.
                    showPageError(1);
                    webView.loadUrl(pageUrl);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending messages are dropped first so that a queued MSG_INIT or MSG_RELOAD cannot reach
        // a destroyed WebView.
        if (mInitHandler != null) mInitHandler.removeCallbacksAndMessages(null);
        if (webView != null) webView.destroy();
        eventBus.unregister(this);
        if (locationListener != null) {
            locationClient.unRegisterLocationListener(locationListener);
            locationListener = null;
        }
        // Covers the case where the user confirmed a save but no fix arrived before the activity
        // closed.
        if (locationClient.isStarted()) {
            locationClient.stop();
        }
    }

    private void showPageError(int what) {
        switch (what) {
            case 1:
                page_error.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                break;
            case MSG_ERROR:
                webView.setVisibility(View.GONE);
                page_error.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * EventBus接收器
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BroadcastModel event) {
        // Example: event "refresh" with data it's gives javascript:receiver('refresh', 'it\'s').
        String javascript = "javascript:receiver('" + escapeJs(event.getEvent()) + "', '" + escapeJs(event.getData()) + "')";
        webView.loadUrl(javascript);
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal; MainFragment uses it too
    static String escapeJs(Object value) {
        // String.valueOf turns null into "null"; backslashes are doubled first so the backslashes
        // added for quotes and line breaks are not doubled again, e.g. a'b\c becomes a\'b\\c.
        String text = String.valueOf(value);
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
}
