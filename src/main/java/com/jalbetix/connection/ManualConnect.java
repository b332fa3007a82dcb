/*
 * Connects the shared CommonDev to the device with a given address, all inside the constructor,
 * which blocks the calling thread. It returns at once if already connected. SPP searches the list
 * from BtUtils.getBoundDevice and connects on an exact address match. BLE needs location services
 * on, scans, and connects on the first advertisement whose address matches, giving up after 30
 * seconds.
 */
package com.jalbetix.connection;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class ManualConnect {
    ScanCallback 			_scanCallback;
    BluetoothAdapter 		_bluetoothAdapter;

    /**
     * Shared between the scan callback thread and the waiting loop in startBLEScan(). They are
     * volatile so the loop sees the callback's writes.
     */
    volatile boolean		_isConnecting=false;
    volatile boolean		_isScanning=false;

    static String TAG="JALBETIX";

    /**
     * Throws only when the adapter is disabled. BLE failures are logged inside connectBLE(), so
     * afterwards callers must check isConnected() to learn the outcome.
     */
    public ManualConnect(final Activity act,boolean isSPP,final String addr)throws Exception{
        if(CommonDev.getCommonDev().isConnected()){
            Log.d(TAG, "already_connected");
            return;
        }
        if(act==null)return;
        final BluetoothManager bluetoothManager =
                (BluetoothManager) act.getSystemService(Context.BLUETOOTH_SERVICE);
        _bluetoothAdapter = bluetoothManager.getAdapter();
        if (!_bluetoothAdapter.isEnabled())throw new Exception("BluetoothAdapter not enabled");

        if(isSPP)
            connectSPP(act,addr);
        else
            connectBLE(act,addr);
    }
    /**
     * Every failure, including location services being off, is logged and swallowed.
     */
    void connectBLE(final Activity act,final String addr)throws Exception{
        if(act==null)return ;
        try{
            if(!BtUtils.is_gps_enabled(act))throw new Exception("LOCATION_SERVICE not enable");
            startBLEScan(act, addr);
        }catch(Exception e){
            Log.e(TAG, e.getMessage(), e);
        }
    }
    void startBLEScan(final Activity act,final String addr)throws Exception{
        if(act==null)return ;
        _scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                try{
                    // Drops results that arrive after a match or after stopBLEScan().
                    if(!_isScanning)return;
                    BluetoothDevice device =result.getDevice();
                    if(device==null)return;
                    Log.d(TAG, "onScanResult="+device.getAddress()+",getRssi="+result.getRssi());
                    Log.d(TAG, "	getDeviceName()="+device.getName());
                    // Uses an exact String comparison, so addr must use the same letter case as
                    // BluetoothDevice.getAddress(), which reports upper case.
                    if(device.getAddress().equals(addr)){
                        // Connecting is set first, so the waiting loop never sees both false.
                        _isConnecting	=true;
                        _isScanning		=false;
                        try{
                            // Runs on the scanner's callback thread and blocks there until
                            // CommonDev finishes connecting.
                            CommonDev.getCommonDev().connecting(act,false,device);
                            stopBLEScan();
                        }catch(Exception e){
                            // On failure, scanning resumes, so a later advertisement from the same
                            // address can retry within the 30-second window.
                            _isScanning		=true;
                            Log.d(TAG, e.getMessage(),e);
                        }
                        finally{
                            // After a success both flags end false, so the wait loop exits. After
                            // a failure _isScanning is true again, so the loop keeps waiting.
                            _isConnecting	=false;
                        }
                    }
                }catch(Exception e){
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        };

        // The flags are set before startScan so that the first callback is not dropped by the
        // _isScanning check.
        _isScanning=true;
        _isConnecting=false;
        long start=System.currentTimeMillis();
        _bluetoothAdapter.getBluetoothLeScanner().startScan(_scanCallback);
        Log.d(TAG, "startScan...");
        try{
            // Integer division means 29999 ms gives 29 and the loop continues, while 30000 ms
            // gives 30 and it stops. It also exits as soon as both flags are false.
            while((_isScanning || _isConnecting) && (System.currentTimeMillis()-start)/1000 < 30 ){
                Thread.sleep(100);
            }
            Log.d(TAG, "end_wait,_isScanning="+_isScanning+",_isConnecting="+_isConnecting);
        }catch(Exception e){
            Log.e(TAG, e.getMessage(), e);
        }finally{
            // After a success this is a second stop call, and it returns early because
            // _scanCallback is already null.
            stopBLEScan();
        }
    }
    public void stopBLEScan(){
        try{
            // Cleared first, so late callbacks are ignored even if stopping the scan fails below.
            _isScanning=false;
            if(_scanCallback==null)return;

            BluetoothAdapter mBluetoothAdapter=_bluetoothAdapter;
            if(mBluetoothAdapter==null)
                throw new Exception("Bluetooth Adapter not found");
            // When the adapter is disabled the scan is not stopped, and _scanCallback is kept.
            if(!mBluetoothAdapter.isEnabled()) throw new Exception("Bluetooth Adapter not enabled");

            mBluetoothAdapter.getBluetoothLeScanner().stopScan(_scanCallback);
            _scanCallback=null;
            Log.d(TAG, "stopScan...");
        }catch(Exception e){
            Log.e(TAG, e.getMessage(), e);
        }
    }
    /**
     * Searches the list in order and connects only the first match. If nothing matches, it returns
     * without error and without connecting.
     */
    void connectSPP(final Activity act,final String addr)throws Exception{
        if(act==null)return ;

        List<DeviceInfo> boundedList=BtUtils.getBoundDevice(act, _bluetoothAdapter);
        for(DeviceInfo di:boundedList) {
            BluetoothDevice bd=di.getBluetoothDevice();
            if(bd==null)continue;
            if(bd.getAddress().equals(addr))
            {
                CommonDev.getCommonDev().connecting(act,true,bd);
                break;
            }
        }
    }

}
