package com.ark;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/** Stand-in for the com.ark hearing-aid SDK (see README): the queue of events the hearing aids post. */
public class EventHandler {
    private final LinkedBlockingQueue<Event> events = new LinkedBlockingQueue<>();

    void post(EventType type, String deviceId, String name, int value) {
        events.add(new Event(type, "{\"Event\":[{\"DeviceID\":" + JSONObject.quote(deviceId) + "},{\""
                + name + "\":" + value + "}]}"));
    }

    /** Waits until an event exists, and takes it. */
    public Event getEvent() throws ArkException {
        try {
            return events.take();
        } catch (InterruptedException e) {
            throw new ArkException("interrupted while waiting for an event");
        }
    }
}
