/*
 * Converts between little-endian byte arrays and integers, and formats bytes as uppercase hex
 * joined by dashes.
 */
package com.jalbetix.ota.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitConverter {

    /**
     * Reads eight bytes starting at startIndex; ByteBuffer.wrap throws IndexOutOfBoundsException
     * when fewer remain.
     */
    public static long ToInt64(byte[] value, int startIndex) throws Exception {
        ByteBuffer buf = ByteBuffer.wrap(value, startIndex, 8);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        return buf.getLong();
    }

    public static int ToInt32(byte[] value, int startIndex) throws Exception {
        ByteBuffer buf = ByteBuffer.wrap(value, startIndex, 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        return buf.getInt();
    }

    public static short ToInt16(byte[] value, int startIndex) throws Exception {
        ByteBuffer buf = ByteBuffer.wrap(value, startIndex, 2);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        return buf.getShort();
    }


    /**
     * Least significant byte first, e.g. 258 gives {02, 01, 00, 00}.
     */
    public static byte[] GetBytes(int v) {
        ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE / 8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(v);
        return buffer.array();
    }

    public static byte[] GetBytes(short v) {
        ByteBuffer buffer = ByteBuffer.allocate(Short.SIZE / 8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(v);
        return buffer.array();
    }


    /**
     * Formats the four little-endian bytes, so 258 becomes 02-01-00-00.
     */
    public static String ToString(int v) throws Exception {
        return ToString(GetBytes(v));
    }

    public static String ToString(short v) throws Exception {
        return ToString(GetBytes(v));
    }

    public static String ToString(byte[] data) throws Exception {
        return ToString(data, 0);
    }

    /**
     * A maxLength of zero or less means the whole array, and a larger one is capped at the array
     * length; null or empty input yields an empty string.
     */
    public static String ToString(byte[] data, int maxLength) throws Exception {
        if (data == null || data.length == 0)
            return "";

        StringBuilder sb = new StringBuilder();
        int Length = maxLength > 0 ? maxLength : data.length;

        for (int i = 0; i < Length && i < data.length; i++) {
            if (sb.length() > 0)
                sb.append("-");
            sb.append(String.format("%02x", data[i]).toUpperCase());
        }
        return sb.toString();
    }
}
