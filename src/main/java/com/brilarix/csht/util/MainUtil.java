/*
 * Static helpers shared by the app: an API proxy built once, role checks, network, activity and
 * service checks, QR bitmap creation, and builders for server urls that carry the stored user's
 * token and admin flag. getHost is read again each time a url is built. APIPROVIDER captures the
 * host only once, when the class loads, so the csht.host property must be set before any use of
 * this class. openUrl keeps only pages whose scheme and authority match the host inside the web
 * view.
 */
package com.brilarix.csht.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.brilarix.csht.BuildConfig;
import com.brilarix.csht.http.ApiProvider;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.smtt.sdk.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 公共工具：接口、角色、网络、地址拼接等
 */
public class MainUtil {

    /**
     * Built during class initialisation with the host at that moment; Retrofit requires a base url
     * ending in "/". Connect waits 15 seconds, reads and writes 30.
     */
    public static final ApiProvider APIPROVIDER = new Retrofit.Builder()
            .baseUrl(getHost())
            .client(new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiProvider.class);

    /** 接口地址，系统属性 csht.host，默认 BuildConfig.HOST（以 / 结尾） */
    public static String getHost() {
        return System.getProperty("csht.host", BuildConfig.HOST);
    }

    /** 角色（本版本为管理员），取自 BuildConfig.GROLE */
    private static String grole = BuildConfig.GROLE;

    public static boolean isAdmin() {
        // Putting the literal first makes a null role give false instead of throwing.
        return "ADMIN".equals(grole);
    }

    public static boolean isDriver() {
        return "DRIVER".equals(grole);
    }

    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isActivityFishing(Activity activity) {
        // A null activity counts as finishing, so callers can skip UI work in both cases with one
        // test.
        return activity == null || activity.isFinishing();
    }

    /** 服务是否在运行 */
    public static boolean isServiceWork(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches the running services by their full class name.
        List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
        if (list != null) {
            for (ActivityManager.RunningServiceInfo info : list) {
                if (info.service.getClassName().equals(className)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getUniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** 生成二维码 */
    public static Bitmap createQRCode(String content, int size) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A margin of 1 keeps a one-module quiet zone around the code, and UTF-8 lets the content
        // hold Chinese text.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels are stored row by row at index y * width + x: black for set modules,
                // white for the rest.
                pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static String encode(String value) {
        try {
            // A null value encodes as an empty string, and spaces become "+".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /** token=..&isadmin=.. */
    private static String tokenParams(Realm realm) {
        // For example, token "a b" on an admin build gives "token=a+b&isadmin=true".
        return "token=" + encode(UserRealmUtil.getToken(realm)) + "&isadmin=" + isAdmin();
    }

    public static String getAppPageUrl(String page, Realm realm) {
        // The joiner depends on whether the page already has a query. For example, "list?type=1"
        // becomes host + "page/list?type=1&token=...", and "index" becomes host +
        // "page/index?token=...".
        return getHost() + "page/" + page + (page.contains("?") ? "&" : "?") + tokenParams(realm);
    }

    public static String getMainUrl(Realm realm) {
        return getAppPageUrl("index", realm);
    }

    public static String getOrderDetailUrl(Realm realm, String id) {
        // The order id is encoded into the uuid parameter after the token parameters.
        return getHost() + "orderdetail?" + tokenParams(realm) + "&uuid=" + encode(id);
    }

    public static String getFlatCarOrderDetailUrl(Realm realm, String id) {
        return getHost() + "flatcarorderdetail?" + tokenParams(realm) + "&uuid=" + encode(id);
    }

    public static String getZlPrintUrl(Realm realm, String truckname, String signature) {
        return getHost() + "zlprint?" + tokenParams(realm) + "&truckname=" + encode(truckname)
                + "&signature=" + encode(signature);
    }

    /** 定位服务地址，btime/etime 为毫秒，为空时不传 */
    public static String getGPSUrl(String method, String vid, String vkey, String start, String end) {
        String url = getHost() + "gps?method=" + encode(method) + "&vid=" + encode(vid) + "&vkey=" + encode(vkey);
        // A null start or end is left out entirely, while an empty string is still sent as an
        // empty parameter.
        if (start != null) {
            url += "&btime=" + encode(start);
        }
        if (end != null) {
            url += "&etime=" + encode(end);
        }
        return url;
    }

    public static String getDownloadApkUrl() {
        return getHost() + "download";
    }

    /** 页面带有原生接口 android：只有接口服务器自己的页面在 view 中打开，其他地址交给系统处理 */
    public static void openUrl(WebView view, String url) {
        Uri page = Uri.parse(url);
        Uri host = Uri.parse(getHost());
        // Scheme and authority (host plus port) must both match. For example, an https page
        // against an http host, or a different port, goes to the system instead.
        if (host.getScheme().equals(page.getScheme()) && host.getAuthority().equals(page.getAuthority())) {
            view.loadUrl(url);
        } else {
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, page));
            } catch (ActivityNotFoundException e) {
                // 没有能打开该地址的应用
            }
        }
    }

    /** 短提示，可在任意线程调用（打印页在子线程中发送单据） */
    public static void showToast(final Activity activity, final CharSequence text) {
        // runOnUiThread runs the toast at once when already on the UI thread, and otherwise posts
        // it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** 选择页面返回时不刷新 */
    public static boolean isRefrash(String url) {
        // A null url counts as needing a refresh; only urls containing "selector" skip it.
        return url == null || !url.contains("selector");
    }
}
