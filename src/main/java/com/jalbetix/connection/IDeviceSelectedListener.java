/*
 * A single callback that hands a chosen DeviceInfo to its implementer.
 */
package com.jalbetix.connection;

public interface IDeviceSelectedListener {
    public void onDeviceSelected(DeviceInfo bd);
}
