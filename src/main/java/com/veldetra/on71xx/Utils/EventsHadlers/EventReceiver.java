/*
 * Callback for typed events, where a handler may pass a JSONException up to whoever dispatched the
 * event.
 */
package com.veldetra.on71xx.Utils.EventsHadlers;

import org.json.JSONException;

public interface EventReceiver<T> {
    void onEvent(String eventType, T event) throws JSONException;
}
