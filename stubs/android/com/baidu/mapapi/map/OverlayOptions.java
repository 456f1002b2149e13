package com.baidu.mapapi.map;

/**
 * Stand-in for Baidu's OverlayOptions: the base of the marker and polyline descriptions.
 */
public abstract class OverlayOptions {
}
