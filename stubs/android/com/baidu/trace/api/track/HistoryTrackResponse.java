package com.baidu.trace.api.track;

import com.baidu.trace.model.Point;

import java.util.List;

/**
 * Stand-in for Baidu's HistoryTrackResponse: the track points found, oldest first.
 */
public class HistoryTrackResponse {
    private final List<TrackPoint> trackPoints;

    public HistoryTrackResponse(List<TrackPoint> trackPoints) {
        this.trackPoints = trackPoints;
    }

    public List<TrackPoint> getTrackPoints() {
        return trackPoints;
    }

    /** The last point, or null when there is none. */
    public Point getEndPoint() {
        return trackPoints.isEmpty() ? null : trackPoints.get(trackPoints.size() - 1);
    }
}
