package ca.soldator.androidble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import ca.soldator.util.COBS;
import ca.soldator.util.CRC32C;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves one BluetoothDevice; two instances are equal when their devices share an
 * address.
 */
public class BleCommunicationAdaptorImpl {
    private static final String TAG = BleCommunicationAdaptorImpl.class.getSimpleName();

    /**
     * Descriptor written with ENABLE_NOTIFICATION_VALUE in processNextNotify to turn on
     * notifications for each notifiable characteristic.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID COBLE_SERVICE_UUID = UUID.fromString("4f85a001-8262-11e5-84a0-0002a5d5c51b");
    private static final UUID VOLUME_UUID = UUID.fromString("4F85A002-8262-11E5-84A0-0002A5D5C51B");
    private static final UUID AUXATT_UUID = UUID.fromString("4F85A008-8262-11E5-84A0-0002A5D5C51B");
    private static final UUID MICATT_UUID = UUID.fromString("4F85A009-8262-11E5-84A0-0002A5D5C51B");
    private static final UUID MEMORY_UUID = UUID.fromString("4F85A003-8262-11E5-84A0-0002A5D5C51B");
    private static final UUID EVENT_UUID = UUID.fromString("4F85A004-8262-11E5-84A0-0002A5D5C51B");
    private static final UUID MEMORY_INFO_UUID = UUID.fromString("4F85A005-8262-11E5-84A0-0002A5D5C51B");
    private static final UUID SEND_UUID = UUID.fromString("4f85a007-8262-11e5-84a0-0002a5d5c51b");
    private static final UUID RECV_UUID = UUID.fromString("4f85a006-8262-11e5-84a0-0002a5d5c51b");
    /**
     * SEND2 and RECV2 are optional; when SEND2 is present SupportV2 is true, an MTU request
     * follows setup, and Send2/Receive2 use these two characteristics.
     */
    private static final UUID SEND2_UUID = UUID.fromString("4f85a00a-8262-11e5-84a0-0002a5d5c51b");
    private static final UUID RECV2_UUID = UUID.fromString("4f85a00b-8262-11e5-84a0-0002a5d5c51b");
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Static with one permit, so across all adaptors only one connect attempt holds it at a time;
     * it is given back on bonded connect, on bonding completion, or on the final disconnect.
     */
    private static Semaphore mConnectSemaphore = new Semaphore(1);
    /** Whether this adaptor holds the shared connect permit, so that it gives it back only once. */
    private boolean mHoldsConnectPermit;

    private Context mContext;
    private BluetoothDevice mDevice;
    private int mRssi;
    private byte[] mMd;
    /**
     * Handle returned by BleBridge for this object; it tags every delegate callback and is
     * released in Delete.
     */
    private long mGlobalRef;

    /**
     * Upper bound on automatic reconnects after a failed connect; with 3, up to four connect
     * attempts are made in total.
     */
    private final int RETRY_COUNT = 3;

    /**
     * Counts reconnects made in the current connect attempt; reset to 0 on success, bonding, or
     * when retries stop.
     */
    private int mConnectRetry;
    private BluetoothGatt mBluetoothGatt;
    private boolean mStatus8;

    /**
     * Starts at the BLE default ATT MTU of 23 and is replaced by the value reported in
     * onMtuChanged on success; Send2 uses it to size chunks.
     */
    private int mMtu = 23;
    /**
     * Set just before requestMtu so onMtuChanged knows the MTU reply finishes connection setup and
     * must report CONNECTED.
     */
    private boolean mMtuRequested = false;

    /**
     * Keyed by UUID.toString(), which is lowercase; Read and Write lowercase the caller's string
     * before lookup so either case matches.
     */
    private Map<String, BluetoothGattCharacteristic> mCharacteristics = new HashMap<String, BluetoothGattCharacteristic>();

    /**
     * Released by SendNext/SendNext2 only after the last queued fragment's write callback, which
     * unblocks Send or Send2.
     */
    private Semaphore mSendSemaphore = new Semaphore(0);
    /**
     * Holds at most one permit: processNextRead2 drains before releasing, so Receive2 sees only
     * whether a frame arrived, and takes the latest one.
     */
    private Semaphore mReceiveSemaphore = new Semaphore(0);
    /**
     * Released by onCharacteristicRead for reads issued by Read, that is when no setup read is
     * pending.
     */
    private Semaphore mReadCharSemaphore = new Semaphore(0);
    /**
     * Released by onCharacteristicWrite for writes to any characteristic other than SEND and
     * SEND2, which unblocks Write.
     */
    private Semaphore mWriteCharSemaphore = new Semaphore(0);
    /**
     * Status of the last read done through Read, set by the callback before the semaphore is
     * released so Read sees it after acquiring.
     */
    private int mReadCharStatus;

    /**
     * Fragments still to be written, filled by Send or Send2 and consumed from the head by
     * SendNext or SendNext2.
     */
    private Queue<byte[]> mTxData;
    /**
     * TX while fragments remain to be written; turns IDLE when the last one is taken, so the
     * following write callback releases mSendSemaphore.
     */
    private TxState mTxState = TxState.TX_STATE_IDLE;

