/*
 * Subclasses implement onSuccess and may override onError(int, String), which by default shows a
 * toast through BaseHttpObserver.showToast.
 */
package com.brilarix.csht.http;

import com.brilarix.csht.util.L;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 定位服务结果：success 为 true 回调 onSuccess，否则 onError；失败后仍回调 onComplete
 */
public abstract class BaseGPSHttpObserver<T> implements Observer<BaseGPSEntity<T>> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(BaseGPSEntity<T> t) {
        if (t.isSuccess()) {
            onSuccess(t);
        } else {
            // The reply carries no message, so a fixed text is shown with code -1.
            onError(-1, "获取车辆位置失败！");
        }
    }

    @Override
    public void onError(Throwable e) {
        L.v("BaseGPSHttpObserver", e);
        onError(-1, "网络请求失败，请稍后重试！");
        // RxJava does not call onComplete after onError, so it is called here to give subclasses
        // one place to close a loading dialog.
        onComplete();
    }

    @Override
    public void onComplete() {
    }

    protected abstract void onSuccess(BaseGPSEntity<T> t);

    protected void onError(int code, String msg) {
        BaseHttpObserver.showToast(msg);
    }
}
