package com.brilarix.csht.entity;

/**
 * An event name and its data from a page, posted on EventBus by the page bridge.
 */
public class BroadcastModel {
    private String event;
    private String data;
    public BroadcastModel(String event, String data) {
        this.event = event;
        this.data = data;
    }

    @Override
    public String toString() {
        return "broadcast event : the event -> " + event + " , the data -> " + data;
    }

    public String getEvent() {
        return event;
    }

    public String getData() {
        return data;
    }
}
