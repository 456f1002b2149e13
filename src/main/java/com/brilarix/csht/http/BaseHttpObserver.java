/*
 * Base for BaseEntity replies. Subclasses implement onSuccess and may override onError(int,
 * String); showToast is shared with BaseGPSHttpObserver.
 */
package com.brilarix.csht.http;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.brilarix.csht.MainApplication;
import com.brilarix.csht.util.L;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 请求结果：code 为 0 回调 onSuccess，否则 onError(code, msg)；
 * 请求失败时 onError(-1, msg) 后仍回调 onComplete，以便关闭加载框
 */
public abstract class BaseHttpObserver<T> implements Observer<BaseEntity<T>> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(BaseEntity<T> t) {
        Integer code = t.getCode();
        // Null is checked first, because code == 0 unboxes the Integer and would throw on null.
        if (code == null || code == 0) {
            onSuccess(t);
        } else {
            onError(code, t.getMsg());
        }
    }

    @Override
    public void onError(Throwable e) {
        L.v("BaseHttpObserver", e);
        onError(-1, "网络请求失败，请稍后重试！");
        // Called here because RxJava skips onComplete after an error.
        onComplete();
    }

    @Override
    public void onComplete() {
    }

    protected abstract void onSuccess(BaseEntity<T> t);

    /** 默认提示错误信息 */
    protected void onError(int code, String msg) {
        showToast(msg);
    }

    static void showToast(String msg) {
        Activity activity = MainApplication.activity;
        // Shows nothing when no activity is resumed or the message is null or empty, for example a
        // failed reply with no msg.
        if (activity != null && !TextUtils.isEmpty(msg)) {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
