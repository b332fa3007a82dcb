/*
 * Keeps one shared connection to a device, opened over SPP or BLE. connecting() first closes any
 * earlier link, then builds the OTA device object, wraps it in a DevObjHA and tells the registered
 * listener. connectionSecondary() works only on an open BLE link: it scans and polls until the
 * scan callback opens a second BLEConnection to a device whose address is offset from the
 * primary's, waiting up to 30 seconds. switchRole() swaps the primary and secondary HA objects,
 * close() clears every field, and link loss is passed on to both the app listener and the HA
 * notify listener.
 */
package com.jalbetix.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import com.jalbetix.connection.ble.BLEConnection;
import com.jalbetix.connection.ha.DevObjHA;
import com.jalbetix.connection.spp.DevObjSPP;
import com.jalbetix.connection.spp.IConnectionListener;
import com.jalbetix.ota.DevObjOTA;
import com.jalbetix.ota.util.Utils;

import java.util.List;

import org.json.JSONObject;

public class CommonDev implements IConnectionListener {
    static String TAG="JALBETIX_RD";
    public DevObjHA getDev() {
        return _devHA;
    }

    /**
     * Created eagerly, and the constructor is private, so getCommonDev() always returns this one
     * instance.
     */
    static private final  CommonDev _commonDevObj = new CommonDev();
    /**
     * App-level listener. It may be null; connecting() and disConnected() check for null before
     * calling it.
     */
    private IConnectionListener _sppc=null;
    private BluetoothDevice 		_bd;
    private DevObjOTA				_devOTA;
    private boolean					_isSPP;
    private BLEConnection 			_bleConnection;
    private DevObjHA				_devHA;

    //for get the secondary device
    private volatile BLEConnection	_bleConnection2;
    /**
     * Cached secondary HA object. Once it is set, connectionSecondary() returns it without
     * scanning, and close() clears it.
     */
    private DevObjHA				_devHA2;

    /**
     * Fetched lazily by connectionSecondary(). stopScanLeDevice() relies on it being set.
     */
    BluetoothAdapter        		_adapter;
    /**
     * Set by connecting(). Later it is used to get the Bluetooth service and to open the secondary
     * BLEConnection.
     */
    Context                 		_context;
    private CommonDev(){
    }

    public void setISPPConnect(IConnectionListener iSPPConnect){
        _sppc=iSPPConnect;
    }
    static public CommonDev getCommonDev(){
        return _commonDevObj;
    }

