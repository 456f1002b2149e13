package com.brilarix.csht.location;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;

/**
 * Hands a good fix (GPS, network or offline) to the callback as latitude, longitude and address;
 * anything else is reported as an error.
 */
public class LocationListener extends BDAbstractLocationListener {

    private LocationListenerCallback callback;

    public LocationListener(LocationListenerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        int type = location == null ? 0 : location.getLocType();
        if (type == BDLocation.TypeGPSLocation || type == BDLocation.TypeNetWorkLocation || type == BDLocation.TypeOffLineLocation) {
            callback.getLatAndLng(location.getLatitude(), location.getLongitude(), location.getAddrStr());
        } else {
            callback.onError();
        }
    }

    public interface LocationListenerCallback {
        void getLatAndLng(double latitude, double longitude, String address);

        void onError();
    }
}
