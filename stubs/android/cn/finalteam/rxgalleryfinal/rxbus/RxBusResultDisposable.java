// Stand-in for RxGalleryFinal's RxBusResultDisposable: receives the gallery's result in onEvent.
package cn.finalteam.rxgalleryfinal.rxbus;

import android.util.Log;

public abstract class RxBusResultDisposable<T> {

    protected abstract void onEvent(T t) throws Exception;

    /**
     * Hands a result to onEvent; an exception from onEvent is logged, not thrown.
     */
    public final void onNext(T t) {
        try {
            onEvent(t);
        } catch (Exception e) {
            Log.e("RxGalleryFinal", "onEvent failed", e);
        }
    }
}
