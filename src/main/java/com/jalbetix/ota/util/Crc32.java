package com.jalbetix.ota.util;

/**
 * CRC-32/MPEG-2 (polynomial 0x04C11DB7, initial value 0xFFFFFFFF, no reflection, no final xor),
 * which format-version-5 images and the CRC32 load-region check use.
 */
public class Crc32 {
    public static int crc32_mpeg2(byte[] data) {
        int crc = 0xFFFFFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) {
                // crc < 0 tests the top bit. The int holds exactly 32 bits, so the shift needs no
                // mask.
                crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }

    /** The low 16 bits of crc32_mpeg2, in the place where other images keep their CRC16. */
    public static short crc32_LSB16(byte[] data) {
        // The cast keeps only the low 16 bits of the 32-bit CRC.
        return (short) crc32_mpeg2(data);
    }
}
