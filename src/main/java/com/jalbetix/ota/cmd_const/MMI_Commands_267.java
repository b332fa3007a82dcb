/*
 * Byte codes for MMI user commands, grouped by function, with values mostly in hex order.
 */
package com.jalbetix.ota.cmd_const;

public class MMI_Commands_267 {
    /**
     * Power and link control take 0x00 to 0x08, with no code 0x02.
     */
    public static final byte USR_USER_POWER_ON					= 0x00;
    public static final byte USR_USER_POWER_OFF				    = 0x01;
    public static final byte USR_ENT_PAIRING					= 0x03;
    public static final byte USR_ENT_CONNECTABLE				= 0x04;
    public static final byte USR_LINK_BACK					    = 0x05;
    public static final byte USR_DISC_BT_LINK					= 0x06;
    public static final byte USR_SELECT_LINK					= 0x07;
    public static final byte USR_DEL_PAIRED_INFO				= 0x08;

    public static final byte USR_PLAY_PAUSE					= 0x10;

    /**
     * Playback control: rewind and fast-forward start/stop, then voice command, at 0x19 to 0x1D.
     */
    public static final byte USR_REWIND_START					= 0x19;
    public static final byte USR_REWIND_STOP					= 0x1A;
    public static final byte USR_FASTFWD_START                  = 0x1B;
    public static final byte USR_FASTFWD_STOP                   = 0x1C;
    public static final byte USR_VOICE_CMD                      = 0x1D;

    /**
     * Set commands for A2DP and SCO volume index and EQ state.
     */
    public static final byte USR_SET_A2DP_VOLIDX				= 0x30;
    public static final byte USR_SET_SCO_VOLIDX					= 0x31;
    public static final byte USR_SET_EQ_ONOFF					= 0x32;
    public static final byte USR_SET_EQ_IDX						= 0x33;

    /**
     * Get commands at 0x40 to 0x43, listed out of order, with USR_GET_BD_ADDR last.
     */
    public static final byte USR_GET_CUR_MMI_STATE				= 0x41;
    public static final byte USR_GET_CUR_VOL_IDX				= 0x42;
    public static final byte USR_GET_CUR_EQ_STATE				= 0x43;
    public static final byte USR_GET_BD_ADDR					= 0x40;

    /**
     * Values above 0x7F need the byte cast and are stored as negative bytes.
     */
    public static final byte USR_GET_CUR_ANC_STATE				= (byte)0xC0;
    public static final byte USR_GET_CUR_HT_STATE				= (byte)0xC1;

    /**
     * Track skip codes sit just below the rewind range, at 0x17 and 0x18.
     */
    public static final byte USR_FORWARD                        = 0x18;
    public static final byte USR_BACKWARD                       = 0x17;

    public static final byte USR_GET_CUR_GR_INFO                = 0x70;
    public static final byte USR_GET_CUR_PTP_STATE              = 0x71;

    /**
     * ANC control takes 0xB0 to 0xB2 and HT control 0xB3 to 0xB5. VAD enable is at 0xB8.
     */
    public static final byte USR_ANC_ON_OFF                     = (byte)0xB0;
    public static final byte USR_ANC_SET_PROFILE                = (byte)0xB1;
    public static final byte USR_ANC_SET_FF_GAIN                = (byte)0xB2;

    public static final byte USR_HT_ONOFF                       = (byte)0xB3;
    public static final byte USR_HT_SET_AUDIO_GAIN              = (byte)0xB4;
    public static final byte USR_HT_SET_MIC_GAIN                = (byte)0xB5;

    public static final byte USR_VAD_ENABLE                     = (byte)0xB8;

}
