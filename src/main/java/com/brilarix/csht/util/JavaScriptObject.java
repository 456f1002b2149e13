/*
 * Exposes methods that page scripts can call. broadcast and reload wrap their arguments in
 * BroadcastModel and ReloadModel events for whatever subscribers are registered. The other methods
 * open app screens, passing ids or print parameters as bundle extras.
 */
package com.brilarix.csht.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.brilarix.csht.activity.DetailActivity;
import com.brilarix.csht.activity.DeviceListZLActivity;
import com.brilarix.csht.activity.FlatCarDetailActivity;
import com.brilarix.csht.activity.MyQrcodeActivity;
import com.brilarix.csht.activity.ScanActivity;
import com.brilarix.csht.entity.BroadcastModel;
import com.brilarix.csht.entity.ReloadModel;

import org.greenrobot.eventbus.EventBus;

/**
 * The pages' bridge into the app, added to the web views as "android". Pages call it on a
 * background thread: events go through EventBus and screens are started directly.
 */
public class JavaScriptObject {
    /**
     * Every screen the bridge opens is started from this activity.
     */
    private Activity activity;

    public JavaScriptObject(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void broadcast(String event, String data) {
        // event and data are passed on unchanged; the subscribers decide what they mean.
        EventBus.getDefault().post(new BroadcastModel(event, data));
    }

    @JavascriptInterface
    public void reload(String event) {
        EventBus.getDefault().post(new ReloadModel(event));
    }

    @JavascriptInterface
    public void scan() {
        activity.startActivity(new Intent(activity, ScanActivity.class));
    }

    @JavascriptInterface
    public void myQrcode() {
        activity.startActivity(new Intent(activity, MyQrcodeActivity.class));
    }

    @JavascriptInterface
    public void openDetail(String id) {
        // Both detail methods share the private helper and differ only in the activity class they
        // open.
        openDetail(DetailActivity.class, id);
    }

    @JavascriptInterface
    public void openFlatCarDetail(String id) {
        openDetail(FlatCarDetailActivity.class, id);
    }

    @JavascriptInterface
    public void printZl(String truckname, String signature) {
        // The two strings reach DeviceListZLActivity as the extras "truckname" and "signature".
        Intent intent = new Intent(activity, DeviceListZLActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("truckname", truckname);
        bundle.putString("signature", signature);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Puts the id under "id" and always sets "issm" to false for detail screens opened from a
     * page.
     */
    private void openDetail(Class<?> detailClass, String id) {
        Intent intent = new Intent(activity, detailClass);
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putBoolean("issm", false);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
}
