/*
 * Shows the app's home web page in a WebView and acts as the bridge between that page and native
 * code. The page calls native methods through the JavaScriptObject exposed as android. Native code
 * talks back by loading javascript:broadcast.receiver(event, data) URLs, fed by EventBus events
 * and by one-shot location fixes. The view is built once and reused across onCreateView calls, and
 * the Realm opened in init is closed in onDestroy. The toolbar shows the user's avatar, which is
 * reloaded when a HeadImgModel event arrives.
 */
package com.brilarix.csht.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.bumptech.glide.Glide;
import com.brilarix.csht.R;
import com.brilarix.csht.entity.BroadcastModel;
import com.brilarix.csht.entity.HeadImgModel;
import com.brilarix.csht.entity.ReloadModel;
import com.brilarix.csht.location.LocationListener;
import com.brilarix.csht.location.LocationUtil;
import com.brilarix.csht.util.GlideCircleTransform;
import com.brilarix.csht.util.JavaScriptObject;
import com.brilarix.csht.util.MainUtil;
import com.brilarix.csht.util.UserRealmUtil;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 这个fragment只负责同H5交互
 * 1. 获取用户定位信息
 * 2. 与h5进行基本信息交互
 * 3. 显示h5内容
 */

public class MainFragment extends Fragment{
    /**
     * Root view, inflated once and returned again on later onCreateView calls.
     */
    private View mView;
    private static final String TAG = "MainFragment";
    public Toolbar toolbar;
    private ProgressBar progressBar;
    private WebView webView;
    private RelativeLayout webview_parent;
    private ImageView toolbar_userBtn, btn_refresh;
    private TextView toolbar_title;
    private MainActivity activity;
    private Realm realm;
    private LocationClient locationClient;
    private LocationListener locationListener;
    /**
     * Latest location fix; these fields are static, so every instance of this fragment shares
     * them.
     */
    private static double cur_lat, cur_lng;
    private static String cur_address;
    private Button cityButton;
    private String title = "";
    private RelativeLayout page_error;// 加载错误页面
    private Button shuaxin_btn;
    private String pageUrl; // 首页的url
    private EventBus eventBus;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates the layout and runs init; later calls reuse the same view and
        // WebView, so the page is not rebuilt.
        if(mView == null) {
            mView = inflater.inflate(R.layout.fragment_main, container, false);
            init();
        }
        if(page_error == null){
            page_error = (RelativeLayout) inflater.inflate(R.layout.page_error_layout, container, false).findViewById(R.id.page_error);
        }
        // A reused view can still be attached to its old container, and the framework throws when
        // a returned view already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) mView.getParent();
        if(parent != null){
            parent.removeView(mView);
        }
        eventBus = EventBus.getDefault();
        // 视图可能被重复创建，避免重复注册
        if (!eventBus.isRegistered(this)) {
            // EventBus throws when the same subscriber is registered twice.
            eventBus.register(this);
        }
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void init() {
        // This Realm instance belongs to the fragment and is closed in onDestroy.
        realm = Realm.getDefaultInstance();
        toolbar = (Toolbar) mView.findViewById(R.id.toolbar);
        toolbar_title = (TextView) mView.findViewById(R.id.toolbar_title);

        activity = (MainActivity) getActivity();
        locationClient = new LocationClient(activity);
        locationClient.setLocOption(LocationUtil.getOption());
        locationListener = new LocationListener(new LocationListener.LocationListenerCallback() {
            @Override
            public void getLatAndLng(double latitude, double longitude, String address) {
                // Stops updates after the first fix, so each location request started from onEvent
                // yields a single result.
                locationClient.stop();
                cur_lat = latitude;
                cur_lng = longitude;
                cur_address = address;
                // JSONObject.quote escapes the address and wraps it in double quotes, and a null
                // address becomes the quoted text null. For latitude 31.2, longitude 121.5 and
                // address A this gives {"lat":31.2,"lng":121.5,"address":"A"}.
                String location = "{\"lat\":" + cur_lat + ",\"lng\":" + cur_lng + ",\"address\":" + JSONObject.quote(String.valueOf(cur_address)) + "}";
                // The JSON goes through CreateOrderActivity.escapeJs before being placed between
                // single quotes as the second argument of broadcast.receiver.
                String javascript = "javascript:broadcast.receiver('location', '" + CreateOrderActivity.escapeJs(location) + "')";
                webView.loadUrl(javascript);
            }

            @Override
            public void onError() {
                Toast.makeText(activity, "获取定位信息失败，请检查设置中是否开启定位权限", Toast.LENGTH_SHORT).show();
            }
        });
        locationClient.registerLocationListener(locationListener);

        title = "工作台";
        // The home URL is read here, before initWebView, which loads it.
        pageUrl = MainUtil.getMainUrl(realm);
        // 首页的话需要更新用户头像
        String headImg = UserRealmUtil.getHeadImg(realm);
        changeHeadImg(headImg);

        toolbar_title.setText(title);

        progressBar = (ProgressBar) mView.findViewById(R.id.myProgressBar);
        // WebChromeClient reports progress from 0 to 100, so the bar uses the same range.
        progressBar.setMax(100);
        webview_parent = (RelativeLayout) mView.findViewById(R.id.webview_parent);
        // 头像
        toolbar_userBtn = (ImageView) mView.findViewById(R.id.toolbar_userBtn);
        toolbar_userBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.toggle();
            }
        });
        btn_refresh = (ImageView) mView.findViewById(R.id.btn_refresh);
        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reLoad();
            }
        });
        // 初始化webview
        initWebView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reloads the home URL rather than the current page, and does nothing before the WebView
     * exists.
     */
    private void reLoad(){
        if(webView != null){
            webView.loadUrl(pageUrl);
        }
    }

    private void initWebView() {
        // The WebView is created in code only once and stretched to fill webview_parent.
        if (webView == null) {
            webView = new WebView(activity);
            webview_parent.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            // 添加js支持，给h5提供给原生调用的方法
            webView.addJavascriptInterface(new JavaScriptObject(activity), "android");
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // At 100 the load has finished: the bar is hidden and the activity refreshes
                    // its own avatar.
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                        activity.changeHeadImg();
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(newProgress);
                    }
                }
                @Override
                public void onReceivedTitle(WebView webView, String pageTitle) {
                    // A page title containing error, in any letter case, is treated as a failed
                    // load and replaced by the bundled error page.
                    if (!TextUtils.isEmpty(pageTitle)) {
                        String tempTitle = pageTitle.toLowerCase();
                        if (tempTitle.contains("error")) {
                            webView.loadUrl("file:///android_asset/error/html/error.html");
                        }
                    }
                }
            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    // Every link is handed to MainUtil.openUrl, and returning true stops the
                    // WebView from loading it itself.
                    MainUtil.openUrl(webView, url);
                    return true;
                }

                @Override
                public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                    webView.loadUrl("file:///android_asset/error/html/error.html");
                }
            });
        }
        // Runs on every call, including when the WebView already existed.
        webView.loadUrl(pageUrl);
    }

    /**
     * 因为这边获取的是地址，所以再做一次广播
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BroadcastModel broadcastModel) {
        // A location event starts the location client, and the result reaches the page later
        // through the listener's callback. Any other event goes to the page at once, with its name
        // and data passed through escapeJs.
        if (broadcastModel.getEvent().equals("location")) {
            locationClient.start();
        } else {
            String javascript = "javascript:broadcast.receiver('" + CreateOrderActivity.escapeJs(broadcastModel.getEvent()) + "', '" + CreateOrderActivity.escapeJs(broadcastModel.getData()) + "')";
            webView.loadUrl(javascript);
        }
    }

    /**
     * 个人信息修改了，这边显示的头像也需要换掉
     */
    @Subscribe
    public void setHeadImgListener(HeadImgModel headImgModel){
        // Subscribed with the default thread mode, so it runs on the thread that posted the event.
        String headImg = headImgModel.getHeadImg();
        changeHeadImg(headImg);
    }

    private void changeHeadImg(String headImg){
        // An empty path leaves the current image in place. Everything from the first slash onward
        // is joined to MainUtil.getHost(), so abc/upload/1.png becomes the host followed by
        // /upload/1.png.
        if (!TextUtils.isEmpty(headImg)) {
            String imgPath = headImg.substring(headImg.indexOf("/"));
            // Skips the load while the avatar view has not yet been looked up.
            if(toolbar_userBtn != null){
                Glide.with(activity).load(MainUtil.getHost() + imgPath)
                        .error(R.mipmap.icon_headimg)
                        .placeholder(R.mipmap.icon_headimg)
                        .transform(new GlideCircleTransform(activity))
                        .into(toolbar_userBtn);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Tears down what onCreateView and init set up: the WebView, the location listener and
        // client, the EventBus registration, and finally the Realm.
        if (webView != null) {
            webView.destroy();
        }
        if(locationListener != null){
            locationClient.unRegisterLocationListener(locationListener);
            locationListener = null;
        }
        if(locationClient != null){
            locationClient.stop();
        }
        eventBus.unregister(this);
        realm.close();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ReloadModel reloadModel){
        // Only a title event triggers a reload, and only while the network is connected; it loads
        // the home URL, not the current page.
        if (reloadModel.getEvent().equals("title")) {
            // 判断当前网络是否可用
            if(MainUtil.isNetworkConnected(activity))
                webView.loadUrl(pageUrl);
        }
    }
}
