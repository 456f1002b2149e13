package com.baidu.mapapi.map;

/**
 * Stand-in for Baidu's Overlay: one thing drawn on a BaiduMap, made from its options.
 */
public class Overlay {
    private final BaiduMap map;
    private final OverlayOptions options;

    Overlay(BaiduMap map, OverlayOptions options) {
        this.map = map;
        this.options = options;
    }

    /** The options this overlay was added with (MarkerOptions or PolylineOptions). */
    public OverlayOptions getOptions() {
        return options;
    }

    public void remove() {
        map.removeOverlay(this);
    }
}
