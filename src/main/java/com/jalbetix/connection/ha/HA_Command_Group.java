/*
 * Group byte values that DevObjHA's command wrappers pass to DevObjOTA.send_HA_command.
 */
package com.jalbetix.connection.ha;

public class HA_Command_Group {
	public static final byte COMMAND_GROUP_Device = 0x00;
	public static final byte COMMAND_GROUP_DSP = 0x01;
	public static final byte COMMAND_GROUP_HA = 0x02;
	public static final byte COMMAND_GROUP_ZEN = 0x03;
}
