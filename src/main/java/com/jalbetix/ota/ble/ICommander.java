/*
 * Transport behind each device. It writes bytes tagged with a command name and device id, and
 * changes the BLE connection priority.
 */
package com.jalbetix.ota.ble;

public interface ICommander {
    public boolean write(byte[] value, String cmdname, int id) throws Exception;
    public void requestConnectionPriority_BALANCED();
    public void requestConnectionPriority_LOW_POWER();
    public void requestConnectionPriority_HIGH();
}
