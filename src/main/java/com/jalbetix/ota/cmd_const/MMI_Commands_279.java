/*
 * Byte codes for MMI actions sent to the device, grouped by function into numeric ranges. User
 * power, pairing and voice codes sit at the low end, playback at 0x30–0x35, and pairing and
 * connection control at 0x40–0x46. DSP feature switches start at 0x50, and the per-profile ANC and
 * hear-through codes fill 0x70–0x7F. The class holds only constants, so it has no state and needs
 * no call order.
 */
package com.jalbetix.ota.cmd_const;

public class MMI_Commands_279 {
    //user-defined command
    public static final byte USR_USER_POWER_ON = 0x01;
    public static final byte USR_USER_POWER_OFF = 0x02;
    public static final byte USR_ENT_PAIRING = 0x03;
    public static final byte USR_LINK_BACK = 0x07;
    public static final byte USR_VOICE_CMD = 0x10;
    /**
     * 0xE3 is above 127, so the cast is needed to fit a signed byte; the stored value is -29.
     */
    public static final byte USR_DEL_PAIRED_INFO = (byte) 0xe3;

    public static final byte APP_MMI_PLAY = 0x30;
    public static final byte APP_MMI_PAUSE = 0x31;
    public static final byte APP_MMI_PLAY_PAUSE_TOGGLE = 0x32;
    public static final byte APP_MMI_STOP = 0x33;
    public static final byte APP_MMI_FORWARD = 0x34;
    public static final byte APP_MMI_BACKWARD = 0x35;

    public static final byte APP_MMI_GRS_ENTER_PAIRING_MODE = 0x40;
    public static final byte APP_MMI_GRS_EXIT_PAIRING_MODE = 0x41;
    public static final byte APP_MMI_GRS_PAIRING_TOGGLE = 0x42;
    public static final byte APP_MMI_GRS_CREATE_CONNECTION = 0x43;
    public static final byte APP_MMI_GRS_DISC_CONNECTION = 0x44;
    public static final byte APP_MMI_GRS_CONNECTION_TOGGLE = 0x45;
    public static final byte APP_MMI_GRS_HANDOVER = 0x46;

    /**
     * Each DSP feature uses an ON, OFF, TOGGLE triple of consecutive codes; ANC and EQ add NEXT
     * and LAST right after their triple.
     */
    public static final byte APP_MMI_DSP_SPK_NR_ON = 0x50;
    public static final byte APP_MMI_DSP_SPK_NR_OFF = 0x51;
    public static final byte APP_MMI_DSP_SPK_NR_TOGGLE = 0x52;

    public static final byte APP_MMI_DSP_MIC_NR_ON = 0x53;
    public static final byte APP_MMI_DSP_MIC_NR_OFF = 0x54;
    public static final byte APP_MMI_DSP_MIC_NR_TOGGLE = 0x55;

    public static final byte APP_MMI_DSP_ANC_ON = 0x56;
    public static final byte APP_MMI_DSP_ANC_OFF = 0x57;
    public static final byte APP_MMI_DSP_ANC_TOGGLE = 0x58;
    public static final byte APP_MMI_DSP_ANC_NEXT = 0x59;
    public static final byte APP_MMI_DSP_ANC_LAST = 0x5A;

    /**
     * EQ codes 0x61–0x65 come numerically after hear-through at 0x5E–0x60, even though they are
     * declared before it.
     */
    public static final byte APP_MMI_DSP_EQ_ON = 0x61;
    public static final byte APP_MMI_DSP_EQ_OFF = 0x62;
    public static final byte APP_MMI_DSP_EQ_TOGGLE = 0x63;
    public static final byte APP_MMI_DSP_EQ_NEXT = 0x64;
    public static final byte APP_MMI_DSP_EQ_LAST = 0x65;

    public static final byte APP_MMI_DSP_HEAR_THROUGH_ON = 0x5E;
    public static final byte APP_MMI_DSP_HEAR_THROUGH_OFF = 0x5F;
    public static final byte APP_MMI_DSP_HEAR_THROUGH_TOGGLE = 0x60;

    /**
     * Profile n maps to 0x70 + n, so profile 3 is 0x73; the eight codes fill 0x70–0x77.
     */
    public static final byte APP_MMI_DSP_ANC_ON_PROFILE_0 = 0x70;
    public static final byte APP_MMI_DSP_ANC_ON_PROFILE_1 = 0x71;
    public static final byte APP_MMI_DSP_ANC_ON_PROFILE_2 = 0x72;
    public static final byte APP_MMI_DSP_ANC_ON_PROFILE_3 = 0x73;
    public static final byte APP_MMI_DSP_ANC_ON_PROFILE_4 = 0x74;
    public static final byte APP_MMI_DSP_ANC_ON_PROFILE_5 = 0x75;
    public static final byte APP_MMI_DSP_ANC_ON_PROFILE_6 = 0x76;
    public static final byte APP_MMI_DSP_ANC_ON_PROFILE_7 = 0x77;

    /**
     * Profile n maps to 0x78 + n, so profile 5 is 0x7D; the eight codes end at 0x7F, the largest
     * positive byte, so no cast is needed.
     */
    public static final byte APP_MMI_DSP_HEAR_THROUGH_ON_PROFILE_0 = 0x78;
    public static final byte APP_MMI_DSP_HEAR_THROUGH_ON_PROFILE_1 = 0x79;
    public static final byte APP_MMI_DSP_HEAR_THROUGH_ON_PROFILE_2 = 0x7A;
    public static final byte APP_MMI_DSP_HEAR_THROUGH_ON_PROFILE_3 = 0x7B;
    public static final byte APP_MMI_DSP_HEAR_THROUGH_ON_PROFILE_4 = 0x7C;
    public static final byte APP_MMI_DSP_HEAR_THROUGH_ON_PROFILE_5 = 0x7D;
    public static final byte APP_MMI_DSP_HEAR_THROUGH_ON_PROFILE_6 = 0x7E;
    public static final byte APP_MMI_DSP_HEAR_THROUGH_ON_PROFILE_7 = 0x7F;

    /**
     * Written in decimal, 13 equals 0x0D, which falls in the low range with the user-defined codes
     * rather than with the other APP_MMI values.
     */
    public static final byte APP_MMI_FORCE_POWER_OFF_FOR_OTA_REBOOT = 13;
}