    /**
     * Synchronized so that two connects cannot interleave. bd must be non-null, since its address
     * is read before any use. Exceptions thrown while building the device objects reach the
     * caller, and the listener is then not told.
     */
    synchronized public void connecting(Context context,boolean isSPP,BluetoothDevice bd)throws Exception{
        close();
        Log.d(TAG, "connecting, isSPP="+isSPP+","+bd.getAddress());
        _context			=context;
        _isSPP				=isSPP;
        _bd					=bd;
        if(isSPP){
            _devOTA=new DevObjSPP(bd,this,true);
        }else{
            // The primary link passes this object as its listener with 0. The secondary link,
            // opened in the scan callback, passes no listener with 1.
            _bleConnection=new BLEConnection(context,this,bd,0);
            _devOTA=_bleConnection.getDeviceObj();
        }
        _devHA=new DevObjHA(_devOTA,bd);
        Log.d(TAG, "connected, isSPP="+isSPP+","+bd.getAddress());
        // A listener failure is only logged, so connecting() still completes normally.
        try {
            if(_sppc!=null)
                _sppc.connected();
        }catch (Exception e){
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Does nothing until a secondary exists. Only the HA objects and _devOTA are swapped;
     * _bleConnection stays on the original link, so isConnected() still reports that link.
     */
    public void switchRole(){
        if(_devHA2==null)return;
        DevObjHA  current = _devHA;
        _devHA=_devHA2;
        _devHA2=current;
        _devOTA=_devHA.getOTADev();
    }
   public  boolean isSPP(){
        return _isSPP;
   }

    /**
     * Returns null when there is no BLE link, for example after an SPP connect or close(). It
     * throws if no adapter is found, if the adapter is disabled, or on timeout.
     */
    public DevObjHA connectionSecondary()throws Exception{
        if(_devHA2!=null)return _devHA2;
        if(_bleConnection==null)  return null;

        _bleConnection.open2ndadv();

        if(_adapter==null){
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) _context.getSystemService(Context.BLUETOOTH_SERVICE);
            _adapter = bluetoothManager.getAdapter();
            if(_adapter==null)throw new Exception("Bluetooth Adapter not found");
        }
        if(!_adapter.isEnabled()) throw new Exception("Bluetooth Adapter not enabled");

        try {
            // The scan callback sets _bleConnection2 on its own thread. The loop polls every 200
            // ms, and _bleConnection2 is volatile so each poll sees that write.
            _adapter.getBluetoothLeScanner().startScan(_LeScanCallback);
            long start=System.currentTimeMillis();
            do{
                if(_bleConnection2!=null){
                    _devHA2=new DevObjHA(_bleConnection2.getDeviceObj(),_bleConnection2.getBluetoothDevice(),false);
                    return _devHA2;
                }
                Thread.sleep(200);
            }while((System.currentTimeMillis()-start) <= 30*1000);  //30 sec

            // The deadline is checked after each sleep, so a search that finds nothing ends at
            // roughly 30 seconds plus one poll.
            throw new Exception("connection_secondary_timeout");
        }finally {
            // Runs on every exit, including success, where the callback has already stopped the
            // scan.
            stopScanLeDevice();
        }
    }
    /**
     * Failures are only logged. This includes a null _adapter, which happens when
     * connectionSecondary() never fetched one.
     */
    public void stopScanLeDevice(){
        try {
            _adapter.getBluetoothLeScanner().stopScan(_LeScanCallback);
            Log.i(TAG, "stopScan");
        }catch(Exception e){
            Log.e(TAG, e.getMessage(), e);
        }
    }
    public BluetoothDevice getBluetoothDevice(){
        return _bd;
    }
    private final ScanCallback _LeScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try{
                Log.d(TAG, "onScanResult="+result.getDevice().getAddress()+",getRssi="+result.getRssi());
                Log.d(TAG, "	getDeviceName()="+result.getScanRecord().getDeviceName());
                // Once a secondary connection exists, further results are ignored.
                if(_bleConnection2!=null)return;

                // the secondary device's address differs from the primary's by 0x1000000
                long delta=Math.abs(Utils.convertAddrToLong(result.getDevice().getAddress())-Utils.convertAddrToLong(_bleConnection.getBluetoothDevice().getAddress()));
                Log.d(TAG, "delta=0x"+Long.toHexString(delta));
                // The difference must match exactly. If the primary converts to X, only results
                // converting to X+0x1000000 or X-0x1000000 are accepted.
                if(delta==1*0x1000000)
                {
                    // The next poll in connectionSecondary() picks up this connection and wraps
                    // it.
                    _bleConnection2=new BLEConnection(_context,null,result.getDevice(),1);
                    stopScanLeDevice();
                }
            }catch(Exception e){
                Log.e(TAG, e.getMessage(), e);
            }
        }
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.d(TAG, "onBatchScanResults="+results.size());
        }
        // Errors are only logged, so connectionSecondary() keeps polling until its 30-second
        // timeout.
        @Override
        public void onScanFailed(int errorCode) {
            Log.d(TAG, "onScanFailed="+errorCode);
            try{
                if(errorCode==ScanCallback.SCAN_FAILED_INTERNAL_ERROR){
                    Log.e(TAG, "SCAN_FAILED_INTERNAL_ERROR");
                }
                else
                if(errorCode==ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED){
                    Log.e(TAG, "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                }else
                if(errorCode==ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED){
                    Log.e(TAG, "SCAN_FAILED_FEATURE_UNSUPPORTED");
                }
            }catch(Exception e){
                Log.e(TAG, e.getMessage(), e);
            }
        }
    };


    /**
     * Returns false before any connect and after close(). SPP asks the socket state through
     * isScoket(); BLE asks the primary BLEConnection.
     */
    public boolean isConnected(){
        if(_devOTA==null )return false;
        if(_isSPP){
            return ((DevObjSPP)_devOTA).isScoket();
        }else{
            if(_bleConnection!=null)
                return _bleConnection.isConnected();
        }
        return false;
    }
    public void close(){
        try{
            Log.d(TAG, "CommonDev.closing");
            try{
                // The SPP close has its own try block, so a failure there still lets the BLE
                // disconnects run.
                if(_devOTA!=null && _devOTA instanceof DevObjSPP){
                    ((DevObjSPP)_devOTA).close();
                    Log.d(TAG, "CommonDev.DevObjSPP.close");
                }
            }catch(Exception e0){
                Log.e(TAG, e0.getMessage(), e0);
            }
            if(_bleConnection!=null){
                _bleConnection.disconnect();
                Log.d(TAG, "CommonDev._bleConnection.disconnect");
            }
            if(_bleConnection2!=null){
                _bleConnection2.disconnect();
                Log.d(TAG, "CommonDev._bleConnection2.disconnect");
            }
            // Clearing every field lets the next connecting() or connectionSecondary() start from
            // scratch.
            _bd=null;
            _devOTA=null;
            _bleConnection=null;
            _bleConnection2=null;
            _devHA=null;
            _devHA2=null;
            Log.d(TAG, "CommonDev.closed");
        }catch(Exception e){
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Ignored. The app listener is told at the end of connecting() instead.
     */
    @Override
    public void connected() {
        Log.e(TAG,"CommonDev.connected() but do nothing");
    }

    @Override
    public void onCollectPossibleAWHAs(JSONObject jsonOut) {
        Log.e(TAG,"CommonDev.onCollectPossibleAWHAs() but do nothing");
    }

    /**
     * Each listener call has its own try block, so a failure in the first still lets the second
     * run. If _devHA is null, for example after close(), the resulting exception is logged.
     */
    @Override
    public void disConnected(String reasonOfLink) {
        try{
            if(_sppc!=null){
                _sppc.disConnected(reasonOfLink);
            }
        }catch(Exception e){
            Log.e(TAG, e.getMessage(), e);
        }
        try{
            INotifyListener nl=_devHA.getINotifyListener();
            if(nl!=null){
                nl.disConnected(reasonOfLink);
            }
        }catch(Exception e){
            Log.e(TAG, e.getMessage(), e);
        }
    }

}
