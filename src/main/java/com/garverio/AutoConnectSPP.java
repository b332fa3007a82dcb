/*
 * Keeps one shared SPP link alive. A single instance runs a background loop that, while no live
 * DevObjSPP is stored, scans the adapter's bonded devices for one reported as connected and opens
 * a DevObjSPP to it. The result sits in a static field that getDevObjSPP, isConnected and closeSPP
 * all read, so every caller sees the same link. The loop waits 2000 ms between passes while
 * connected and 500 ms otherwise. stopChecking ends the loop and startChecking restarts it.
 */
package com.garverio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Set;

public class AutoConnectSPP implements Runnable {
	static String TAG="AW_HA";
	/**
	 * Created when the class is first used, and its constructor starts the polling thread at once.
	 */
	private static AutoConnectSPP _AutoConnectSPP=new AutoConnectSPP();
	public static AutoConnectSPP getDefault(){
		return _AutoConnectSPP;
	}
	private AutoConnectSPP(){
		// _thread and _isChecking are already set here because field initializers run before the
		// constructor body.
		_thread.start();
		Log.i(TAG, "startChecking");
	}
	public void stopChecking(){
		_isChecking=false;
		if(_thread!=null){
			try{
				// The interrupt wakes the loop from Thread.sleep, and the resulting
				// InterruptedException lands in run's catch and ends the thread; join then waits
				// at most 3 s.
				_thread.interrupt();
				_thread.join(3000);
				Log.i(TAG, "_thread_stop");
			}catch(Exception ex){
				Log.e(TAG, ex.getMessage(),ex);
			}

		}
		_thread=null;
		Log.i(TAG, "stopChecking");
	}
	public void startChecking(){
		try{
			if(isConnected()){
				Log.i(TAG, "SPP already connected");
				return;
			}else if(_devObjSpp!=null){
				_devObjSpp.close();
			}
			_devObjSpp=null;
		}catch(Exception ex){
			Log.e(TAG,ex.getMessage(),ex);
		}
		// If the loop is still running it will reconnect on its own, so no second thread is
		// started.
		if(_isChecking)
			return;

		_isChecking=true;
		_thread=new Thread(this);
		_thread.start();
		Log.i(TAG, "re_startChecking");
	}
	Thread _thread=new Thread(this);

	private volatile boolean _isChecking=true;
	private static volatile DevObjSPP _devObjSpp;
	public static DevObjSPP getDevObjSPP()throws Exception{
		if(_devObjSpp==null)
			throw new Exception("SPP disconnected");
		return _devObjSpp;
	}
	public static boolean isConnected(){
		return _devObjSpp!=null&&_devObjSpp.isScoket();
	}
	public static void closeSPP(){
		try{
			if(_devObjSpp!=null){
				_devObjSpp.close();
				Log.i(TAG, "closeSPP");
			}
			_devObjSpp=null;
		}catch(Exception ex){
			Log.e(TAG,ex.getMessage(),ex);
		}
	}
	private BluetoothAdapter _adapter;
	static int seq=0;
	public void setISPPConnect(ISPPConnect i){
		_sppc=i;
	}
	ISPPConnect _sppc;
	@Override
	public void run() {
		long iSleep;
		int _index_disconnected=0;
		seq++;
		try{
			while(this._isChecking){
				if(isConnected()){
					_index_disconnected=0;
				}
				else{
					_index_disconnected++;
							Log.d(TAG, "check_BT_state(" + seq + ")=" + _index_disconnected);
							findConnectedDevice();
				}
				// Example: after one failed pass _index_disconnected is 1 and the wait is 500 ms;
				// once connected the counter resets to 0 and the wait is 2000 ms.
				iSleep=_index_disconnected==0?2000:500;
				Thread.sleep(iSleep);
			}

			Log.i(TAG, "exit check connection loop");
		}catch(Exception ex){
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	private void findConnectedDevice(){
		BluetoothDevice device_connected=null;
		BluetoothAdapter adapter= BluetoothAdapter.getDefaultAdapter();
		try {
			if(!adapter.isEnabled()){
				Log.i(TAG, "adapter.isEnabled()=" + adapter.isEnabled());
				return;
			}

			if(adapter.getState()!=BluetoothAdapter.STATE_ON){
				Log.i(TAG, "adapter.getState()=" + adapter.getState());
				return;
			}
			Set<BluetoothDevice> pairedDevices =adapter.getBondedDevices();

			// BluetoothDevice.isConnected() is hidden, so it is called by reflection
			Method isConnectedMethod;
			for(BluetoothDevice device:pairedDevices) {
				isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
				boolean isConnected = (boolean) isConnectedMethod.invoke(device, (Object[]) null);
				if (!isConnected)
					continue;
				int type=device.getType();
				String nm=String.valueOf(device.getName()).toLowerCase();
				device_connected=device;
				Log.i(TAG, "device_connected=" + device.getName() + "," + device.getAddress());
				try {
					// The first connected device that accepts the SPP socket becomes the shared
					// link; a failed connect is ignored and the next device is tried.
					_devObjSpp = new DevObjSPP(adapter,device_connected, _sppc);
					break;
				}catch (Exception ex){
				}
			}
		}catch (Exception ex){
			Log.e(TAG,ex.getMessage(),ex);
		}
	}
}
