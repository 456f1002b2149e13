package com.brilarix.csht.entity;

/**
 * A pushed MQTT message text, posted on EventBus. An empty message asks for the running order
 * to be checked again.
 */
public class MQTTMessage {
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
