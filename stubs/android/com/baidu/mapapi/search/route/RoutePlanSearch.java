package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Baidu's RoutePlanSearch (the routing server): a driving search answers, posted on
 * the main looper to the listener set at that time, with one straight-line route from start to
 * end, its great-circle length and the time it takes at 40 km/h.
 */
public class RoutePlanSearch {
    private static final double SPEED_M_PER_S = 40 / 3.6;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener listener;
    private boolean destroyed;

    private RoutePlanSearch() {
    }

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    public boolean drivingSearch(DrivingRoutePlanOption option) {
        if (destroyed) {
            return false;
        }
        final DrivingRouteResult result = new DrivingRouteResult();
        if (option.from == null || option.to == null
                || option.from.getLocation() == null || option.to.getLocation() == null) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            LatLng start = option.from.getLocation();
            LatLng end = option.to.getLocation();
            double metres = DistanceUtil.getDistance(start, end);
            List<LatLng> way = new ArrayList<>(Arrays.asList(start, end));
            // Baidu's server routes along roads, but here the duration is the straight-line metres
            // at a fixed 40 km/h, so 10,000 m gives 900 s.
            result.getRouteLines().add(new DrivingRouteLine(option.from, (int) Math.round(metres),
                    (int) Math.round(metres / SPEED_M_PER_S),
                    Collections.singletonList(new DrivingRouteLine.DrivingStep(way))));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onGetDrivingRouteResult(result);
                }
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
