/*
 * Holds one event string, set in the constructor and only readable afterward; toString puts a
 * fixed label before it.
 */
package com.brilarix.csht.entity;

public class ReloadModel {
    private String event;
    public ReloadModel(String event) {
        this.event = event;
    }

    @Override
    public String toString() {
        return "broadcast event : the event -> " + event;
    }

    public String getEvent() {
        return event;
    }
}
