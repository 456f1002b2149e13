package com.baidu.trace.model;

/**
 * Stand-in for Baidu's trace ProcessOption: how the server should clean a track. The stand-in
 * server keeps these but answers with the points as gathered.
 */
public class ProcessOption {
    private boolean needDenoise;
    private boolean needVacuate;
    private boolean needMapMatch;
    private TransportMode transportMode = TransportMode.driving;

    public ProcessOption setNeedDenoise(boolean needDenoise) {
        this.needDenoise = needDenoise;
        return this;
    }

    public ProcessOption setNeedVacuate(boolean needVacuate) {
        this.needVacuate = needVacuate;
        return this;
    }

    public ProcessOption setNeedMapMatch(boolean needMapMatch) {
        this.needMapMatch = needMapMatch;
        return this;
    }

    public ProcessOption setTransportMode(TransportMode transportMode) {
        this.transportMode = transportMode;
        return this;
    }
}
