package com.ark;

/**
 * Stand-in for the com.ark hearing-aid SDK (see README): one event, whose data is the JSON
 * {"Event":[{"DeviceID":id},{name:value}]}.
 */
public class Event {
    private final EventType type;
    private final String data;

    Event(EventType type, String data) {
        this.type = type;
        this.data = data;
    }

    public EventType getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
