/*
 * Permission bit flags, each a distinct power of two, so they combine with OR. For example,
 * Readable|Writeable is 0x03.
 */
package com.melnobex.ble;

public class CharacteristicPermissions {
    public static int Readable = 0x01;
    public static int Writeable = 0x02;
    public static int ReadEncryptionRequired = 0x04;
    public static int WriteEncryptionRequired = 0x08;
}
