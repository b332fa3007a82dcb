/*
 * Static helpers that write a 16-bit value into two consecutive bytes of an array, or read one
 * back, in little- or big-endian order. Offset and offset+1 must both lie inside the array.
 */
package com.melnobex.ble;

public class BufferAccess {
    
    public static void writeUInt16LittleEndian(short value, byte[] buffer, int offset) {
        buffer[offset + 0] = (byte)value;
        buffer[offset + 1] = (byte)(value >> 8);
    }

    public static short readUInt16LittleEndian(byte[] buffer, int offset) {
        // Masking the low byte with 0xFF stops sign extension. For example, bytes 0x34 then 0x12
        // give 0x1234, and values above 0x7FFF come back negative.
        return (short)((((short)buffer[offset + 0] & 0xFF) | ((short)buffer[offset + 1] << 8)));
    }

    public static void writeUInt16BigEndian(short value, byte[] buffer, int offset) {
        buffer[offset + 0] = (byte)(value >> 8);
        buffer[offset + 1] = (byte)value;
    }

    public static short readUInt16BigEndian(byte[] buffer, int offset) {
        return (short)((((short)buffer[offset + 1] & 0xFF) | ((short)buffer[offset + 0] << 8)));
    }
}
