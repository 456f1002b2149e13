package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for Baidu's MapStatusUpdate: a new target and/or zoom; what is missing stays as it is.
 * Zoom is kept within 3..21 like Baidu's maps.
 */
public final class MapStatusUpdate {
    private final LatLng target;
    private final float zoom;

    MapStatusUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    MapStatus applyTo(MapStatus current) {
        LatLng t = target != null ? target : current.target;
        float z = Float.isNaN(zoom) ? current.zoom : Math.max(3f, Math.min(21f, zoom));
        return new MapStatus(t, z);
    }
}
