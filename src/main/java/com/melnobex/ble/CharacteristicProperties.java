/*
 * Property bit flags, one bit each from 0x01 to 0x200. For example, Read|Notify is 0x12, and
 * (props & Notify) != 0 tests for notify support.
 */
package com.melnobex.ble;

public class CharacteristicProperties {
    public static int Broadcast = 0x01;
    public static int Read = 0x02;
    public static int WriteWithoutResponse = 0x04;
    public static int Write = 0x08;
    public static int Notify = 0x10;
    public static int Indicate = 0x20;
    public static int AuthenticatedSignedWrites = 0x40;
    public static int ExtendedProperties = 0x80;
    public static int NotifyEncryptionRequired = 0x100;
    public static int IndicateEncryptionRequired = 0x200;
}
