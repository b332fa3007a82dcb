/*
 * Holds byte command codes for a hearing-aid device, grouped into read, setting and action sets;
 * each constant is a single byte value with no behaviour of its own.
 */
package com.jalbetix.connection.ha;

public class HA_Commands {

    /**
     * Values repeat across groups, for example 0x07 here, in the DSP group and in
     * SET_HA_MODE_DOWN, so a code cannot be identified by its value alone.
     */
    final static public byte GET_DEVICE_FW_VERSION=0x01,GET_DEVICE_CHANNEL_SETTINGS=0x07,
            GET_DEVICE_BATTERY_LEVEL=0x05,GET_DEVICE_CONN_STATUS=0x04;
    //======未初始化查询-ZEN
    final static public byte DSP_EQ_CUSTOM=0x03,
            DSP_EQ_STANDALONE_ONOFF= 0x06, DSP_EQ_STANDALONE_GAIN=0x07,DSP_EQ_SA_GLOBAL_GAIN=0x08,
            DSP_EQ_SWITCH= 0x09,
            HA_AFC_CONFIG= 0x0A,HA_INR_CONFIG=0x0B,HA_USEREQ_SWITCH=0x0C,HA_USEREQ_GAIN=0x0D,
                    HA_PURETONE_GENERATOR=0x0F,
                    HA_MIXMODE_TOTALSETTING=0x10
                    ;

    final static public byte GET_HA_LEVEL_MODE_MAXCOUNT=0x08, GET_HA_SPEAKER_REFERENCE=0x0E,
            GET_HA_CUSTOMER_INFO=0x16,GET_HA_SYSTEM_FKEY=0x1B,
            GET_HA_FEEDBACK_DETECTION=0x18,
            GET_ZEN_MODE_COUNT=0x10,
                    ZEN_MODE_INDEX=0x11, ZEN_MODE_INDEX_WHEN_POWER_ON=0x13,
            ZEN_MODE_SETTING=0x12;

    final static public byte HA_LEVEL_INDEX=0x01, HA_LEVEL_SYNC_SWITCH=0x04,
            HA_MODE_INDEX=0x05, HA_SPECIFIC_MODE_TABLE=0x09,
            HA_SWITCH=0x15, HA_USER_PEQ_GAIN=0x17,
            HA_WNR_SWITCH=0x19, AEA_CONFIGURATION=0x1A,
            BEAMFORMING_SETTINGS=0x1C,
           HA_VOLUME_INDEX=0x1D, HA_VOLUME_SYNC_SWITCH=0x20,
            EAR_DETECTION_SWITCH=0x21,
            AUTO_POWER_OFF_SETTINGS=0x24, HA_MIC_CHANNEL=0x25
    ;//=================SET
    /**
     * 0xC1 and 0x80 exceed a signed byte's maximum of 127, so they need the (byte) cast and are
     * stored as negative values: 0xC1 becomes -63 and 0x80 becomes -128.
     */
    final static public byte SET_DEVICE_TRIGGER_SEC_ADC=(byte)0xC1,
            SET_HA_LEVEL_UP=0x02, SET_HA_LEVEL_DOWN=0x03,
            SET_HA_MODE_UP=0x06, SET_HA_MODE_DOWN=0x07,
            SET_HA_RESTORE_SETTING=0x13, SET_ZEN_RESTORE_SETTING=0x1F
    ;
    final static public byte  DEVICE_GAMING_MODE=(byte)0x80,
            HA_HEARINGTUNINGMODE_SWITCH=0x11,
            HA_MPTESTMODE_SWITCH= 0x12
            ;

}
