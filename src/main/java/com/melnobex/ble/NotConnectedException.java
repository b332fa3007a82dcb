/*
 * BleException whose result is always NotConnected, so callers can catch this case by type.
 */
package com.melnobex.ble;

public class NotConnectedException extends BleException  {
    public NotConnectedException (String message)
    {
        super(message, BleResult.NotConnected);
    }
}
