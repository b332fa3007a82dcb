/*
 * Keeps at most one Bluetooth serial link, shared through a static DevObjSPP, and runs one of two
 * background jobs on its own thread. In scanning mode, set by startScanning, run reports connected
 * bonded devices to the listener ten times at 2 s intervals and then ends. Otherwise run polls the
 * link and reconnects through findConnectedDevice while it is down. connectAWHADev links to a
 * chosen device instead, and it and findConnectedDevice both lock the singleton so only one
 * connect runs at a time. The listener must be set with setISPPConnect before starting, as it is
 * called without a null check.
 */
package com.jalbetix.connection.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class AutoConnectSPP implements Runnable {
    static String TAG = "AW_HA";
    /**
     * Created eagerly; the private constructor leaves getDefault as the only way to reach it.
     */
    private static AutoConnectSPP _AutoConnectSPP = new AutoConnectSPP();
    private static DevObjSPP _devObjSpp;
    public Context context;
    /**
     * Chooses run's mode; while true, startChecking starts a worker even when a link already
     * exists.
     */
    public boolean findingAwDevicesFlag = false;
    /**
     * Rebuilt by each collectConnectedDevice call, mapping address to the BluetoothDevice object.
     */
    public  JSONObject foundAwDevices;
    IConnectionListener _sppc;
    private AutoConnectSPP() {
    }
    public static AutoConnectSPP getDefault() {
        return _AutoConnectSPP;
    }
    private boolean _isChecking;

    /**
     * Clearing the flag ends the loop, interrupt cuts short a sleep, and join waits at most 1 s;
     * the thread field is nulled even if the worker has not finished.
     */
    public void stopChecking() {
        _isChecking = false;

        if (_thread != null) {
            try {
                _thread.interrupt();
                _thread.join(1000);
                Log.i(TAG, "_thread_stop");
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }

        }
        _thread = null;
        Log.i(TAG, "stopChecking");
    }

    public  void startScanning() {
        findingAwDevicesFlag = true;
        stopChecking();
        _isChecking = true;
        _thread = new Thread(this);
        _thread.start();
    }
    /**
     * Does nothing more when linked and not scanning; when unlinked it drops any stale link object
     * first. A new worker starts only if no check is running, which the finally block in run
     * allows again once a worker ends.
     */
    public void startChecking() {
        try {
            if (isConnected()) {
                Log.i(TAG, "SPP already connected");
                if(findingAwDevicesFlag ==false)
                    return;
            } else {
                if (_devObjSpp != null)
                    _devObjSpp.close();
                _devObjSpp = null;
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        if (_isChecking) return;
        _isChecking = true;
        _thread = new Thread(this);
        _thread.start();
        Log.i(TAG, "re_startChecking");
    }

    Thread _thread;
    /**
     * Throws instead of returning null, so callers need no null check.
     */
    static public DevObjSPP getDevObjSPP() throws Exception {
        if (_devObjSpp == null) throw new Exception("SPP disconnected");
        return _devObjSpp;
    }

    /**
     * A link object alone is not enough: its socket must be connected and its reader still
     * running.
     */
    public static boolean isConnected() {
        return (_devObjSpp != null && _devObjSpp.isScoket());
    }

    /**
     * Compares Bluetooth addresses of the linked device; _devObjSpp is read unchecked, so a link
     * must exist, as connectAWHADev checks first.
     */
    public static boolean isUUIDMatched(String addr) {
        return _devObjSpp.getDevice().getAddress().equals(addr);
    }


    public static void closeSPP() {
        try {
            if (_devObjSpp != null) {
                _devObjSpp.close();
                Log.i(TAG, "closeSPP");
            }
            _devObjSpp = null;

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    public void setISPPConnect(IConnectionListener spp) {
        _sppc = spp;

    }
    /**
     * While set and unlinked, the loop only sleeps 2 s per round and does not search.
     */
    public static boolean IS_PAUSE = false;
    static int seq = 0;
    @Override
    public void run() {
        int count = 0;
        seq++;
        int times;
        int bt_disconnected_count = 0;
        try {
            if(findingAwDevicesFlag)
            {
                // Scanning mode: up to 10 reports 2 s apart, about 20 s in all, unless
                // stopChecking clears the flag or the thread field.
                while(count<10)  // 10 times
                {
                    if(_isChecking !=true)
                        break;
                    count++;
                    JSONObject json = collectConnectedDevice();
                    _sppc.onCollectPossibleAWHAs(json);
                    if(_thread ==null)
                        return;
                    Thread.sleep(2000); // 2S
                }
                return;// one time only
            }
            while (_isChecking) {
                if (isConnected()) {
                    bt_disconnected_count = 0;
                } else {
                    if (IS_PAUSE)
                    {
                        Thread.sleep(2000);
                        Log.d(TAG, "check_BT_state(IS_PAUSE)=" + bt_disconnected_count);
                        continue;
                    }
                    ++bt_disconnected_count;
                    Log.d(TAG, "check_BT_state(" + seq + ")=" + bt_disconnected_count);
                    findConnectedDevice();
                }

                // Linked: recheck every 2000 ms; unlinked: retry every 500 ms, so after a drop a
                // search runs about twice a second.
                times = bt_disconnected_count==0 ? 1000 * 2 : 500;
                Thread.sleep(times);
            }
            Log.i(TAG, "exit check connection loop");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // The worker has ended, so startChecking may start a new one.
            if (_thread == Thread.currentThread()) _isChecking = false;
        }
    }

    /**
     * Links only to the first connected bonded device whose name has one of the listed prefixes;
     * if a connect fails, the next device is tried. It runs one at a time with connectAWHADev, and
     * keeps a link that connectAWHADev opened meanwhile.
     */
    private synchronized void findConnectedDevice()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (isConnected()) return;
            if (!adapter.isEnabled()) {
                Log.i(TAG, "adapter.isEnabled()=" + adapter.isEnabled());
                return;
            }
            if (adapter.getState() != BluetoothAdapter.STATE_ON) {
                Log.i(TAG, "adapter.getState()=" + adapter.getState());
                return;
            }
            for (BluetoothDevice dev : adapter.getBondedDevices()) {
                // BluetoothDevice.isConnected() is hidden, so it is called by reflection
                Method method = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
                final boolean conn = (Boolean) method.invoke(dev, (Object[]) null);
                if (!conn) continue;
                dev.getType();
                String name = dev.getName().toUpperCase();
                if(!(name.startsWith("AWT") || name.startsWith("POCO") || name.startsWith("BW")
                        || name.startsWith("PX") || name.startsWith("PRIMO")
                        || name.startsWith("REALTONE")|| name.startsWith("CLEARTONE")||name.startsWith("HUISHENG")
                || name.startsWith("KT-")))
                    continue;

                Log.i(TAG, "device_connected=" + dev.getName()+","+dev.getAddress());
                try {
                    // true selects the standard serial port UUID in DevObjSPP; the listener hears
                    // connected only after the socket opens.
                    _devObjSpp = new DevObjSPP(dev, _sppc,true);
                    _sppc.connected();
                    return;
                } catch (Exception e) {
                }
            }
            return;

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

    }
    /**
     * Keeps an existing link to the same address, otherwise closes it and links to dev; a failed
     * connect is only logged and the listener is not told.
     */
    public synchronized void connectAWHADev(BluetoothDevice dev)
    {
        try {
            if (isConnected())
            {
                if(isUUIDMatched(dev.getAddress() ))
                    return;
                if(_devObjSpp !=null){
                    _devObjSpp.close();
                }
                _devObjSpp = null;
            }
            _devObjSpp = new DevObjSPP(dev, _sppc,true);
            _sppc.connected();

        }catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
    }
    /**
     * Lists every connected bonded device, without the name filter, as an address-to-name JSON
     * object; returns null when Bluetooth is off, and if an error stops the loop, the devices
     * found so far.
     */
    public JSONObject collectConnectedDevice()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        foundAwDevices = new JSONObject();
        JSONObject jsonDevices = new JSONObject();
        try {
            if (!adapter.isEnabled()) {
                Log.i(TAG, "adapter.isEnabled()=" + adapter.isEnabled());
                return null;
            }
            if (adapter.getState() != BluetoothAdapter.STATE_ON) {
                Log.i(TAG, "adapter.getState()=" + adapter.getState());
                return null;
            }

            for (BluetoothDevice dev : adapter.getBondedDevices()) {
                Method method = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
                final boolean conn = (Boolean) method.invoke(dev, (Object[]) null);

                if (conn) {
                    jsonDevices.put(dev.getAddress(), dev.getName());
                    foundAwDevices.put(dev.getAddress(), dev);
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return jsonDevices;
    }


}
