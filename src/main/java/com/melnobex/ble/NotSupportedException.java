/*
 * BleException whose result is always NotSupported, so callers can catch this case by type.
 */
package com.melnobex.ble;

public class NotSupportedException extends BleException  {
    public NotSupportedException(String message)
    {
        super(message, BleResult.NotSupported);
    }
}
