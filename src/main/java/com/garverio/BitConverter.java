/*
 * Converts int and short values to and from little-endian byte arrays with a ByteBuffer set to
 * LITTLE_ENDIAN, and dumps bytes as upper-case hex.
 */
package com.garverio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitConverter {
    /**
     * Example: 0x12345678 gives the bytes 78 56 34 12.
     */
    public static byte[] GetBytes(int i) {
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(i);
        return buf.array();
    }

    public static byte[] GetBytes(short i) {
        ByteBuffer buf = ByteBuffer.allocate(2);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putShort(i);
        return buf.array();
    }

    public static int ToInt32(byte[] data, int startIndex) throws Exception {
        // Reads 4 bytes from startIndex; if fewer remain, wrap throws IndexOutOfBoundsException.
        ByteBuffer buffer = ByteBuffer.wrap(data, startIndex, 4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt();
    }


    public static short ToInt16(byte[] data, int startIndex) throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(data, startIndex, 2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getShort();
    }


    public static String ToString(byte[] data) throws Exception {
        return ToString(data, 0, "-");

    }
    public static String ToString(byte[] data, int count, String split) throws Exception {
        if (data == null || data.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        // A count of 0 or less dumps the whole array, and a larger count stops at the array end.
        // Example: {0x0A, (byte)0xFF}, count 0 and "-" give "0A-FF"; a negative byte prints as two
        // digits because %x formats a byte unsigned.
        int len = count > 0 ? count : data.length;
        for (int i = 0; i < len; i++) {
            if (i >= data.length) break;
            if (sb.length() > 0) sb.append(split);
            sb.append(String.format("%02x", data[i]).toUpperCase());

        }
        return sb.toString();
    }

}
