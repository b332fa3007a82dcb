/*
 * Callback through which a BLE link passes received bytes to a device object.
 */
package com.jalbetix.ota.ble;

public interface ICmdResponseListener {
    public void onBleDataReceived(byte[] value);
}
