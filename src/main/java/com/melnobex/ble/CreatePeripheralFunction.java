/*
 * Factory that builds a caller-defined peripheral type from a scanned device, its signal strength
 * and its scan record.
 */
package com.melnobex.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

public interface CreatePeripheralFunction<TPeripheral> {
    TPeripheral create(BluetoothDevice device, int rssi, ScanRecord scanRecord);
}
