/*
 * Opens a BLE GATT link to one device inside the constructor and then acts as the byte channel
 * (ICommander) for a DeviceObjBLE. The constructor runs four blocking steps in a fixed order:
 * connect, discover services, enable notifications, then request a larger MTU. Each step starts an
 * asynchronous GATT call and then waits on its own WaitObject until the matching handler in
 * mGattCallback sets IS_OK and notifies, or until a timeout passes. Incoming notifications go to
 * the listener that getDeviceObj installs, and writes go to the TX characteristic found during
 * discovery. _bluetoothGatt is shared by caller threads and the callback, and null means
 * disconnected.
 */
package com.jalbetix.connection.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.jalbetix.connection.spp.IConnectionListener;
import com.jalbetix.ota.ble.DeviceObjBLE;
import com.jalbetix.ota.ble.ICmdResponseListener;
import com.jalbetix.ota.ble.ICommander;
import com.jalbetix.ota.util.Utils;

import java.util.List;
import java.util.UUID;

public class BLEConnection implements ICommander {
	
	private static final String TAG = "AW_BLE";
	/**
	 * Signalled by onConnectionStateChange. START_TIME is stamped before each connect attempt so
	 * the callback can tell a failed attempt from a later drop.
	 */
	private final WaitObject _waitConnState = new WaitObject();
	private final WaitObject _waitGattChar = new WaitObject();
	private final WaitObject _waitDescriptorWrite = new WaitObject();
	private final WaitObject _waitMTUSize = new WaitObject();
	private final BluetoothDevice _bd;
	/**
	 * Read into the DeviceObjBLE only when getDeviceObj first builds it, so later changes do not
	 * reach that object.
	 */
	public int RSSI = -100;
	private BluetoothGatt _bluetoothGatt;
	private final BluetoothGattCallback mGattCallback;
	private final WaitObject _waitWriteCH = new WaitObject();
	/**
	 * Filled by UUID matching in onServicesDiscovered. _writeto and _notifyback are required by
	 * step2, while the awcs pair is optional and may stay null.
	 */
	private BluetoothGattCharacteristic _writeto, _notifyback, _writeto_awcs, _notifyback_awcs;
	private final IConnectionListener _ISPPConnectListener;
	private DeviceObjBLE _devObj = null;
	private ICmdResponseListener _cmdResponseListener = null;

	private int _id = 0;
	/**
	 * Stays 20 unless onMtuChanged reports success. DeviceObjBLE takes whatever value this holds
	 * when getDeviceObj first runs.
	 */
	private int _MTU_Size = 20;