    private BleCommunicationAdaptorState mState;
    private String mErrorDescription;
    private BleCommunicationAdaptorDelegate mDelegate;

    /**
     * Receives bond-state broadcasts, which arrive for every device, and frees the connect permit
     * once this device finishes bonding.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BuildConfig.DEBUG) Log.d(TAG, "onReceive for: " + device.getAddress() + " received by device: " + mDevice.getAddress() + " Action: " + action);
            // Broadcasts for other devices are dropped, since each adaptor registers its own
            // receiver.
            if (!device.getAddress().equals(mDevice.getAddress())) {
                if (BuildConfig.DEBUG) Log.d(TAG, "Ignoring intents for: " + device.getAddress() + " received by device: " + mDevice.getAddress());
                return;
            }
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Bond state changed
                int extra1 = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                int extra2 = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                // Only a BONDING to BONDED transition counts as success; bonding from another
                // start state does not release the permit.
                if (extra1 == BluetoothDevice.BOND_BONDING && extra2 == BluetoothDevice.BOND_BONDED) {
                    if (BuildConfig.DEBUG) Log.d(TAG, "Bonding complete for device:" + mDevice.getAddress());
                    mConnectRetry = 0;
                    releaseConnectPermit();
                } else if (extra2 == BluetoothDevice.BOND_NONE) {
                    if (BuildConfig.DEBUG) Log.e(TAG, "Bonding failed for device:" + mDevice.getAddress());
                }
            }
        }
    };

    /**
     * Drives the setup chain and the replies to blocking calls; the queues below exist only during
     * setup and are rebuilt on each service discovery.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Characteristics whose notifications still need enabling, drained one per descriptor
        // write.
        Queue<BluetoothGattCharacteristic> mNotifyCharacteristics;
        // Readable characteristics still to read during setup, drained one per read callback.
        Queue<BluetoothGattCharacteristic> mReadCharacteristics;
        // Non-null while a setup read is pending; null tells onCharacteristicRead that the reply
        // belongs to a Read call.
        BluetoothGattCharacteristic mCurrReadRequest;

        // Issues the next setup read, or once the read queue is empty clears the pending marker
        // and moves to enabling notifications; each call starts at most one GATT operation.
        private void processNextRead() {
            if (mReadCharacteristics.isEmpty()) {
                mCurrReadRequest = null;
                processNextNotify();
            } else {
                mCurrReadRequest = mReadCharacteristics.remove();
                mBluetoothGatt.readCharacteristic(mCurrReadRequest);
            }
        }

        // Enables notification for the next queued characteristic and returns; onDescriptorWrite
        // calls it again, so descriptor writes run strictly one after another. With the queue
        // empty, setup ends.
        private void processNextNotify() {
            if (mNotifyCharacteristics.isEmpty()) {
                if (mDelegate != null) {
                    // Completion work runs on a new thread so the delegate is called off the
                    // callback thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // With SEND2 present on Lollipop or later, CONNECTED is reported only
                            // from onMtuChanged after a 247-byte MTU request; otherwise it is
                            // reported here at once.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mCharacteristics.containsKey(SEND2_UUID.toString())) {
                                mMtuRequested = true;
                                if (BuildConfig.DEBUG) Log.d(TAG, "requestMtu(" + 247 + ")");
                                mBluetoothGatt.requestMtu(247);
                            } else {
                                if (BuildConfig.DEBUG) Log.d(TAG, "didUpdateState Connected ThreadID:" + Thread.currentThread().getId() + " Tid:" + android.os.Process.myTid());
                                if (BuildConfig.DEBUG) Log.d(TAG, "didUpdateState Connected:" + mDevice.getAddress() + " " + mGlobalRef);
                                mState = BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTED;
                                mConnectRetry = 0;
                                mErrorDescription = "";
                                mDelegate.didUpdateState(mGlobalRef, mState, mErrorDescription);
                            }
                        }
                    }).start();
                }
                return;
            }
            BluetoothGattCharacteristic ch = mNotifyCharacteristics.remove();
            // Local notification is turned on first, then the CCCD is written so the peripheral
            // starts sending notifications.
            mBluetoothGatt.setCharacteristicNotification(ch, true);
            BluetoothGattDescriptor descriptor = ch.getDescriptor(CCCD);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (BuildConfig.DEBUG) Log.d(TAG, "onConnectionStateChange:" + mDevice.getAddress() + " State: " + newState + " Status: " + status);
            boolean retry = false;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // An already bonded device needs no pairing step, so the permit goes back right
                // away; otherwise it is kept until the bond broadcast reports success or the final
                // disconnect.
                if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    releaseConnectPermit();
                }
                try {
                    if (BuildConfig.DEBUG) Log.d(TAG, "Sleeping before discoverServices for stability " + mDevice.getAddress());
                    // Waits two seconds after the link comes up before discovery; this blocks the
                    // callback thread for that time.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (BuildConfig.DEBUG) Log.d(TAG, "discoverServices: " + mDevice.getAddress());
                // If discovery cannot even start, the link is dropped, and the disconnect callback
                // then reports DISCONNECTED.
                if (!gatt.discoverServices()) {
                    if (BuildConfig.DEBUG) Log.e(TAG, "Unable to discover services for device:" + mDevice.getAddress());
                    Disconnect_(gatt);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only these two statuses during CONNECTING cause a retry; any other disconnect,
                // or one after CONNECTED, goes straight to the DISCONNECTED report.
                if (status == 34 && mState == BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTING) {
                    if (BuildConfig.DEBUG) Log.d(TAG, "Status 34 error. " + mDevice.getAddress());
                    retry = true;
                } else if (status == 133 && mState == BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTING) {
                    if (BuildConfig.DEBUG) Log.d(TAG, "Status 133 error. " + mDevice.getAddress());
                    retry = true;
                    // For an unbonded device the GATT object is closed and cleared, so the retry
                    // in ConnectGatt creates a new one instead of calling connect on the old one.
                    if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                        if (BuildConfig.DEBUG) Log.d(TAG, "Not bonded. " + mDevice.getAddress());
                        gatt.disconnect();
                        gatt.close();
                        mBluetoothGatt = null;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Example with RETRY_COUNT 3: failures at counts 0, 1 and 2 each reconnect; the
                // fourth failure finds the count at 3 and falls through to report DISCONNECTED.
                if (mConnectRetry < RETRY_COUNT && retry) {
                    if (BuildConfig.DEBUG) Log.d(TAG, "Retry Connect = " + mConnectRetry + " " + mDevice.getAddress());
                    mConnectRetry += 1;
                    ConnectGatt();
                } else {
                    if (mConnectRetry != 0) {
                        if (BuildConfig.DEBUG) Log.d(TAG, "Retry Connect Failed " + mDevice.getAddress());
                    }
                    mConnectRetry = 0;
                    if (mDelegate != null) {
                        new Thread(new Runnable() {
                            public void run() {
                                if (BuildConfig.DEBUG) Log.d(TAG, "didUpdateState Disconnected ThreadID:" + Thread.currentThread().getId() + " Tid:" + android.os.Process.myTid());
                                if (BuildConfig.DEBUG) Log.d(TAG, "didUpdateState Disconnected:" + mDevice.getAddress());
                                mState = BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTED;
                                mErrorDescription = "";
                                mDelegate.didUpdateState(mGlobalRef, mState, mErrorDescription);
                                // Frees the shared connect permit, if a connect still holds it, so
                                // another adaptor's Connect can go ahead.
                                releaseConnectPermit();
                            }
                        }).start();
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (BuildConfig.DEBUG) Log.d(TAG, "onServicesDiscovered ThreadID:" + Thread.currentThread().getId() + " Tid:" + android.os.Process.myTid());
            if (BuildConfig.DEBUG) Log.d(TAG, "onServicesDiscovered:" + mDevice.getAddress());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mNotifyCharacteristics = new LinkedList<BluetoothGattCharacteristic>();
                mReadCharacteristics = new LinkedList<BluetoothGattCharacteristic>();
                BluetoothGattService btCOBLEService = gatt.getService(COBLE_SERVICE_UUID);
                if (btCOBLEService == null) {
                    if (BuildConfig.DEBUG) Log.e(TAG, "Can't find service: COBLE_SERVICE_UUID " + mDevice.getAddress());
                    Disconnect_(gatt);
                } else {
                    mCharacteristics.put(VOLUME_UUID.toString(), btCOBLEService.getCharacteristic(VOLUME_UUID));
                    mCharacteristics.put(AUXATT_UUID.toString(), btCOBLEService.getCharacteristic(AUXATT_UUID));
                    mCharacteristics.put(MICATT_UUID.toString(), btCOBLEService.getCharacteristic(MICATT_UUID));
                    mCharacteristics.put(MEMORY_UUID.toString(), btCOBLEService.getCharacteristic(MEMORY_UUID));
                    mCharacteristics.put(EVENT_UUID.toString(), btCOBLEService.getCharacteristic(EVENT_UUID));
                    mCharacteristics.put(MEMORY_INFO_UUID.toString(), btCOBLEService.getCharacteristic(MEMORY_INFO_UUID));
                    mCharacteristics.put(SEND_UUID.toString(), btCOBLEService.getCharacteristic(SEND_UUID));
                    mCharacteristics.put(RECV_UUID.toString(), btCOBLEService.getCharacteristic(RECV_UUID));
                    // SEND2 and RECV2 enter the map only when present, so containsKey on SEND2
                    // works as the test for the second protocol.
                    if (btCOBLEService.getCharacteristic(SEND2_UUID) != null) {
                        mCharacteristics.put(SEND2_UUID.toString(), btCOBLEService.getCharacteristic(SEND2_UUID));
                    }
                    if (btCOBLEService.getCharacteristic(RECV2_UUID) != null) {
                        mCharacteristics.put(RECV2_UUID.toString(), btCOBLEService.getCharacteristic(RECV2_UUID));
                    }
                    if (btCOBLEService.getCharacteristic(SEND2_UUID) != null) {
                        // SEND2 writes go without response; the chain still moves on from the
                        // onCharacteristicWrite callback for each chunk.
                        btCOBLEService.getCharacteristic(SEND2_UUID).setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    }
                    for (BluetoothGattCharacteristic ch : btCOBLEService.getCharacteristics()) {
                        // RECV is left out of the setup reads; it is read only through Receive.
                        if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ && !ch.getUuid().toString().equals(RECV_UUID.toString())) {
                            mReadCharacteristics.add(ch);
                        }
                        if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                            mNotifyCharacteristics.add(ch);
                        }
                    }
                    // The battery service is required; without it the device is disconnected even
                    // though the custom service was found.
                    BluetoothGattService batteryService = gatt.getService(BATTERY_SERVICE_UUID);
                    if (batteryService == null) {
                        if (BuildConfig.DEBUG) Log.e(TAG, "Can't find service: BATTERY_SERVICE_UUID " + mDevice.getAddress());
                        Disconnect_(gatt);
                    } else if (batteryService.getCharacteristic(BATTERY_LEVEL_UUID) == null) {
                        if (BuildConfig.DEBUG) Log.e(TAG, "Can't find characteristics for: BATTERY_SERVICE_UUID " + mDevice.getAddress());
                        Disconnect_(gatt);
                    } else {
                        mCharacteristics.put(BATTERY_LEVEL_UUID.toString(), batteryService.getCharacteristic(BATTERY_LEVEL_UUID));
                        for (BluetoothGattCharacteristic ch : batteryService.getCharacteristics()) {
                            if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                                mNotifyCharacteristics.add(ch);
                            }
                        }
                        // Starts the setup chain: all reads first, then all notification enables.
                        processNextRead();
                    }
                }
            } else {
                if (BuildConfig.DEBUG) Log.w(TAG, "Unable to discover services for device: " + mDevice.getAddress() + " status: " + status);
                Disconnect_(gatt);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (BuildConfig.DEBUG) Log.d(TAG, "onDescriptorWrite ThreadID:" + Thread.currentThread().getId() + " Tid:" + android.os.Process.myTid());
            if (BuildConfig.DEBUG) Log.d(TAG, "onDescriptorWrite: " + mDevice.getAddress() + " " + descriptor.getCharacteristic().getUuid() + ":" + descriptor.getUuid() + " status:" + status);
            try {
                // Short pause after each descriptor write before starting the next one.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            processNextNotify();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // SEND and SEND2 writes continue their fragment chains; any other write is the reply a
            // blocked Write is waiting for.
            if (characteristic.getUuid().equals(SEND_UUID)) {
                SendNext();
            } else if (characteristic.getUuid().equals(SEND2_UUID)) {
                SendNext2();
            } else {
                mWriteCharSemaphore.release();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // RECV2 notifications feed the frame parser; all others go to the delegate with an
            // empty service string.
            if (characteristic.getUuid().equals(RECV2_UUID)) {
                processNextRead2(characteristic.getValue());
            } else {
                mDelegate.didUpdateValueFor(mGlobalRef, "", characteristic.getUuid().toString(), characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // No setup read pending means the reply belongs to Read; the status is stored before
            // the release so Read sees it.
            if (mCurrReadRequest == null) {
                mReadCharStatus = status;
                mReadCharSemaphore.release();
                return;
            }
            processNextRead();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, final int mtu, int status) {
            if (BuildConfig.DEBUG) Log.d(TAG, "onMtuChanged ThreadID:" + Thread.currentThread().getId() + " Tid:" + android.os.Process.myTid());
            if (BuildConfig.DEBUG) Log.d(TAG, "onMtuChanged: " + mtu + " status: " + status);
            // On failure mMtu keeps its old value, 23 unless an earlier request succeeded, so
            // Send2 uses 20-byte chunks.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mMtu = mtu;
            }
            if (mMtuRequested) {
                mMtuRequested = false;
                if (BuildConfig.DEBUG) Log.d(TAG, "didUpdateState Connected ThreadID:" + Thread.currentThread().getId() + " Tid:" + android.os.Process.myTid());
                if (BuildConfig.DEBUG) Log.d(TAG, "didUpdateState Connected:" + mDevice.getAddress() + " " + mGlobalRef);
                mState = BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTED;
                if (!mStatus8) {
                    mErrorDescription = "";
                    mDelegate.didUpdateState(mGlobalRef, mState, mErrorDescription);
                } else {
                    mStatus8 = false;
                }
                mConnectRetry = 0;
            }
        }
    };

    /**
     * Starts DISCONNECTED and registers the bond receiver; every instance must later be passed to
     * Delete so the receiver and the BleBridge handle are released.
     */
    public BleCommunicationAdaptorImpl(Context context, BluetoothDevice device, int rssi, byte[] md) {
        mContext = context;
        mDevice = device;
        mRssi = rssi;
        mMd = md;
        mState = BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTED;
        mErrorDescription = null;
        mGlobalRef = BleBridge.BleCommunicationAdaptor_NewGlobalRef(this);
        Log.d(TAG, "BleCommunicationAdaptorImpl: " + mGlobalRef + " " + mDevice.getAddress());
        mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    /**
     * Closes the GATT object if one exists, unregisters the receiver registered by the constructor
     * and releases the BleBridge handle; calling it twice would unregister twice.
     */
    public void Delete() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mContext.unregisterReceiver(mReceiver);
        BleBridge.BleCommunicationAdaptor_DeleteGlobalRef(mGlobalRef);
        Log.d(TAG, "Delete: " + mGlobalRef + " " + mDevice.getAddress());
    }

