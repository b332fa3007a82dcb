package com.jalbetix.ota.ha;

/**
 * Sub-command IDs sent to the device, grouped by prefix: 0x69xxxx values are hearing-aid table
 * writes, 0x3xxxx values set runtime state.
 */
public class DSPSUBID {
    //保存 app 参数到 dsp
    public static final int DSP_WRITE_HA_DSP_PARAM = 0x690001;
    //保存 wdrc 参数到 dsp
    public static final int DSP_WRITE_HA_WDRC_TABLE = 0x690003;
    //设置当前 volume
    public static final int DSP_SET_VOLUME_INDEX = 0x3010A;
    /**
     * Switches the user EQ on or off.
     */
    public static final int DSP_USER_EQ_SWITCH = 0x690004;
    //DSP programe NR,BG coefficients 表
    public static final int MP_WRITE_HA_NRBG_TABLE = 0x690006;
    //DSP programe HA_HW_IO 表
    public static final int MP_WRITE_HA_HWIO_TABLE = 0x690007;
    //DSP programe AddA geain 表
    public static final int MP_WRITE_HA_ADDAGAIN_TABLE = 0x690008;
    //控制SPER output
    public static final int MP_WRITE_HA_HTEST_SPEAKER = 0x690009;
    //透传模式的开关
    public static final int DSP_SET_PASSTHROUGH_MODE = 0x30E00;
}
