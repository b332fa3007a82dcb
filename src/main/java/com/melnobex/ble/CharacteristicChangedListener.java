/*
 * Package-private callback that passes a changed GATT characteristic together with its value
 * bytes.
 */
package com.melnobex.ble;

import android.bluetooth.BluetoothGattCharacteristic;

interface CharacteristicChangedListener {
    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value);
}
