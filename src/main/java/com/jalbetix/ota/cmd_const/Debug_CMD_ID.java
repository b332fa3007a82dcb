/*
 * Debug command ids. They run in order from 0x01 to 0x0B, plus 0xFD for development.
 */
package com.jalbetix.ota.cmd_const;

public class Debug_CMD_ID {
    //CF1: RD1  0B 0A FE00 , wr1  0B 0B FE00 + 2 data bytes
    public static final byte DEBUG_01_DSP_clock_control = 0x01;
    public static final byte DEBUG_02_Tracer_switch = 0x02;
    public static final byte DEBUG_03_Tracer_filter = 0x03;
    public static final byte DEBUG_04_Tracer_filter_query = 0x04;
    public static final byte DEBUG_05_Tracer_Log_Path = 0x05;
    public static final byte DEBUG_06_HWADbg_Flash = 0x06;
    public static final byte DEBUG_07_HWADbg_flash_query = 0x07;
    public static final byte DEBUG_08_Mic_Calibration = 0x08;
    public static final byte DEBUG_09_HWADbg_UART = 0x09;
    /**
     * Register read and write use the adjacent ids 0x0A and 0x0B.
     */
    public static final byte DEBUG_0A_Read_Reg = 0x0A;
    /**
     * 0xFD below is above the signed byte range, so it needs the cast.
     */
    public static final byte DEBUG_0B_Write_Reg = 0x0B;
    //below ID is for development
    public static final byte DEBUG_FD_Remote_test_control = (byte)0xFD; //-3
}
