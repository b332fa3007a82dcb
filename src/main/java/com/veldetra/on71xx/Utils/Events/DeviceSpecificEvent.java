/*
 * Abstract base for events tied to one device, identified by an address string fixed at
 * construction.
 */
package com.veldetra.on71xx.Utils.Events;

public abstract class DeviceSpecificEvent {

    public final String address;

    protected DeviceSpecificEvent(String newAddress) {
        address = newAddress;
    }

    @Override
    public String toString() {
        return "DeviceSpecificEvent{" +
                "address='" + address + '\'' +
                '}';
    }
}
