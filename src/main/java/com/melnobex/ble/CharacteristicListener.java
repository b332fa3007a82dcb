/*
 * Base class whose handlers are empty, so a subclass overrides only the event it needs.
 */
package com.melnobex.ble;

public abstract class CharacteristicListener {
    public void onNotificationReceived(Characteristic characteristic, byte[] value) {
    }

    public void onIndicationReceived(Characteristic characteristic, byte[] value) {
    }
}
