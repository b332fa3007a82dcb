/*
 * Hearing-aid command ids within the group given by COMMAND_GROUP_HA. They run in order from 0x01
 * to 0x0E.
 */
package com.jalbetix.ota.cmd_const;

public class HA_Commands {
    public final static byte COMMAND_GROUP_HA = 0x02;

    /**
     * Level and mode each have a set/get, an up and a down command. Level also has a sync switch.
     */
    public final static byte SetGet_Level_Index = 0x01;
    public final static byte Level_Up = 0x02;
    public final static byte Level_Down = 0x03;
    public final static byte SetGet_Level_Sync_Switch = 0x04;
    public final static byte SetGet_Mode_Index = 0x05;
    public final static byte Mode_Up = 0x06;
    public final static byte Mode_Down = 0x07;

    /**
     * Queries and table or configuration set/gets for modes, AFC, INR and the user EQ.
     */
    public final static byte Get_Level_Mode_Count = 0x08;
    public final static byte SetGet_Specific_Mode_Table = 0x09;
    public final static byte SetGet_AFC_Config = 0x0A;
    public final static byte SetGet_INR_Config = 0x0B;
    public final static byte SetGet_User_EQ_Switch = 0x0C;
    public final static byte SetGet_User_EQ_Table = 0x0D;

    public final static byte Get_Hearing_Test_Speaker_Reference = 0x0E;
}
