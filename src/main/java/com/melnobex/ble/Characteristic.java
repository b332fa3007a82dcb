package com.melnobex.ble;

import java.util.UUID;

/**
 * Handle to one remote characteristic. Disposing it releases whatever its implementation holds.
 */
public interface Characteristic extends Disposable {
    /*
     * The characteristic UUID.
     */
    UUID getUuid();

    /*
     * The characteristic properties.
     * @see: CharacteristicProperties
     */
    int getProperty();

    /*
     * The characteristic permissions.
     * @see: CharacteristicPermissions
     */
    int getPermission();

    /*
     * The characteristic peripheral.
     */
    Peripheral getPeripheral();

    /*
     * The value associated with the characteristic.
     */
    byte[] getValue();

    /*
     * Reading the characteristic.
     * @exception Throws an exception if there is an error executing the operation.
     * @return The value associated with the characteristic, or null if there is no value.
     */
    byte[] readData() throws BleException;

    /*
     * Writing the characteristic.
     * @param The value to be written.
     * @exception Throws an exception if there is an error executing the operation.
     */
    void writeData(byte[] value) throws BleException;

    /*
     * Enabling/Disabling characteristic notification.Where the peripheral will send asynchronous updates when it's characteristic value changes even if the user does not actively read the characteristic.
     * @param Enable, true or false.
     * @exception Throws an exception if there is an error executing the operation.
     */
    void changeNotification(boolean enable) throws BleException;

    /*
     * Enabling/Disabling characteristic indication.Where the peripheral will send asynchronous updates when it's characteristic value changes even if the user does not actively read the characteristic.
     * @param Enable, true or false.
     * @exception Throws an exception if there is an error executing the operation.
     */
    void changeIndication(boolean enable) throws BleException;

    /*
     * Add a event listener for a characteristic.
     * @see CharacteristicListener
     */
    void addListener(CharacteristicListener listener);

    /*
     * Remove a event listener for a characteristic.
     * @see CharacteristicListener
     */
    void removeListener(CharacteristicListener listener);
}
