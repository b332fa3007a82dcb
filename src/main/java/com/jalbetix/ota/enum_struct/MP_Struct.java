/*
 * Record ids 0xC1 to 0xC5 for factory data items, each cast to byte because the values exceed 127.
 */
package com.jalbetix.ota.enum_struct;

/**
 * Factory data 定义
 */
public class MP_Struct
{
    public static final byte MP_IDS_COMMODITY_SN = (byte) 0xc1;
    public static final byte MP_IDS_TEST_STATION_INFOb = (byte) 0xc2;
    public static final byte MP_IDS_PRODUCT_TYPE_ID = (byte) 0xc3;
    public static final byte MP_IDS_MODEL_ID = (byte) 0xc4;
    public static final byte MP_IDS_EDITION_ID = (byte) 0xc5;

}
