/*
 * Reads the running-order record from the default Realm when the service is created. If an order
 * is in progress and has a non-empty uuid, it starts a trace keyed by the stored service id and
 * that uuid, then starts gathering positions. Otherwise the service stops itself at once.
 * Destruction stops gathering and the trace only when a trace client was created.
 */
package com.brilarix.csht.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.Trace;
import com.brilarix.csht.entity.RunningRealm;
import com.brilarix.csht.util.L;
import com.brilarix.csht.util.RunningRealmUtil;

import io.realm.Realm;

/**
 * 司机端: 运输单进行中时记录轨迹, 实体为订单uuid, 服务为用户的serviceId (详情页按同样的值查询历史轨迹)
 */
public class TraceService extends Service {

    private static final String TAG = "TraceService";

    private LBSTraceClient traceClient;
    private Trace trace;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Realm realm = Realm.getDefaultInstance();
        RunningRealm running = RunningRealmUtil.getRunningRealm(realm);
        boolean isRunning = running.isRunning();
        long serviceId = running.getServiceId();
        String orderUuid = running.getOrderUuid();
        // The three values are copied into locals first because Realm objects cannot be read after
        // their Realm is closed.
        realm.close();
        if (!isRunning || orderUuid == null || orderUuid.equals("")) {//无进行中的运输单
            stopSelf();
            return;
        }
        L.v(TAG, "start trace " + serviceId + "/" + orderUuid);
        traceClient = new LBSTraceClient(getApplicationContext());
        trace = new Trace(serviceId, orderUuid);
        traceClient.startTrace(trace);
        traceClient.startGather();
    }

    @Override
    public void onDestroy() {
        // traceClient stays null when onCreate stopped early, so this check keeps onDestroy from
        // stopping a trace that never started.
        if (traceClient != null) {
            traceClient.stopGather();
            traceClient.stopTrace(trace);
        }
        super.onDestroy();
    }
}
