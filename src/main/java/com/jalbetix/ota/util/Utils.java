/*
 * Static helpers for byte lists and arrays, hex and version text, padding and batching of data,
 * and whole-file reads and writes. The conversions use BitConverter's little-endian order, and the
 * version helpers pack dot-separated byte fields into numbers or unpack numbers into them.
 */
package com.jalbetix.ota.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Utils {

    /**
     * Needs exactly six dot-separated fields, each cast to a byte so 256 wraps to 0. After the
     * reverse, the first field is the most significant and the top two bytes are zero:
     * "1.2.3.4.5.6" gives 0x0000010203040506.
     */
    public static long imageVersionText2Long(String text) throws Exception {
        String[] tmps = text.split("\\.");
        if (tmps.length != 6)
            throw new Exception("image_version_length!=6");
        List<Byte> l = new ArrayList<>();
        l.add((byte) 0);
        l.add((byte) 0);
        for (String n : tmps) {
            l.add((byte) (Short.parseShort(n)));
        }
        Collections.reverse(l);
        return BitConverter.ToInt64(toArray(l), 0);
    }

    public static List<Integer> toList(int[] arr){
        List<Integer>r = new ArrayList<>();
        if (arr == null)
            return r;
        for (int i = 0; i < arr.length; i++) {
            r.add(arr[i]);
        }
        return r;
    }

    public static int[] toIntArray(List<Integer> list) {
        if (list == null || list.size() == 0)
            return new int[0];
        int[] r = new int[list.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = list.get(i);
        }
        return r;
    }

    /**
     * Rounds to two decimals through hundredths, e.g. 3.14159 becomes 314.159, rounds to 314, then
     * 3.14.
     */
    public static double round(double n) {
        return ((double) Math.round(n * 100)) / 100;
    }

    public static void append(List<Byte> list, byte b) {
        if (list == null)
            return;
        list.add(b);
    }

    public static void append(List<Byte> list, byte[] bb) {
        if (list == null)
            return;
        if (bb == null)
            return;
        for (byte b : bb) {
            list.add(b);
        }
    }

    /**
     * Both arrays must be non-null; the result is a new array holding a followed by b.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        byte[] c = new byte[aLen + bLen];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }


    /**
     * Only 4 or 16 is accepted. An aligned input is returned as the same array; otherwise, e.g. 10
     * bytes at alignment 4 leave remainder 2, so 2 fill bytes are appended for a length of 12.
     */
    public static byte[] fourBytesAlignment(byte[] d, int alignment) throws Exception {

        if (alignment != 4 && alignment != 16)
            throw new Exception("error alignment");

        int remainder = d.length % alignment;
        if (remainder == 0) {
            return d;
        } else {
            int offset = alignment - remainder;

            //创建填充数组
            byte[] fill = new byte[offset];
            for (int i = 0; i < fill.length; i++) {
                fill[i] = (byte) 0xFF;
            }

            //拼接数组
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(d);
            out.write(fill);
            //返回拼接结果
            return out.toByteArray();
        }
    }

    /**
     * Splits data into consecutive chunks of batchSize, so 10 bytes with size 4 give 4, 4 and a
     * final 2, which grows to 4 when zeroExtend is true. A batchSize of zero or less never equals
     * the list size, so all the data lands in one batch.
     */
    public static List<byte[]> formBatch(byte[] data, int batchSize, boolean zeroExtend) {
        List<byte[]> r = new ArrayList<>();
        List<Byte> list = new ArrayList<>();
        for (byte b : data) {
            list.add(b);
            if ((list.size() == batchSize)) {
                r.add(toArray(list));
                list.clear();
            }
        }
        if (list.size() > 0) {
            // pad the last batch with 0xFF
            if (zeroExtend){
                int offset = batchSize - list.size();
                for (int i = 0; i < offset; i++) {
                    list.add((byte)0xFF);
                }
            }
            r.add(toArray(list));
            list.clear();
        }
        return r;
    }

    /**
     * Returns null for null, otherwise a new array in reverse order.
     */
    public static byte[] getReverseCopy(byte[] src) {
        if (src == null)
            return null;
        byte[] r = new byte[src.length];
        for (int index = 0; index < src.length; index++) {
            r[r.length - index - 1] = src[index];
        }
        return r;
    }

    public static List<Byte> toList(byte[]b)
    {
        List<Byte>r = new ArrayList<>();
        for (int i = 0; i < b.length; i++) {
            r.add(b[i]);
        }
        return r;
    }

    public static byte[] toArray(List<Byte> l) {
        byte[] r = new byte[l.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = l.get(i);
        }
        return r;
    }

    /**
     * Parses a hex address into the low end of a zeroed 8-byte buffer, so the first parsed byte is
     * least significant: "01:02" gives 0x0201. More than eight bytes makes arraycopy throw.
     */
    public static long convertAddrToLong(String addr) throws Exception {
        byte[] b1 = fromStr(addr);
        byte[] b = new byte[8];
        System.arraycopy(b1, 0, b, 0, b1.length);
        return BitConverter.ToInt64(b, 0);
    }

    /**
     * Strips spaces, dashes, underscores and colons, then parses each pair of hex digits, so
     * "0A-FF" gives {0x0A, (byte)0xFF}; an odd digit count throws, and a non-hex pair throws
     * NumberFormatException.
     */
    public static byte[] fromStr(String str) throws Exception {
        str = str.replace(" ", "");
        str = str.replace("-", "");
        str = str.replace("_", "");
        str = str.replace(":", "");
        if (str.length() % 2 != 0)
            throw new Exception("Data Error, Length=" + str.length());
        byte[] b = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2) {
            String b2 = str.substring(i, i + 2);
            b[i / 2] = (byte) (short) Short.valueOf(b2, 16);
        }
        return b;
    }

    public static String toHex(byte data) {
        return "0x" + String.format("%02x", data).toUpperCase();
    }

    /**
     * Pairing each byte with a zero high byte reads it as unsigned, so {1, (byte)0xC8} gives
     * "1.200"; a conversion error is printed and the text built so far is returned.
     */
    public static String toVersionText(byte[] data) {
        if (data == null || data.length == 0)
            return "";

        StringBuilder sb = new StringBuilder();
        try {
            for (byte b : data) {
                if (sb.length() > 0)
                    sb.append(".");
                sb.append(BitConverter.ToInt16(new byte[]{b, 0}, 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Walks the little-endian bytes from last to first, so the most significant byte prints first
     * and each byte prints signed: 0x010203FF gives "1.2.3.-1".
     */
    public static String intToVersionText(int v) {
        byte[] b = BitConverter.GetBytes(v);
        StringBuilder sb = new StringBuilder();
        for (int i = b.length - 1; i >= 0; i--) {
            if (sb.length() > 0)
                sb.append(".");
            sb.append(b[i]);
        }
        return sb.toString();
    }

    public static String toHexString(byte[] data) {
        if (data == null || data.length == 0)
            return "";
        return toHexString(data, data.length);
    }

    /**
     * Uses the same length rules as BitConverter.ToString, but joins the bytes with spaces.
     */
    public static String toHexString(byte[] data, int maxLength) {
        if (data == null || data.length == 0)
            return "";

        StringBuilder sb = new StringBuilder();
        int Length = maxLength > 0 ? maxLength : data.length;

        for (int i = 0; i < Length && i < data.length; i++) {
            if (sb.length() > 0)
                sb.append(" ");
            sb.append(String.format("%02x", data[i]).toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Lowercase and unpadded, e.g. 255 gives 0xff.
     */
    public static String toHex(int v) {
        return "0x" + Integer.toHexString(v);
    }

    /**
     * Closing the buffered stream flushes it and closes fs as well; the finally block closes fs
     * again in case the write throws.
     */
    public static void WriteAllBytes(String filename, byte[] data) throws Exception {
        FileOutputStream fs = new FileOutputStream(filename);
        try {
            BufferedOutputStream o = new BufferedOutputStream(fs);
            o.write(data);
            o.flush();
            o.close();
        } finally {
            fs.close();
        }
    }

    public static byte[] ReadAllBytes(String file) throws IOException {
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(file);
            return ReadAllBytes(fs);
        } finally {
            if (fs != null)
                fs.close();
        }
    }

    /**
     * Copies data in 1024-byte reads until end of stream; the caller keeps the stream and must
     * close it, unlike the file-name overload.
     */
    public static byte[] ReadAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[1024];
        while ((nRead = in.read(data)) != -1) {
            buffer.write(data, 0, nRead);
        }
        return buffer.toByteArray();
    }



    /**
     * Two nulls count as equal; one null or differing lengths do not.
     */
    public static boolean isSame(byte[] src, byte[] dst) {
        if (src == null && dst == null)
            return true;
        if (src == null)
            return false;
        if (dst == null)
            return false;

        if (src.length != dst.length)
            return false;
        for (int i = 0; i < src.length; i++) {
            if (src[i] != dst[i])
                return false;
        }
        return true;
    }
}
