package com.baidu.trace.api.track;

import com.baidu.trace.model.LatLng;
import com.baidu.trace.model.Point;

/**
 * Stand-in for Baidu's TrackPoint: one gathered point of a history track.
 */
public class TrackPoint extends Point {

    public TrackPoint(LatLng location, long locTime) {
        super(location, locTime);
    }
}
