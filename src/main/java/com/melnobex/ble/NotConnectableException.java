/*
 * BleException whose result is always NotConnectable, so callers can catch this case by type.
 */
package com.melnobex.ble;

public class NotConnectableException extends BleException  {
    public NotConnectableException (String message) { super(message, BleResult.NotConnectable);}
}
