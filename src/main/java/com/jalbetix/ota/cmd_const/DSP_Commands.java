/*
 * DSP command ids. Three of them cover table writes and the IIR EQ update, and the rest are marked
 * as used by the app side.
 */
package com.jalbetix.ota.cmd_const;

public class DSP_Commands {

    //write configuration table
    public static final byte CMD_CONFIG_WRITE_TBL = 33;

    //APD_CMD_ID_WRITE_TBL
    public static final byte CMD_WRITE_TBL = 34;

    //CMD_UPDATE_PARAM_IIR_EQ_ID
    public static final byte CMD_UPDATE_IIR_EQ = 35;

    //////////////////////////////////////////////////////////////。
    //// Below is used by App Side
    /////////////////////////////////////////////////////////////
    public static final byte CMD_IIR_EQ = 29;

    /**
     * Second IIR EQ command id, separate from CMD_IIR_EQ (29).
     */
    public static final byte CMD_IIR_EQ2 = 62;



    public static final byte CMD_ENC_MIC_GAIN_OFFSET = 98;
}
