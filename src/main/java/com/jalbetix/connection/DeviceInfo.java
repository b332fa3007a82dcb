/*
 * Pairs a Bluetooth device with an optional scan result (null with the one-argument constructor)
 * and an editable status string that starts as a single space.
 */
package com.jalbetix.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

public class DeviceInfo {
    public BluetoothDevice  _bd;
    public ScanResult       _sr;

    public  String    		_conn_status=" ";
    public DeviceInfo(BluetoothDevice bd){
        _bd=bd;
    }
    public DeviceInfo(BluetoothDevice bd, ScanResult sr){
        _bd=bd;
        _sr=sr;
    }
    public BluetoothDevice getBluetoothDevice(){
        return _bd;
    }
    public ScanResult getScanResult(){
        return _sr;
    }
}
