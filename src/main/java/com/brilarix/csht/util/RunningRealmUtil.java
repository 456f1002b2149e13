/*
 * Keeps a single RunningRealm record in Realm holding whether a run is active, plus its order uuid
 * and service id. getRunningRealm creates the record on first use with running set to false, so
 * setRunning and getRunning always find one. remove deletes it, and the next read recreates the
 * default.
 */
package com.brilarix.csht.util;

import com.brilarix.csht.entity.RunningRealm;

import io.realm.Realm;

/**
 * 用于数据持久化的realm工具类
 */

public class RunningRealmUtil {

    /**
     * @param mRealm@功能描述  获取引用简单统一调用
     */
    public static RunningRealm getRunningRealm(Realm mRealm) {
        RunningRealm runningRealm = mRealm.where(RunningRealm.class).findFirst();
        // Lazy creation opens its own transaction, so the caller must not already be inside one.
        // setRunning therefore fetches the record before beginning its own transaction.
        if (runningRealm == null) {
            mRealm.beginTransaction();
            runningRealm = mRealm.createObject(RunningRealm.class);
            runningRealm.setRunning(false);
            mRealm.commitTransaction();
        }
        return runningRealm;
    }

    /**
     * @param mRealm@功能描述  设置运行状态
     */
    public static void setRunning(Realm mRealm, boolean runStatus, String orderUuid,long serviceId) {
        RunningRealm runningRealm = getRunningRealm(mRealm);
        mRealm.beginTransaction();
        runningRealm.setRunning(runStatus);
        runningRealm.setOrderUuid(orderUuid);
        runningRealm.setServiceId(serviceId);
        mRealm.commitTransaction();
    }

    /**
     * @param mRealm@功能描述  获取运行状态
     */
    public static boolean getRunning(Realm mRealm) {
        RunningRealm runningRealm = getRunningRealm(mRealm);
        return runningRealm.isRunning();
    }

    /**
     * @param mRealm@功能描述  结束获取运行状态数据清空
     */
    public static void remove(Realm mRealm) {
        mRealm.beginTransaction();
        // Deletes every RunningRealm record, not just the first.
        mRealm.where(RunningRealm.class).findAll().deleteAllFromRealm();
        mRealm.commitTransaction();
    }
}