    /**
     * Equality is by device address, taken from Identity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BleCommunicationAdaptorImpl)) {
            return false;
        }
        BleCommunicationAdaptorImpl other = (BleCommunicationAdaptorImpl) o;
        return Identity().equals(other.Identity());
    }

    /**
     * Hashes the device object, while equals compares addresses.
     */
    @Override
    public int hashCode() {
        return mDevice.hashCode();
    }

    public long globalRef() { return mGlobalRef; }
    public String Identity() {
        return mDevice.getAddress();
    }
    public String Name() {
        return mDevice.getName();
    }
    public int Rssi() {
        return mRssi;
    }
    public byte[] ManufacturingData() {
        return mMd;
    }
    public void RegisterDelegate(BleCommunicationAdaptorDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Blocking read of one characteristic; it waits up to 25 seconds for onCharacteristicRead and
     * returns the characteristic's value after a successful status.
     */
    public BleResult Read(String service, String characteristic) {
        if (mState != BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTED) {
            return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Read - Not connected");
        }
        // A UUID not in the map, including an optional one the device lacks, gives CHAR_DISABLED
        // without any GATT traffic.
        if (!mCharacteristics.containsKey(characteristic.toLowerCase())) {
            return new BleResult(BleResult.BleResultEnum.BLE_RESULT_CHAR_DISABLED, "Unknown service: " + service + " characteristic: " + characteristic);
        }
        BluetoothGattCharacteristic ch = mCharacteristics.get(characteristic.toLowerCase());
        // The return value of readCharacteristic is not checked, so a read that fails to start
        // shows up as a timeout.
        mBluetoothGatt.readCharacteristic(ch);
        try {
            if (mReadCharSemaphore.tryAcquire(25, TimeUnit.SECONDS)) {
                if (mReadCharStatus != BluetoothGatt.GATT_SUCCESS) {
                    return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Read for service: " + service + " characteristic: " + characteristic + " - status " + mReadCharStatus);
                }
                return new BleResult(BleResult.BleResultEnum.BLE_RESULT_READ_DONE, ch.getValue());
            } else {
                return new BleResult(BleResult.BleResultEnum.BLE_RESULT_TIMED_OUT);
            }
        } catch (InterruptedException e) {
            return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Read for service: " + service + " characteristic: " + characteristic + " - interrupted");
        }
    }

    /**
     * Blocking write of one characteristic; it waits up to 25 seconds for onCharacteristicWrite,
     * and a timeout reports TIMED_OUT with no status.
     */
    public BleResult Write(String service, String characteristic, byte[] data) {
        if (mState != BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTED) {
            return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Write - Not connected");
        }
        if (!mCharacteristics.containsKey(characteristic.toLowerCase())) {
            return new BleResult(BleResult.BleResultEnum.BLE_RESULT_CHAR_DISABLED, "Unknown service: " + service + " characteristic: " + characteristic);
        }
        BluetoothGattCharacteristic ch = mCharacteristics.get(characteristic.toLowerCase());
        ch.setValue(data);
        mBluetoothGatt.writeCharacteristic(ch);
        try {
            if (mWriteCharSemaphore.tryAcquire(25, TimeUnit.SECONDS)) {
                return new BleResult(BleResult.BleResultEnum.BLE_RESULT_WRITE_DONE);
            } else {
                return new BleResult(BleResult.BleResultEnum.BLE_RESULT_TIMED_OUT);
            }
        } catch (InterruptedException e) {
            return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Write for service: " + service + " characteristic: " + characteristic + " - interrupted");
        }
    }

    /**
     * Reads RECV repeatedly until exactly maxlength bytes are collected; any non-READ_DONE result
     * is returned at once and the partial data is dropped.
     */
    public BleResult Receive(int maxlength) {
        BleResult result;
        int offset = 0;
        byte[] data = new byte[maxlength];
        while (offset < maxlength) {
            result = Read(COBLE_SERVICE_UUID.toString(), RECV_UUID.toString());
            switch (result.result) {
                case BLE_RESULT_READ_DONE:
                    int len = result.data.length;
                    // The last read is cut to fit: maxlength 30 with 20-byte reads copies 20
                    // bytes, then 10 of the next 20.
                    if (len > maxlength - offset) {
                        len = maxlength - offset;
                    }
                    System.arraycopy(result.data, 0, data, offset, len);
                    offset += len;
                    break;
                default:
                    if (BuildConfig.DEBUG) Log.e(TAG, "Recv error: " + result.result);
                    return result;
            }
        }
        if (BuildConfig.DEBUG) Log.d(TAG, "Recv: " + encodeHex(data));
        return new BleResult(BleResult.BleResultEnum.BLE_RESULT_READ_DONE, data);
    }

    /**
     * Renders bytes as lowercase two-digit hex joined by spaces; for example bytes 1 and -1 give
     * "01 ff", and null gives "<null>".
     */
    private static String encodeHex(final byte[] data) {
        if (data == null) {
            return "<null>";
        }
        StringBuilder sb = new StringBuilder();
        String separator = "%02x";
        for (byte i : data) {
            sb.append(String.format(separator, i));
            separator = " %02x";
        }
        return sb.toString();
    }

    /**
     * Called by Send for the first fragment and by onCharacteristicWrite after each one. With two
     * fragments: write 1, callback writes 2 and sets IDLE, next callback sees IDLE and releases
     * mSendSemaphore.
     */
    private void SendNext() {
        if (mTxState == TxState.TX_STATE_IDLE) {
            mSendSemaphore.release();
            return;
        }
        BluetoothGattCharacteristic ch = mCharacteristics.get(SEND_UUID.toString());
        ch.setValue(mTxData.remove());
        if (mTxData.isEmpty()) {
            mTxState = TxState.TX_STATE_IDLE;
        }
        if (!mBluetoothGatt.writeCharacteristic(ch)) {
            if (BuildConfig.DEBUG) Log.e(TAG, "writeCharacteristic: " + ch.getUuid() + " failed for " + mDevice.getAddress());
            Disconnect();
        }
    }

    /**
     * Packs the fragment length into bits 3 to 7 (masked to 5 bits), last into bit 1 and first
     * into bit 0. Length 10, first and last: 80 + 2 + 1 = 83.
     */
    private byte SendControlByte(int length, boolean first, boolean last) {
        byte ctrl = (byte)((length & 0x1f) << 3);
        ctrl += (!last ? 0 : 2);
        ctrl += (!first ? 0 : 1);
        return ctrl;
    }

    /**
     * Splits a command into fragments: the first holds the control byte, cmd and up to 18 data
     * bytes, later ones a control byte and up to 19. It waits up to 5 seconds for the last write
     * callback.
     */
    public BleResult Send(byte cmd, byte[] data) {
        if (BuildConfig.DEBUG) Log.d(TAG, "Send cmd: " + cmd + " data: " +  encodeHex(data));
        mTxData = new LinkedList<byte[]>();
        int index = 0;
        int outIndex = 0;
        // 18 data bytes fit the first fragment beside the control byte and cmd.
        int end = 18 < data.length ? 18 : data.length;
        int len = end - index + 2;
        byte[] outData = new byte[len];
        // The first control byte carries the full length only when everything fits in one
        // fragment, otherwise 0. For 30 bytes: first fragment is control 1, cmd, 18 bytes; second
        // is control 98 (12 << 3, plus 2) and 12 bytes.
        outData[outIndex++] = SendControlByte(data.length <= 18 ? data.length : 0, true, data.length == end);
        outData[outIndex++] = cmd;
        System.arraycopy(data, index, outData, outIndex, end - index);
        index = end;
        mTxData.add(outData);
        while (index < data.length) {
            outIndex = 0;
            // Later fragments take up to 19 data bytes, one more than the first, since no cmd byte
            // is needed.
            end = index + 19 < data.length ? index + 19 : data.length;
            len = end - index + 1;
            outData = new byte[len];
            outData[outIndex++] = SendControlByte(end - index, false, data.length == end);
            System.arraycopy(data, index, outData, outIndex, end - index);
            if (BuildConfig.DEBUG) Log.d(TAG, "Fragment Array: " + encodeHex(outData));
            if (BuildConfig.DEBUG) Log.d(TAG, "Index: " + index);
            if (BuildConfig.DEBUG) Log.d(TAG, "End: " + end);
            index = end;
            mTxData.add(outData);
        }
        // TX must be set before SendNext, or SendNext would see IDLE and release without writing
        // anything.
        mTxState = TxState.TX_STATE_TX;
        SendNext();
        try {
            if (mSendSemaphore.tryAcquire(5, TimeUnit.SECONDS)) {
                return new BleResult(BleResult.BleResultEnum.BLE_RESULT_WRITE_DONE);
            } else {
                return new BleResult(BleResult.BleResultEnum.BLE_RESULT_TIMED_OUT);
            }
        } catch (InterruptedException e) {
            return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Send - interrupted");
        }
    }

    /**
     * True only when discovery found SEND2.
     */
    public boolean SupportV2() {
        return mCharacteristics.containsKey(SEND2_UUID.toString());
    }

    /**
     * Parser state for RECV2 notifications: SYNC skips bytes until a zero delimiter, RX gathers
     * bytes until the next zero.
     */
    private enum RxState {
        RX_STATE_SYNC,
        RX_STATE_RX,
    };
    private RxState mRxState = RxState.RX_STATE_SYNC;
    /**
     * Buffer for the frame being gathered; a frame longer than its 1510 bytes is dropped and the
     * parser goes back to SYNC.
     */
    private byte[] mRxFrame = new byte[2 * 755];
    private int mRxIdx = 0;
    /**
     * Last complete frame, still COBS-encoded, handed to Receive2 when it acquires
     * mReceiveSemaphore.
     */
    private byte[] mRxData;

    /**
     * Largest payload Send2 accepts: 1020 when SEND2 exists, 1000000 otherwise.
     */
    public int Send2MTU() {
        if (!SupportV2()) return 1000000;
        return 1020;
    }

    /**
     * Parses notification bytes across calls, since a frame may span several notifications; parser
     * state lives in the fields above and Send2 resets it.
     */
    private void processNextRead2(byte[] value) {
        for (byte b : value) {
            switch (mRxState) {
                case RX_STATE_SYNC:
                    // Bytes before the first zero are dropped, so data after a reset is ignored
                    // until a delimiter passes.
                    if (b == (byte) 0) {
                        mRxState = RxState.RX_STATE_RX;
                    }
                    break;
                case RX_STATE_RX:
                    // A zero closes the frame; the state stays RX, so the same zero also opens the
                    // next frame.
                    if (b == (byte) 0) {
                        mRxData = Arrays.copyOf(mRxFrame, mRxIdx);
                        mRxFrame = new byte[2 * 755];
                        mRxIdx = 0;
                        // Back-to-back zeros give an empty frame, which is not signalled, so a
                        // closing zero followed by an opening zero adds no extra permit.
                        if (mRxData.length > 0) {
                            mReceiveSemaphore.drainPermits();
                            mReceiveSemaphore.release();
                        }
                        break;
                    } else if (mRxIdx < mRxFrame.length) {
                        mRxFrame[mRxIdx] = b;
                        ++mRxIdx;
                        break;
                    } else {
                        // Overflow drops the gathered bytes and waits for the next zero to resync.
                        mRxState = RxState.RX_STATE_SYNC;
                        mRxFrame = new byte[2 * 755];
                        mRxIdx = 0;
                    }
                    break;
            }
        }
    }
    /**
     * Waits up to 10 seconds for a frame from processNextRead2, COBS-decodes it, checks its CRC32C
     * and returns the payload without the 4 trailing CRC bytes.
     */
    public BleResult Receive2() {

        if (BuildConfig.DEBUG) Log.d(TAG, "Receive2 ThreadID:" + Thread.currentThread().getId() + " Tid:" + android.os.Process.myTid());
        if (mState != BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTED) {
            return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Receive2 - Not connected");
        }
        try {
            if (mReceiveSemaphore.tryAcquire(10, TimeUnit.SECONDS)) {
                byte[] in = COBS.decode(mRxData);
                // A frame that fails to decode, decodes empty or fails the CRC check gives an
                // error, and the permit is spent.
                if (in == null || in.length <=0 || !CRC32C.verify(in)) {
                    return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Receive2 - bad received frame");
                }
                in = Arrays.copyOf(in, in.length - 4);
                return new BleResult(BleResult.BleResultEnum.BLE_RESULT_READ_DONE, in);
            } else {
                if (BuildConfig.DEBUG) Log.d(TAG, "Receive2 ThreadID:" + Thread.currentThread().getId() + " Timed out");
                return new BleResult(BleResult.BleResultEnum.BLE_RESULT_TIMED_OUT);
            }
        } catch (InterruptedException e) {
            return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Receive2 - interrupted");
        }
    }

    /**
     * Same chain as SendNext, but writing SEND2; mTxData and mSendSemaphore are shared with Send,
     * so Send and Send2 must not overlap.
     */
    private void SendNext2() {
        if (mTxState == TxState.TX_STATE_IDLE) {
            mSendSemaphore.release();
            return;
        }
        BluetoothGattCharacteristic ch = mCharacteristics.get(SEND2_UUID.toString());
        ch.setValue(mTxData.remove());
        if (mTxData.isEmpty()) {
            mTxState = TxState.TX_STATE_IDLE;
        }
        if (!mBluetoothGatt.writeCharacteristic(ch)) {
            if (BuildConfig.DEBUG) Log.e(TAG, "writeCharacteristic: " + ch.getUuid() + " failed for " + mDevice.getAddress());
            Disconnect();
        }
    }

    /**
     * Sends one payload as a zero-delimited COBS frame with a CRC32C, split into chunks of mMtu
     * minus 3 bytes, and waits up to 25 seconds for the last write callback.
     */
    public BleResult Send2(byte[] data) {

        if (mState != BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTED) {
            return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Send - Not connected");
        }
        if (data.length > Send2MTU()) {
            return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Send2 - too long");
        }
        // The receive parser and semaphore are reset before sending, so Receive2 only returns a
        // frame whose bytes arrive after this point.
        mRxState = RxState.RX_STATE_SYNC;
        mRxFrame = new byte[2 * 755];
        mRxIdx = 0;
        mReceiveSemaphore.drainPermits();
        mTxData = new LinkedList<byte[]>();
        // Each write carries MTU minus the 3-byte ATT header; with the default 23 a chunk is 20
        // bytes, with 247 it is 244.
        int mtu = mMtu - 3;
        // CRC32C bytes are appended before encoding; COBS output holds no zero bytes, so zero can
        // mark frame edges.
        data = COBS.encode(CRC32C.concat(data, CRC32C.crc32c_bytes(data)));
        // Two extra bytes stay zero as the leading and trailing delimiters. A 45-byte encoding
        // gives 47 bytes, sent with MTU 23 as chunks of 20, 20 and 7.
        byte[] out = new byte[data.length + 2];
        Arrays.fill(out, (byte) 0);
        System.arraycopy(data, 0, out, 1, data.length);
        for (int start = 0; start < out.length; start += mtu) {
            int end = start + mtu;
            if (end > out.length) {
                end = out.length;
            }
            byte[] a = Arrays.copyOfRange(out, start, end);
            mTxData.add(a);
        }
        // TX must be set before SendNext2 for the same reason as in Send.
        mTxState = TxState.TX_STATE_TX;
        SendNext2();
        try {
            if (mSendSemaphore.tryAcquire(25, TimeUnit.SECONDS)) {
                return new BleResult(BleResult.BleResultEnum.BLE_RESULT_WRITE_DONE);
            } else {
                return new BleResult(BleResult.BleResultEnum.BLE_RESULT_TIMED_OUT);
            }
        } catch (InterruptedException e) {
            return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Send - interrupted");
        }
    }

    /**
     * Does nothing unless a delegate is registered; the work runs on a new thread because waiting
     * for the shared permit can block up to 15 seconds.
     */
    public void Connect() {
        if (mDelegate != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (BuildConfig.DEBUG) Log.d(TAG, "didUpdateState Connecting ThreadID:" + Thread.currentThread().getId() + " Tid:" + android.os.Process.myTid());
                    if (BuildConfig.DEBUG) Log.d(TAG, "didUpdateState Connecting:" + mDevice.getAddress());
                    mState = BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTING;
                    mErrorDescription = "";
                    mDelegate.didUpdateState(mGlobalRef, mState, mErrorDescription);
                    try {
                        // After 15 seconds the connect goes ahead even without the permit.
                        mHoldsConnectPermit = mConnectSemaphore.tryAcquire(15, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                    ConnectGatt();
                }
            }).start();
        }
    }

