package com.baidu.trace.model;

/**
 * Stand-in for Baidu's trace Point: a position and the time it was taken (Unix seconds).
 */
public class Point {
    private final LatLng location;
    private final long locTime;

    public Point(LatLng location, long locTime) {
        this.location = location;
        this.locTime = locTime;
    }

    public LatLng getLocation() {
        return location;
    }

    public long getLocTime() {
        return locTime;
    }
}
