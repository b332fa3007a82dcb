/*
 * Mirrors the platform GATT callback events with empty default bodies, so a subclass overrides
 * only the events it handles. Characteristic reads receive the value as a separate byte array
 * together with the status.
 */
package com.melnobex.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class PeripheralCallback {
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {}
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {}
    public void onCharacteristicRead  (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {}
    public void onCharacteristicWrite (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {}
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {}
    /**
     * Unlike the other events, onPhyUpdate and onMtuChanged receive no BluetoothGatt argument, so
     * they cannot tell which connection raised them from their parameters.
     */
    public void onPhyUpdate(int txPhy, int rxPhy, int status) {}
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {}
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {}
    public void onMtuChanged(int mtu, int status) {}
}
