package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Stand-in for Baidu's WalkingRouteResult: named by OnGetRoutePlanResultListener; this stand-in only plans driving routes.
 */
public class WalkingRouteResult extends SearchResult {
}
