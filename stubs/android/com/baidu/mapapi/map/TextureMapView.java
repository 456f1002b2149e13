package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for Baidu's TextureMapView: a plain view that owns one BaiduMap (map state, overlays,
 * info window). No tiles are drawn; the view's size feeds the map's projection.
 */
public class TextureMapView extends View {
    private final BaiduMap map = new BaiduMap(this);

    public TextureMapView(Context context) {
        super(context);
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    // No zoom buttons are drawn by this stand-in, so there is nothing to show or hide.
    public void showZoomControls(boolean show) {
    }

    // Nothing renders in the background, so there is nothing to resume or pause.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }
}
