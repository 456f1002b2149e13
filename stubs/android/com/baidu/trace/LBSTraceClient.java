package com.baidu.trace;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.trace.api.track.HistoryTrackRequest;
import com.baidu.trace.api.track.HistoryTrackResponse;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.api.track.TrackPoint;
import com.baidu.trace.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Baidu's LBSTraceClient (the trace server): one in-memory track per service id and
 * entity name, shared by every client in the process. While gathering, the device's
 * LocationManager fixes are appended to the started trace's track; history queries answer,
 * posted on the main looper, with the points between the request's start and end times.
 */
public class LBSTraceClient {
    private static final String TAG = "LBSTraceClient";
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final long GATHER_INTERVAL_MS = 5000;
    private static final Map<String, List<TrackPoint>> TRACKS = new HashMap<>();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Trace trace;
    private LocationListener gatherListener;

    public LBSTraceClient(Context context) {
        this.context = context;
    }

    private static String key(long serviceId, String entityName) {
        return serviceId + "/" + entityName;
    }

    public void startTrace(Trace trace) {
        this.trace = trace;
    }

    public void stopTrace(Trace trace) {
        stopGather();
        this.trace = null;
    }

    /** Records the started trace from device fixes: the last known one now, then each update. */
    public void startGather() {
        if (trace == null || gatherListener != null) {
            return;
        }
        final String key = key(trace.getServiceId(), trace.getEntityName());
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        gatherListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Each fix is stored as soon as it arrives, so a history query sees it at once,
                // whereas Baidu's trace service first packs gathered points and uploads them at
                // its pack interval.
                append(key, location);
            }
        };
        try {
            List<String> existing = lm.getAllProviders();
            Location last = null;
            for (String p : PROVIDERS) {
                if (last == null && existing.contains(p)) {
                    last = lm.getLastKnownLocation(p);
                }
            }
            if (last != null) {
                append(key, last);
            }
            for (String p : PROVIDERS) {
                if (existing.contains(p)) {
                    lm.requestLocationUpdates(p, GATHER_INTERVAL_MS, 0, gatherListener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission, nothing gathered", e);
        }
    }

    public void stopGather() {
        if (gatherListener != null) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            lm.removeUpdates(gatherListener);
            gatherListener = null;
        }
    }

    // A fix without a time counts as taken now. The same fix twice in a row is kept once.
    private static void append(String key, Location location) {
        long time = (location.getTime() > 0 ? location.getTime() : System.currentTimeMillis()) / 1000;
        synchronized (TRACKS) {
            List<TrackPoint> track = TRACKS.get(key);
            if (track == null) {
                track = new ArrayList<>();
                TRACKS.put(key, track);
            }
            if (!track.isEmpty()) {
                TrackPoint prev = track.get(track.size() - 1);
                if (prev.getLocTime() == time && prev.getLocation().getLatitude() == location.getLatitude()
                        && prev.getLocation().getLongitude() == location.getLongitude()) {
                    return;
                }
            }
            track.add(new TrackPoint(new LatLng(location.getLatitude(), location.getLongitude()), time));
        }
    }

    /**
     * Every matching point comes back in one response, whereas Baidu's service pages history
     * results, 100 points per page unless a page size is set.
     */
    public void queryHistoryTrack(HistoryTrackRequest request, final OnTrackListener listener) {
        final List<TrackPoint> found = new ArrayList<>();
        synchronized (TRACKS) {
            List<TrackPoint> track = TRACKS.get(key(request.getServiceId(), request.getEntityName()));
            if (track != null) {
                for (TrackPoint p : track) {
                    if (p.getLocTime() >= request.getStartTime() && p.getLocTime() <= request.getEndTime()) {
                        found.add(p);
                    }
                }
            }
        }
        Collections.sort(found, new Comparator<TrackPoint>() {
            @Override
            public int compare(TrackPoint a, TrackPoint b) {
                return Long.compare(a.getLocTime(), b.getLocTime());
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onHistoryTrackCallback(new HistoryTrackResponse(found));
            }
        });
    }
}
