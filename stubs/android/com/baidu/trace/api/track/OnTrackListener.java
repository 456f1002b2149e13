package com.baidu.trace.api.track;

/**
 * Stand-in for Baidu's OnTrackListener: receives the answer to a history track query.
 */
public abstract class OnTrackListener {

    public abstract void onHistoryTrackCallback(HistoryTrackResponse response);
}
