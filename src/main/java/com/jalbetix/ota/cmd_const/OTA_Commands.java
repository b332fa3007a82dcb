/*
 * Single-byte command codes for the OTA link, mostly in 0x22–0x44, plus an echo code. Declaration
 * order does not follow numeric order, so check the values rather than the positions before adding
 * a new code.
 */
package com.jalbetix.ota.cmd_const;

/* commands */
public class OTA_Commands
{
    /**
     * 0xFE exceeds 127, so the cast stores it as -2.
     */
    public static final byte CMD_ECHO = (byte) 0xFE;

    public static final byte CMD_STORAGE_WRITE = 0x22; //Write data to storage
    public static final byte CMD_STORAGE_READ = 0x23; //Read data from storage
    public static final byte CMD_MORE_FRAME = 0x24; //more data frame.
    public static final byte CMD_IOCTL = 0x25;
    public static final byte CMD_GET_RSSI = 0x32;
    public static final byte CMD_GET_BATTERY = 0x31; //Read battery power
    public static final byte CMD_GET_GRS_STATUS = 0x33;
    public static final byte CMD_GET_IMAGE_VERSION = 0x34;
    public static final byte CMD_OTA_MODE = 0x30;
    public static final byte CMD_CALC_LOAD_REGION_CRC = 0x38;
    public static final byte CMD_UPDATE = 0x39;
    public static final byte CMD_HANDOVER = 0x3A;
    public static final byte CMD_GET_FILESYSTEM_TABLE = 0x3B;
    public static final byte CMD_REBOOT = 0x3C;//reset chip
    public static final byte CMD_FACTORY_RESET = 0x3D;//factory reset
    public static final byte CMD_FACTORY_RESET_EXCEPT_CUSTOMER_DATA = 0x3E;

    public static final byte CMD_DELETE_AP_PAIRED_INFO = 0x3F;

    public static final byte CMD_READ_CUST_INFO = 0x40;
    public static final byte CMD_REBOOT_AND_POWERON = 0x42;

    public static final byte CMD_READ_MP_DATA_BY_ID = 0x43;
    public static final byte CMD_WRITE_MP_DATA_BY_ID = 0x44;

    //Set load info
    public static final byte CMD_LOAD_MORE = 0x37;
    /**
     * Load-region commands span 0x35–0x37 and 0x41, interleaved numerically with the status and
     * reset commands above; 0x41 falls between CMD_READ_CUST_INFO and CMD_REBOOT_AND_POWERON.
     */
    public static final byte CMD_ERASE_LOAD_REGION = 0x35;
    public static final byte CMD_SET_LOAD_INFO = 0x36;
    public static final byte CMD_CALC_LOAD_REGION_CRC32 = 0x41;
}
