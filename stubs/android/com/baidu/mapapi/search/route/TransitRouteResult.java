package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Stand-in for Baidu's TransitRouteResult: named by OnGetRoutePlanResultListener; this stand-in only plans driving routes.
 */
public class TransitRouteResult extends SearchResult {
}
