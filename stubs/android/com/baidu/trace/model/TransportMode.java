package com.baidu.trace.model;

/**
 * Stand-in for Baidu's trace TransportMode: the travel mode named in a ProcessOption.
 */
public enum TransportMode {
    driving
}
