/*
 * Realm-stored record that links an order id to a running flag and a numeric service id, read and
 * written through plain getters and setters.
 */
package com.brilarix.csht.entity;

import io.realm.RealmObject;

public class RunningRealm extends RealmObject {
    private String orderUuid;//订单ID

    private boolean running;

    /**
     * A long here, while UserRealm keeps its serviceid as a String.
     */
    private long serviceId;

    public String getOrderUuid() {
        return orderUuid;
    }

    public void setOrderUuid(String orderUuid) {
        this.orderUuid = orderUuid;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }
}
