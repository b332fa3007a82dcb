/*
 * Turns a BleResult into an exception. NotConnected, NotConnectable, Timeout and NotSupported get
 * dedicated subclasses, and every other result becomes a plain BleException that keeps the result.
 */
package com.melnobex.ble;

public class ExceptionHelper {
    static public BleException ResultToException(BleResult result, String message) {
        // Appends the result name, so "Write failed" with Timeout becomes "Write failed
        // (Timeout)".
        message = String.format("%s (%s)", message, result);
        switch (result) {
            case NotConnected:
                return new NotConnectedException(message);
            case NotConnectable:
                return new NotConnectableException(message);
            case Timeout:
                return new TimeoutException(message);
            case NotSupported:
                return new NotSupportedException(message);
            default:
                return new BleException(message, result);
        }
    }
}
