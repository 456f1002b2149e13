package com.baidu.mapapi.search.core;

/**
 * Stand-in for Baidu's SearchResult: the base of the route results, carrying the error code.
 */
public class SearchResult {

    public enum ERRORNO {
        NO_ERROR,
        RESULT_NOT_FOUND
    }

    public ERRORNO error = ERRORNO.NO_ERROR;
}
