package com.melnobex.ble;

import java.util.List;

/**
 * Scanning and the peripheral list for one Bluetooth adapter, with TPeripheral built by the
 * caller's factory.
 */
public interface PeripheralManager<TPeripheral> {	
	/**
	 * Registers a PeripheralManagerListener for event notification.
	 */
	void addListener(PeripheralManagerListener listener);

	/**
	 * Unregisters a PeripheralManagerListener previously registered with addListener().
	 */
	void removeListener(PeripheralManagerListener listener);

	/**
	 * The scanned peripherals.
	 */
	List<TPeripheral> peripherals();

	/**
	 * Clear the peripherals.
	 */
	void clearPeripherals();

	/**
	 * Starts scanning BLE devices.
	 */
	void startScan();

	/**
	 * Stops the scan.
	 */
	void stopScan();

	/**
	 * Checks whether a peripheral can be removed.
	 */
	boolean canRemove(TPeripheral peripheral);

	/**
	 * Retrieves the status of the Bluetooth adapter.
	 */
	boolean isBluetoothEnabled();

	/**
	 * Retrieves the status of the Bluetooth adapter.
	 */
	boolean isBluetoothDisabled();

	/**
	 * Whether to start scanning.
	 */
	boolean isScanStarted();
}
