/*
 * Abstract base for scanner events that carry one string payload, fixed when a subclass builds it.
 */
package com.veldetra.on71xx.Utils.Events;

public abstract class BLEScannerEvent {

    public final String data;

    protected BLEScannerEvent(String newData) {
        data = newData;
    }

    @Override
    public String toString() {
        return "BluetoothAdapterEvent{" +
                "data='" + data + '\'' +
                '}';
    }
}