	/**
	 * Blocks the calling thread through all steps. If any step throws, the GATT is disconnected
	 * and closed before the exception propagates, so no half-open link is left behind.
	 */
	public BLEConnection(Context context, IConnectionListener ISPPConnectListener, BluetoothDevice bd, int id) throws Exception{

		// Handlers run on a thread other than the constructor's. Each one sets IS_OK before
		// notifying, and waiters test IS_OK under the same monitor, so a signal sent before the
		// wait is still seen.
		mGattCallback = new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
				Log.i(TAG, "[" + _id + "]onConnectionStateChange, from " + status + " to " + newState);

				if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					Log.i(TAG, "[" + _id + "]Disconnected from GATT server.");
					// A disconnect that arrives before the connect succeeded and within the
					// create-connection timeout of the last connectGatt attempt counts as a failed
					// connect: the waiting step1_connect is woken with IS_OK false. Any other
					// disconnect is reported to the listener instead.
					if (!_waitConnState.IS_OK && System.currentTimeMillis() - _waitConnState.START_TIME < _create_connection_timeout) {
						// 在连接的过程中，连接失败
						_bluetoothGatt.close();
						// Cleared so that isConnected reports false; the failed step1_connect
						// attempt then opens a new GATT.
						_bluetoothGatt = null;
						_waitConnState.IS_OK = false;
						synchronized (_waitConnState) {
							_waitConnState.notify();
						}
					} else {
						// 已经连接成功后的主动断连/非主动断连
						String address = "";
						// The address is read before the field is cleared. If the GATT was already
						// null, the listener gets an empty string.
						try {
							if (_bluetoothGatt != null) {
								address = _bluetoothGatt.getDevice().getAddress();
								_bluetoothGatt.disconnect();
								_bluetoothGatt.close();
							}
							_bluetoothGatt = null;
							if (_ISPPConnectListener != null) {
								_ISPPConnectListener.disConnected(address);
							}
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
						}

					}
				} else if (newState == BluetoothProfile.STATE_CONNECTED) {
					Log.i(TAG, "[" + _id + "]Connected to GATT server.");
					_waitConnState.IS_OK = true;
					synchronized (_waitConnState) {
						_waitConnState.notify();
					}
				}
			}

			@Override
			public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
				//GATT_SUCCESS
				if (status == 0) {
					_MTU_Size = mtu;
				}
				Log.i(TAG, "[" + _id + "]" + " onMtuChanged, mtu=" + mtu + ",_MTU_Size=" + _MTU_Size
						+ ",status=" + status + ","+ ((status == 0) ? "OK" : "FAIL"));
				// The waiter is released on failure too, and _MTU_Size then keeps its previous
				// value.
				_waitMTUSize.IS_OK = true;
				synchronized (_waitMTUSize) {
					_waitMTUSize.notify();
				}
			}

			@Override
			public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					Log.w(TAG, "[" + _id + "]"+"ACTION_GATT_SERVICES_DISCOVERED");

					List<BluetoothGattService> services = gatt.getServices();
					for (BluetoothGattService gattService : services) {
						List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
						Log.d(TAG, "[" + _id + "]" +"Service_UUID=" + gattService.getUuid().toString());

						// The whole UUID string is given as the prefix, so this is effectively an
						// exact match. If several services carry the same UUID, the last one seen
						// wins.
						for (BluetoothGattCharacteristic gattCharacteristic : characteristics) {
							String strUUID = gattCharacteristic.getUuid().toString();
							Log.d(TAG, "[" + _id + "]" + "UUID=" + strUUID.toString());
							if (strUUID.startsWith(BLEConst.UUID_AW_TX_OLD) || strUUID.startsWith(BLEConst.UUID_AW_TX)) {
								_writeto = gattCharacteristic;
							} else if (strUUID.startsWith(BLEConst.UUID_AW_RX_OLD) || strUUID.startsWith(BLEConst.UUID_AW_RX)) {
								_notifyback = gattCharacteristic;
							} else if (strUUID.startsWith(BLEConst.UUID_AWCS_TX)) {
								_writeto_awcs = gattCharacteristic;
							} else if (strUUID.startsWith(BLEConst.UUID_AWCS_RX)) {
								_notifyback_awcs = gattCharacteristic;
							}
						}
					}
					Log.i(TAG, "[" + _id + "]" + "writeto=" + _writeto);
					Log.i(TAG, "[" + _id + "]" + "notifyback=" + _notifyback);
					Log.i(TAG, "[" + _id + "]" + "writeto_awcs=" + _writeto_awcs);
					Log.i(TAG, "[" + _id + "]" + "notifyback_awcs=" + _notifyback_awcs);

					// writeImp still waits for onCharacteristicWrite after each write, bounded at
					// 2 s.
					if (_writeto != null) {
						_writeto.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					}
					if (_writeto_awcs != null) {
						_writeto_awcs.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					}
					// Signalled even when the required characteristics are missing; step2 checks
					// them itself.
					_waitGattChar.IS_OK = true;
					synchronized (_waitGattChar) {
						_waitGattChar.notify();
					}

				} else {
					// A failed discovery sends no notify, so step2 waits its full 2 s before the
					// next round.
					Log.w(TAG, "[" + _id + "]" + " onServicesDiscovered received: " + status);
				}
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					Log.i(TAG, "[" + _id + "]" + "onCharacteristicRead");
				}
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				Log.i(TAG, "[" + _id + "]" + "onDescriptorWrite=" + descriptor.getUuid().toString()+",status=" + status);
				_waitDescriptorWrite.IS_OK = true;
				synchronized (_waitDescriptorWrite) {
					_waitDescriptorWrite.notify();
				}
			}

			@Override
			public void onCharacteristicChanged(final BluetoothGatt gatt,
												final BluetoothGattCharacteristic characteristic) {
				final byte[] data = characteristic.getValue();
				// Until getDeviceObj has been called, incoming data is only logged and is not
				// delivered anywhere.
				if(_cmdResponseListener != null) {
					_cmdResponseListener.onBleDataReceived(data);
				}else{
					Log.i(TAG, "[" + _id + "]" + "onCharacteristicChanged="+Utils.toHexString(data, -1));
				}
			}

    		@Override
			public void onPhyUpdate (BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
				Log.i (TAG, "[" + _id + "]"+"[onPhyUpdate]txPhy=" + txPhy + ", rxPhy=" + rxPhy + ", status=" + status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,int status) {
				// Failed writes send no notify, so writeImp waits its full 2 s.
				if (status == BluetoothGatt.GATT_SUCCESS) {
						_waitWriteCH.IS_OK = true;
						synchronized (_waitWriteCH) {
							_waitWriteCH.notify();
						}
				}
			}

		};

		try {
			_id = id;
			_bd = bd;
			_ISPPConnectListener = ISPPConnectListener;

			Log.i(TAG, "[" + _id + "]1. connectGatt");
            step1_connect(context, bd, id);
            step2_get_services(context, bd, id);
            step3_setCharacteristicNotification(bd, id);

			// This enables notifications on the phone side only; unlike step3, no descriptor write
			// is made for this characteristic.
			if (_notifyback_awcs != null) {
				_bluetoothGatt.setCharacteristicNotification(_notifyback_awcs, true);
			}

			Log.i(TAG, "Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);

			// Below Android O no MTU request is made, and the size stays at 20.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				step4_change_MTU_size();
			}

		}catch (Exception ee) {
			// The original step exception is rethrown after cleanup.
			try{
				if(_bluetoothGatt != null) {
					_bluetoothGatt.disconnect();
					Log.i(TAG, "[" + _id + "]" + "_bluetoothGatt.disconnect");
					_bluetoothGatt.close();
					Log.i(TAG, "[" + _id + "]" + "_bluetoothGatt.close");
					_bluetoothGatt = null;
				}
			}catch (Exception closeExcp){
				throw closeExcp;
			}
			throw ee;
		}

	}

    /**
     * Checks only the field, which is cleared by disconnect() or by the disconnect callback.
     */
    public boolean isConnected(){
        return _bluetoothGatt != null;
    }

    public boolean isStereoOnly()throws Exception{
        return this.getDeviceObj().get_IS_Stereo();
    }

	/**
	 * Fire-and-forget: it does not wait for the write callback, and it does nothing if the awcs TX
	 * characteristic was not found.
	 */
	public void open2ndadv(){
		if (_writeto_awcs != null) {
			Log.i(TAG, "open_secondary_adv...");
			byte[] bCmd = { (byte) 0x80, (byte)0xC1, (byte)0x00 };
			_writeto_awcs.setValue(bCmd);
			boolean isOK = _bluetoothGatt.writeCharacteristic(_writeto_awcs);
			Log.i(TAG, "[" + _id + "][AWCS_TX]" + (isOK ? "" : "[fail]") + Utils.toHexString(bCmd, -1) + "[open_secondary_adv]");
		}
	}

	/**
	 * If requestMtu is refused, this returns at once. Otherwise it waits up to 1 s; on timeout it
	 * continues without error, keeping the current size.
	 */
	private void step4_change_MTU_size() throws Exception{
		Log.i(TAG, "[" + _id + "]" + "4. change MTU_size");
		_waitMTUSize.IS_OK = false;
		final int mtu = BLEConst.MTU_Size;
		boolean isOK = _bluetoothGatt.requestMtu(mtu);
		if (isOK) {
			Log.i(TAG, "[" + _id + "]" +"requestMtu_ok=" + mtu);
		} else {
			Log.i(TAG, "[" + _id + "]" +"requestMtu_fail=" + mtu);
			return;
		}

		synchronized (_waitMTUSize) {
			if (!_waitMTUSize.IS_OK) {
				_waitMTUSize.wait(1000);// max 1s
			}
		}
	}

	/**
	 * _notifyback is non-null here because step2 only returns once it has been found. The 3 s wait
	 * does not throw on timeout, and the write status is not checked.
	 */
	private void step3_setCharacteristicNotification(BluetoothDevice bd, int id) throws Exception{
		Log.i(TAG, "[" + _id + "]" + "3. setCharacteristicNotification");
		_bluetoothGatt.setCharacteristicNotification(_notifyback, true);
		final BluetoothGattDescriptor descriptor = _notifyback
				.getDescriptor(UUID.fromString(BLEConst.CLIENT_CHARACTERISTIC_CONFIG));
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		_waitDescriptorWrite.IS_OK = false;
		boolean isOK = _bluetoothGatt.writeDescriptor(descriptor);
		Log.i(TAG, "[" + _id + "]" + "3. setCharacteristicNotification="+isOK);
		// One immediate retry; the connection is abandoned only if both calls are refused.
		if(!isOK) {
			isOK = _bluetoothGatt.writeDescriptor(descriptor);
			Log.i(TAG, "[" + _id + "]" + "3. setCharacteristicNotification_retry="+isOK);
		}
		if (!isOK) {
			throw new Exception("setCharacteristicNotification fail (device" + id + ")\r\n"
					+ bd.getAddress());
		}
		synchronized (_waitDescriptorWrite) {
			if (!_waitDescriptorWrite.IS_OK) {
				_waitDescriptorWrite.wait(3000);
			}
		}
	}

	/**
	 * Runs up to 5 rounds. Each round after the first closes the GATT and reconnects through
	 * step1_connect, which may itself retry. If discoverServices is refused, the round sleeps 800
	 * ms and the next round reconnects. It throws if TX or RX is still missing after all rounds.
	 */
	private void step2_get_services(Context context, BluetoothDevice bd, int id) throws Exception{
		Log.i(TAG, "[" + _id + "]" + "2. discoverServices");
		boolean isOK = false;
		int retry_get_services = 5;
		for (int i = 0; i < retry_get_services; i++) {
			if (i > 0) {
				Log.d(TAG, "retry_get_services_" + i + "#################################################################");
				if (_bluetoothGatt != null) {
					_bluetoothGatt.disconnect();
				}
				if (_bluetoothGatt != null) {
					_bluetoothGatt.close();
				}
				Log.d(TAG, "retry_get_services_disconnect#################################################################");
				System.err.println("retry_get_services_disconnect#################################################################");

				step1_connect(context, bd, id);
			}

			// Reset before the call so that a signal left over from an earlier round is not taken
			// as this round's result.
			_waitGattChar.IS_OK = false;
			isOK = _bluetoothGatt.discoverServices();
			Log.i(TAG, "_bluetoothGatt.discoverServices()=" + isOK);
			if (!isOK) {
				Thread.sleep(800);
				continue;
			}

			synchronized (_waitGattChar) {
				if (!_waitGattChar.IS_OK) {
					_waitGattChar.wait(2000);// max 2s
				}
			}
			if(_writeto != null && _notifyback != null){
				return;
			}
		}
		throw new Exception("get BluetoothGattCharacteristic fail (device" + id + ")\r\n"
				+ bd.getAddress());
	}

	/**
	 * Disconnects within 5s of a connectGatt call, before it connected, are treated as connect
	 * failures by the callback.
	 */
	private final int _create_connection_timeout = 5 * 1000;

	/**
	 * Each attempt opens a new GATT with autoConnect false. Only quick failures are retried: a
	 * disconnect 2 s after the attempt leads to a 1 s sleep and another try. An 8 s wait timeout
	 * is past the 5 s window, so it throws at once.
	 */
	private void step1_connect(Context context, BluetoothDevice bd, int id) throws Exception {
		int retry_conn = 5;
        boolean isOK = false;

		for (int i = 0; i < retry_conn; i++) {
			if (i > 0) {
				Log.d(TAG, "retry_conn_" + i + "#################################################################");
				Thread.sleep(1000);
			}
			// Reset before connectGatt so that only this attempt's callback can set it.
			_waitConnState.IS_OK = false;
			_waitConnState.START_TIME = System.currentTimeMillis();
			_bluetoothGatt = bd.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
			synchronized (_waitConnState) {
				if (!_waitConnState.IS_OK) {
					_waitConnState.wait(8 * 1000);// max 8s
				}
			}

			isOK = _waitConnState.IS_OK;
			if (isOK) {
				break;
			} else if (System.currentTimeMillis() - _waitConnState.START_TIME > _create_connection_timeout) {
				throw new Exception("connectGatt fail (device" + id + ")\r\n" + bd.getAddress());
			}
		}
		// Reached only when all five attempts failed within the window.
		if (!isOK) {
			throw new Exception("connectGatt fail (device" + id + ")\r\n" + bd.getAddress());
		}
	}

    @Override
	public void requestConnectionPriority_BALANCED() {
		try {
			Log.i(TAG, "[" + _id + "]" +"requestConnectionPriority_BALANCED");
			_bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

    @Override
	public void requestConnectionPriority_HIGH() {
		try {
			Log.i(TAG, "[" + _id + "]" +"requestConnectionPriority_HIGH");
			_bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

    @Override
	public void requestConnectionPriority_LOW_POWER() {
		try {
			Log.i(TAG, "[" + _id + "]" +"requestConnectionPriority_LOW_POWER");
			_bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public BluetoothDevice getBluetoothDevice() {
		return _bd;
	}

	/**
	 * Created lazily once. It takes a snapshot of MTU, name, address and RSSI at that moment, and
	 * registers itself as the receiver of notification data.
	 */
	public DeviceObjBLE getDeviceObj() {
		if (_devObj == null) {
			_devObj = new DeviceObjBLE(this, _id);
			_devObj._MTU_Size = _MTU_Size;
			_devObj.Name = _bd.getName();
			_devObj.Address = _bd.getAddress();
			_devObj.RSSI = RSSI;

			_cmdResponseListener = _devObj;
			Log.i(TAG, "[" + _id + "]" + "_devObj._MTU_Size="+_devObj._MTU_Size);
		}
		return _devObj;
	}

	/**
	 * Asks the system BluetoothManager rather than this object's own field. Returns "unknown" if
	 * the query throws.
	 */
	public String getConnectionState(Context context) {
		String strRet = "unknown";
		try {
			BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			int tp = BluetoothProfile.GATT;
			int status = bm.getConnectionState(_bd, tp);
			if (status == BluetoothProfile.STATE_CONNECTED) {
				strRet = "CONNECTED";
			} else if (status == BluetoothProfile.STATE_CONNECTING) {
				strRet = "CONNECTING";
			} else if (status == BluetoothProfile.STATE_DISCONNECTED) {
				strRet = "DISCONNECTED";
			} else if (status == BluetoothProfile.STATE_DISCONNECTING) {
				strRet = "DISCONNECTING";
			} else {
				strRet = "unknown";
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return strRet;

	}

	/**
	 * Disables RX notifications before closing. Afterwards write throws "disconnected" and
	 * isConnected returns false.
	 */
	public void disconnect() {
		try {
			Log.i(TAG, "[" + _id + "]" + "_bluetoothGatt_disconnect1");
			if (_notifyback != null && _bluetoothGatt != null) {
				_bluetoothGatt.setCharacteristicNotification(_notifyback, false);
				_notifyback = null;
			}

			if (_bluetoothGatt != null) {
				_bluetoothGatt.disconnect();
				_bluetoothGatt.close();
				_bluetoothGatt = null;
				Log.i(TAG, "[" + _id + "]" + "_bluetoothGatt_disconnect2");
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	@Override
	public boolean write(byte[] data, final String tag, int id) throws Exception{
		if (_bluetoothGatt == null) {
			throw new Exception("disconnected");
		}
		if (_writeto == null) {
			throw new Exception("no Characteristics to write");
		}
		boolean isOK = writeImp(data, tag, id);
		if(isOK){
			return true;
		}
		
		Thread.sleep(5);
		isOK = writeImp(data, tag, id);
		if (isOK) {
			return true;
		}

		Thread.sleep(10);
		isOK = writeImp(data, tag, id);
		if(!isOK){
			throw new Exception("[writeCharacteristic fail try again]" + tag);
		}
		return true;
	}
	
	private boolean writeImp(byte[] data, String tag, int id) throws Exception {
		// Reset before issuing the write so that an earlier write's signal does not end this wait.
		_waitWriteCH.IS_OK = false;
		_writeto.setValue(data);
		// Read once: a disconnect callback may clear the field meanwhile.
		BluetoothGatt gatt = _bluetoothGatt;
		if (gatt == null) {
			throw new Exception("disconnected");
		}
		boolean isOK = gatt.writeCharacteristic(_writeto);
		Log.i(TAG, "[" + id + "][TX]" + (isOK ? "" : "[fail]")+ Utils.toHexString(data, -1) + "[" + tag + "]");
		synchronized (_waitWriteCH) {
			if (!_waitWriteCH.IS_OK) {
				_waitWriteCH.wait(2000);
			}
		}

		return isOK;
	}
	
	/**
	 * Shared flag and timestamp used with wait/notify; waiters read IS_OK under the object's
	 * monitor, so a signal that comes before the wait is not lost.
	 */
	public static class WaitObject {
		/**
		 * Only step1_connect updates this; before that it holds the object's creation time.
		 */
		public long START_TIME = System.currentTimeMillis();
		public boolean IS_OK = false;
	}
}
