package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

/**
 * Stand-in for Baidu's DrivingRouteLine: a route with its distance (metres), duration (seconds),
 * start node and steps.
 */
public class DrivingRouteLine {
    /**
     * Baidu's terminal node and step instructions are absent; only start, length, time and
     * waypoints exist here.
     */
    private final PlanNode starting;
    private final int distance;
    private final int duration;
    private final List<DrivingStep> steps;

    DrivingRouteLine(PlanNode starting, int distance, int duration, List<DrivingStep> steps) {
        this.starting = starting;
        this.distance = distance;
        this.duration = duration;
        this.steps = steps;
    }

    public PlanNode getStarting() {
        return starting;
    }

    public int getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }

    public List<DrivingStep> getAllStep() {
        return steps;
    }

    public static class DrivingStep {
        private final List<LatLng> wayPoints;

        DrivingStep(List<LatLng> wayPoints) {
            this.wayPoints = wayPoints;
        }

        public List<LatLng> getWayPoints() {
            return wayPoints;
        }
    }
}
