// Stand-in for Baidu's LocationClient over Android's LocationManager: each start() takes the last
// known fix (GPS provider, then network) and delivers it on the main looper to the registered
// listeners as a BDLocation of type 61 (GPS) or 161 (network); with no fix, type 62.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option;
    private volatile boolean started;
    private volatile BDLocation lastLocation;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The option is only stored: scanSpan and coorType have no effect here, so each start() gives
     * one callback with the Android fix's raw coordinates, whereas Baidu's client repeats every
     * scanSpan ms and converts positions to coorType.
     */
    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        started = true;
        final BDLocation location = readFix();
        lastLocation = location;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A client stopped before delivery delivers nothing, as after a real stop().
                if (!started) {
                    return;
                }
                for (BDAbstractLocationListener listener : listeners) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public BDLocation getLastKnownLocation() {
        return lastLocation;
    }

    private BDLocation readFix() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        int type = BDLocation.TypeGPSLocation;
        Location fix = lastFix(manager, LocationManager.GPS_PROVIDER);
        if (fix == null) {
            type = BDLocation.TypeNetWorkLocation;
            fix = lastFix(manager, LocationManager.NETWORK_PROVIDER);
        }
        BDLocation result = new BDLocation();
        result.setAddrStr("");
        long time = System.currentTimeMillis();
        if (fix == null) {
            result.setLocType(BDLocation.TypeCriteriaException);
        } else {
            result.setLocType(type);
            result.setLatitude(fix.getLatitude());
            result.setLongitude(fix.getLongitude());
            time = fix.getTime();
        }
        result.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time)));
        return result;
    }

    private static Location lastFix(LocationManager manager, String provider) {
        if (manager == null) {
            return null;
        }
        try {
            return manager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            // No location permission, or no such provider: no fix.
            return null;
        }
    }
}
