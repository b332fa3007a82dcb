/*
 * Reads little-endian integers and raw bytes from a wrapped input stream, throwing when a read
 * returns fewer bytes than requested.
 */
package com.jalbetix.ota.util;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class AWDataReader {
    public InputStream _is;

    public AWDataReader(InputStream file) {
        _is = file;
    }

    /**
     * Collects one byte at a time while isEOF is false, so the result ends as soon as the stream
     * reports nothing available.
     */
    public List<Byte> ReadToEnd() throws Exception {
        List<Byte> l = new ArrayList<Byte>();
        while (!isEOF()) {
            l.add(ReadByte());
        }
        return l;
    }

    public boolean isEOF() throws Exception {
        return _is.available() == 0;
    }

    /**
     * Bytes 01 00 00 00 decode to 1; a single short read throws instead of retrying.
     */
    public int ReadInt32() throws Exception {
        byte[] b = new byte[4];
        int has_read = _is.read(b);
        if (b.length != has_read)
            throw new Exception("read_int32_fail");

        ByteBuffer buf = ByteBuffer.wrap(b);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        return buf.getInt();
    }

    public short ReadInt16() throws Exception {
        byte[] b = new byte[2];
        int has_read = _is.read(b);
        if (b.length != has_read)
            throw new Exception("read_int16_fail");

        ByteBuffer buf = ByteBuffer.wrap(b);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        return buf.getShort();
    }

    public byte[] ReadBytes(int count) throws Exception {
        byte[] b = new byte[count];
        int has_read = _is.read(b);
        if (b.length != has_read)
            throw new Exception("read_bytes_fail");
        return b;
    }

    /**
     * Returns the byte as signed, so 255 from the stream becomes -1.
     */
    public byte ReadByte() throws Exception {
        int b = _is.read();
        if (b == -1) {
            throw new Exception("read_end_of_stream");
        }
        return (byte) b;
    }

}
