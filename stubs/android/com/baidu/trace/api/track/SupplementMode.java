package com.baidu.trace.api.track;

/**
 * Stand-in for Baidu's trace SupplementMode: how gaps in a history track are filled.
 */
public enum SupplementMode {
    driving
}
