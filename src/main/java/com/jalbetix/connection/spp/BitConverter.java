/*
 * Converts ints and shorts to and from little-endian bytes and formats byte arrays as hex text.
 */
package com.jalbetix.connection.spp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitConverter {

    /**
     * Least significant byte first: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
     */
    public static byte[] GetBytes(int value) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN); // the initial order of a byte buffer is always BIG_ENDIAN.
        b.putInt(value);
        return b.array();
    }

    public static byte[] GetBytes(short value) {
        ByteBuffer b = ByteBuffer.allocate(2);
        b.order(ByteOrder.LITTLE_ENDIAN); // the initial order of a byte buffer is always BIG_ENDIAN.
        b.putShort(value);
        return b.array();
    }

    /**
     * Reads 4 bytes from startIndex, since wrap with an offset sets the position there; fewer than
     * 4 bytes left throws IndexOutOfBoundsException.
     */
    public static int ToInt32(byte[] data, int startIndex) throws Exception {
        return ToInt32Builder(data, startIndex).getInt();
    }

    public static short ToInt16(byte[] data, int startIndex) throws Exception {
        return ToInt16Builder(data, startIndex).getShort();
    }

    public static String ToString(byte[] data) throws Exception {
        return ToString(data, 0, "-");
    }

    /**
     * A length of zero or less means the whole array, and a length beyond it stops at the end;
     * {0x0A, (byte)0xFF} with "-" gives "0A-FF".
     */
    public static String ToString(byte[] data, int length, String separator) throws Exception {
        if (data == null || data.length == 0)
            return "";

        StringBuilder sb = new StringBuilder();
        if (length <= 0) length = data.length;

        for (int i = 0; i < length && i < data.length; i++) {
            if (sb.length() > 0) sb.append(separator);
            // Formatting a boxed Byte with %x treats negatives as unsigned, so -1 prints as ff,
            // not a longer value.
            sb.append(String.format("%02x", (Byte) data[i]).toUpperCase());
        }

        return sb.toString();
    }


    private static ByteBuffer ToInt32Builder(byte[] data, int startIndex) {
        ByteBuffer b = ByteBuffer.wrap(data, startIndex, 4);
        b.order(ByteOrder.LITTLE_ENDIAN);
        return b;
    }

    private static ByteBuffer ToInt16Builder(byte[] data, int startIndex) {
        ByteBuffer b = ByteBuffer.wrap(data, startIndex, 2);
        b.order(ByteOrder.LITTLE_ENDIAN);
        return b;
    }
}
