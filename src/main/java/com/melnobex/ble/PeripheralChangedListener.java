/*
 * Peripheral change events. Three of the five report only the previous value, so the new value has
 * to be read from the peripheral itself.
 */
package com.melnobex.ble;

public interface PeripheralChangedListener {

    void onNameChanged(String oldName);

    void onRssiChanged(int oldRssi);

    void onStateChanged(PeripheralState oldState, PeripheralState newState);

    void onDisconnected(boolean byUser);

    void onManufacturerDataChanged(byte[] oldData);
}