    /**
     * Creates the GATT client on first use, asking for the LE transport on Marshmallow and later,
     * or reconnects an existing one; retries come through here as well.
     */
    private void ConnectGatt() {
        if (mBluetoothGatt == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback);
            }
        } else {
            if (BuildConfig.DEBUG) Log.d(TAG, "Gatt exists. Calling connect. " + mDevice.getAddress());
            mBluetoothGatt.connect();
        }
        // Requests high connection priority on every attempt, right after the connect call.
        mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    /**
     * Reports DISCONNECTING from a new thread unless already DISCONNECTED, then after a short
     * pause asks the stack to disconnect; DISCONNECTED itself is reported later by
     * onConnectionStateChange.
     */
    private void Disconnect_(BluetoothGatt gatt) {
        if (mDelegate != null && mState != BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTED) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (BuildConfig.DEBUG) Log.d(TAG, "didUpdateState Disconnecting ThreadID:" + Thread.currentThread().getId() + " Tid:" + android.os.Process.myTid());
                    if (BuildConfig.DEBUG) Log.d(TAG, "didUpdateState Disconnecting:" + mDevice.getAddress());
                    mState = BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTING;
                    mErrorDescription = "";
                    mDelegate.didUpdateState(mGlobalRef, mState, mErrorDescription);
                }
            }).start();
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A null GATT is only logged, so no disconnect callback follows and the state stays
        // DISCONNECTING.
        if (gatt == null) {
            if (BuildConfig.DEBUG) Log.e(TAG, "Disconnect called without corresponding Connect for " + mDevice.getAddress());
        } else {
            gatt.disconnect();
        }
    }

    /**
     * Public entry point; it acts on the current GATT object, which may be null before any
     * connect.
     */
    public void Disconnect() {
        Disconnect_(mBluetoothGatt);
    }

    /**
     * Synchronized with the flag so the bond receiver and the GATT callback threads give back at
     * most one permit per acquire.
     */
    private synchronized void releaseConnectPermit() {
        if (mHoldsConnectPermit) {
            mHoldsConnectPermit = false;
            mConnectSemaphore.release();
        }
    }
    /**
     * Set from several threads, including the delegate notification threads, so a reading may lag
     * just after a change.
     */
    public BleCommunicationAdaptorState GetState() {
        return mState;
    }
    public String GetErrorDescription() { return mErrorDescription; }

    /**
     * Send-side state shared by the SEND and SEND2 chains.
     */
    private enum TxState {
        TX_STATE_IDLE,
        TX_STATE_TX,
    };
}
