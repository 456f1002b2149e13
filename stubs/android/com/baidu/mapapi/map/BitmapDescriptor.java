package com.baidu.mapapi.map;

import android.graphics.Bitmap;

/**
 * Stand-in for Baidu's BitmapDescriptor: a marker image, either a drawable resource id or a bitmap.
 */
public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The resource id it was made from, 0 when made from a bitmap. */
    public int getResourceId() {
        return resourceId;
    }

    /** The bitmap it was made from, null when made from a resource. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
