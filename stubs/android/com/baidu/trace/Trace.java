package com.baidu.trace;

/**
 * Stand-in for Baidu's trace Trace: which track (service id and entity name) a client records.
 */
public class Trace {
    private final long serviceId;
    private final String entityName;

    public Trace(long serviceId, String entityName) {
        this.serviceId = serviceId;
        this.entityName = entityName;
    }

    public long getServiceId() {
        return serviceId;
    }

    public String getEntityName() {
        return entityName;
    }
}
