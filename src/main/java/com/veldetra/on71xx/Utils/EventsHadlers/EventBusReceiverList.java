package com.veldetra.on71xx.Utils.EventsHadlers;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple HashMap with own put method which sets false as value
 */
@SuppressWarnings("serial")
public class EventBusReceiverList extends ConcurrentHashMap<EventReceiver<Object>, Boolean> {

    public void put(EventReceiver<Object> receiver) {
        // Every receiver is registered with false; a second put of the same receiver resets it to
        // false.
        put(receiver, false);
    }
}
