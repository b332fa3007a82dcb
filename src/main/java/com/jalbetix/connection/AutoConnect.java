/*
 * Keeps one remote Bluetooth device connected through the shared CommonDev instance. The
 * constructor starts a background thread that polls CommonDev.isConnected and, while the link is
 * down, calls connectDev about once a second. connectDev chooses classic or LE by the is_spp flag.
 * The classic path connects to a matching bonded device, and the LE path runs a 30-second scan
 * whose callback connects to the target address or its peer. Both paths report success through the
 * optional IConnectionListener. stopChecking ends the polling and any scan, and _isScanning and
 * _scanCallback are shared by the polling thread and the scan callback.
 */
package com.jalbetix.connection;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import com.jalbetix.connection.spp.IConnectionListener;
import com.jalbetix.ota.util.Utils;

import java.util.List;

public class AutoConnect implements Runnable {
    static String TAG = "JALBETIX";
    /**
     * Incremented once per run and shown in the poll log lines.
     */
    int seq = 0;
    String _bt_address = null;
    boolean _is_spp = false;
    Thread _thread;
    Activity _act;
    /**
     * Gate for the scan callback: results are acted on only while it is true.
     */
    boolean _isScanning = false;
    ScanCallback _scanCallback;
    /**
     * Fetched lazily in connectDev and reused by stopBLEScan.
     */
    BluetoothAdapter _bluetoothAdapter;
    IConnectionListener _connectionListener;

    public AutoConnect(Activity act, boolean is_spp, String bt_address, IConnectionListener connectionListener) {
        _is_spp = is_spp;
        _bt_address = bt_address;
        _act = act;
        _connectionListener = connectionListener;
        // With a null or empty address no thread starts and _isChecking stays false, so the
        // instance does nothing. stopChecking can still be called because it checks _thread for
        // null.
        if (bt_address == null || bt_address.length() == 0) {
            Log.i(TAG, "no_bt_address, no need to auto connect");
            return;
        }

        // Set before start so the loop in run sees true on its first test.
        _isChecking = true;
        _thread = new Thread(this);
        _thread.start();
        Log.i(TAG, "AutoConnect.startCheckingAutoConnect");
    }

    /**
     * Loop flag for run; only stopChecking clears it after construction.
     */
    private boolean _isChecking;

