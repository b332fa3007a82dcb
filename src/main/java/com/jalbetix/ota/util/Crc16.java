package com.jalbetix.ota.util;

/**
 * CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF, no reflection) over image, table and
 * load-region data.
 */
public class Crc16 {
    public static short ComputeCRC16(byte[] data) {
        return ComputeCRC16(data, 0, data.length);
    }

    public static short ComputeCRC16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // Bits above the low 16 build up in the int but never reach them, so they are only
                // dropped at the cast on return.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // The cast keeps the low 16 bits, so the CRC comes back as a signed short.
        return (short) crc;
    }
}
