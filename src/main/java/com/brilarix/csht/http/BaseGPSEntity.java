/*
 * Gson target for the location service reply that BaseGPSHttpObserver reads; locs and history
 * share one type T.
 */
package com.brilarix.csht.http;

/**
 * 定位服务返回 {"success":..,"locs":[..],"history":[..]}
 */
public class BaseGPSEntity<T> {
    private boolean success;
    private T locs;
    private T history;

    public boolean isSuccess() {
        return success;
    }

    public T getLocs() {
        return locs;
    }

    public T getHistory() {
        return history;
    }
}