    /**
     * Clearing the flag ends the loop at its next test, and the interrupt wakes a pending
     * Thread.sleep early, which run catches as InterruptedException. stopBLEScan then drops any
     * active scan and makes the callback ignore further results.
     */
    public void stopChecking() {
        _isChecking = false;
        if (_thread != null) {
            try {
                _thread.interrupt();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        stopBLEScan();

        _thread = null;
        Log.d(TAG, "AutoConnect.stopCheckingAutoConnect");
    }

    @Override
    public void run() {
        // Counts consecutive polls that found no link and resets to 0 on the first poll that finds
        // one. For example, three failed polls log 1, 2, 3 and call connectDev each time.
        int unconnected_seq = 0;
        seq++;
        try {
            CommonDev aDev = CommonDev.getCommonDev();
            while (_isChecking) {
                if (aDev.isConnected()) {
                    unconnected_seq = 0;
                } else {
                    unconnected_seq++;

                    Log.d(TAG, "check_BT_state(" + seq + ")=" + unconnected_seq);
                    connectDev();
                }
                // Polls every 3000 ms while connected and every 1000 ms after a failed poll. On
                // the LE path connectDev blocks for the 30-second scan, so retries there are at
                // least that far apart.
                Thread.sleep(unconnected_seq == 0 ? 3000 : 1000);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "AutoConnect.run.InterruptedException");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            Log.d(TAG, "AutoConnect.auto_connect_thread_stop");
        }
    }

    /**
     * run calls this only when the link is down, but the link is checked again because it may have
     * come up meanwhile. In that case the listener is told connected once more.
     */
    void connectDev() {
        try {
            CommonDev aDev = CommonDev.getCommonDev();
            if (aDev.isConnected()) {
                // Connected already
                if (_connectionListener != null) {
                    _connectionListener.connected();
                }
                return;
            }
            if (_bt_address == null) {
                return;
            }
            // The adapter is fetched once and kept. If the adapter is disabled, this only logs,
            // and the next poll tries again.
            if (_bluetoothAdapter == null) {
                BluetoothManager bluetoothManager = (BluetoothManager) _act.getSystemService(Context.BLUETOOTH_SERVICE);
                _bluetoothAdapter = bluetoothManager.getAdapter();
            }
            if (!_bluetoothAdapter.isEnabled()) {
                Log.e(TAG, "BluetoothAdapter not enabled");
                return;
            }
            if (_is_spp) {
                // classic bluetooth
                connectSPP();
                return;
            } else {
                connectBLE();
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * LE scanning here requires the GPS provider to be on. Otherwise the exception is logged, no
     * scan starts, and each later poll repeats the check.
     */
    void connectBLE() {
        try {
            if (!BtUtils.is_gps_enabled(_act)) {
                throw new Exception("LOCATION_SERVICE not enable");
            }

            startBLEScan(_bt_address);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    /**
     * Runs on the calling thread and returns only after the 30-second scan window.
     */
    void startBLEScan(final String bt_addr) throws Exception {
        _scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                try {
                    // Drops results that arrive after a match or after stopBLEScan.
                    if (!_isScanning) {
                        return;
                    }
                    BluetoothDevice iBluetoothDevice = result.getDevice();
                    if (iBluetoothDevice == null) {
                        return;
                    }
                    Log.d(TAG, "onScanResult=" + iBluetoothDevice.getAddress() + ",getRssi=" + result.getRssi());
                    Log.d(TAG, "\tgetDeviceName()=" + iBluetoothDevice.getName());
                    String devAddr = result.getDevice().getAddress();
                    // A device matches when its address equals bt_addr exactly, or when the two
                    // values from Utils.convertAddrToLong differ by exactly 1 << 24 (0x1000000).
                    // The absolute value makes the direction of the difference irrelevant.
                    long diff = Utils.convertAddrToLong(devAddr) - Utils.convertAddrToLong(bt_addr);
                    diff = Math.abs(diff);
                    Log.d(TAG, "\tdelta=0x" + Long.toHexString(diff));
                    boolean is_target_device = iBluetoothDevice.getAddress().equals(bt_addr);
                    boolean is_peer_device = (diff == (1 << 24));
                    Log.d(TAG, "\tis_target_device=" + is_target_device);
                    Log.d(TAG, "\tis_peer_device=" + is_peer_device);
                    if (!is_target_device && !is_peer_device) {
                        return;
                    }
                    // Scanning is marked off before connecting, so results delivered during the
                    // attempt are ignored. If connecting throws, the flag is restored so a later
                    // result can retry within the same scan.
                    _isScanning = false;
                    try {
                        CommonDev aDev = CommonDev.getCommonDev();
                        aDev.connecting(_act, false, iBluetoothDevice);

                        stopBLEScan();
                        if (_connectionListener != null) {
                            _connectionListener.connected();
                        }
                    } catch (Exception e) {
                        Log.d(TAG, e.getMessage(), e);
                        _isScanning = true;
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        };

        _isScanning = true;
        long now = System.currentTimeMillis();
        BluetoothLeScanner bluetoothLeScanner = _bluetoothAdapter.getBluetoothLeScanner();

        bluetoothLeScanner.startScan(_scanCallback);
        Log.d(TAG, "startScan...");
        // Busy-waits until 30000 ms have passed since startScan, then stops the scan whether or
        // not a device matched. After a match, stopBLEScan has already run, so this later call
        // returns at the null-callback check.
        while (true) {
            long etime = System.currentTimeMillis() - now;
            if (etime < 30000) {
                continue;
            }
            break;
        }
        stopBLEScan();
    }

    void stopBLEScan() {
        try {
            // The flag is cleared first, so the callback stops acting even if stopping the scan
            // throws. A null callback means no scan is active.
            _isScanning = false;
            if (_scanCallback == null) {
                return;
            }
            BluetoothLeScanner bluetoothLeScanner = _bluetoothAdapter.getBluetoothLeScanner();
            bluetoothLeScanner.stopScan(_scanCallback);
            _scanCallback = null;
            Log.d(TAG, "stopScan...");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Searches only the bonded devices that BtUtils.getBoundDevice keeps (audio/video headphones
     * or wearable headsets), so a target of any other class is never connected. The first address
     * match is connected and the listener notified. With no match nothing happens until the next
     * poll.
     */
    void connectSPP() {
        try {
            List<DeviceInfo> listDevices = BtUtils.getBoundDevice(_act, _bluetoothAdapter);
            for (DeviceInfo deviceInfo : listDevices) {
                BluetoothDevice iBluetoothDevice = deviceInfo.getBluetoothDevice();
                if (iBluetoothDevice == null) {
                    continue;
                }
                if (!iBluetoothDevice.getAddress().equals(_bt_address)) {
                    continue;
                }
                CommonDev aDev = CommonDev.getCommonDev();
                aDev.connecting(_act, true, iBluetoothDevice);
                if (_connectionListener != null) {
                    _connectionListener.connected();
                }
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
