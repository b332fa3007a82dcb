/*
 * Holds image, format and chip-id constants and tests whether a chip-id value falls in the 279 or
 * 281 range.
 */
package com.jalbetix.ota.util;

public class VersionCheckUtil {

    public static final byte image_version_prj_267 = 0x01;
    public static final byte image_version_prj_279 = 0x02;
    public static final short FORMAT_VERSION_CRC32 = 0x05;
    public static final int CHIP_ID_VERSION_C = 0x0267_1111;
    public static final int CHIP_ID_VERSION_G = 0x0267_1222;
    public static final int CHIP_ID_VERSION_279_min = 0x0279_0000;//02.79.00.00
    public static final int CHIP_ID_VERSION_279_max = 0x0279_9999;//02.79.99.99

    public static final int CHIP_ID_VERSION_281_A = 0x0281_0000;//02.81.00.00
    public static final int CHIP_ID_VERSION_281_min = 0x0281_0000;//02.81.00.00
    public static final int CHIP_ID_VERSION_281_max = 0x0281_9999;//02.81.99.99

    /**
     * Inclusive range test, so both bounds match; for example, 0x02791234 lies between 0x02790000
     * and 0x02799999 and returns true.
     */
    public static boolean is279(int chip_id_version) {
        return chip_id_version >= CHIP_ID_VERSION_279_min
                && chip_id_version <= CHIP_ID_VERSION_279_max;
    }

    /**
     * Same inclusive test against the 281 bounds, whose minimum equals CHIP_ID_VERSION_281_A.
     */
    public static boolean is281(int chip_id_version){
        return chip_id_version >= CHIP_ID_VERSION_281_min
                && chip_id_version <= CHIP_ID_VERSION_281_max;
    }
}
