/*
 * Decodes a 26-byte system function-key block into one boolean per feature bit, read from bytes 0
 * to 2, 6 to 9 and 14. Null or shorter input leaves every flag false.
 */
package com.jalbetix.connection.ha;

public class FunctionKey {
	public boolean System;
	public boolean WDRC;
	public boolean Mode;
	public boolean AFC;
	public boolean INR;
	public boolean NR;
	public boolean User_EQ;
	public boolean Hearing_System;
	public boolean Beamforming;
	public boolean Low_Cut;
	public boolean Pure_tone;
	public boolean MFA;
	public boolean Pass_Through;
	public boolean WNR;
	public boolean AEA;
	public boolean Zen_BB1;
	public boolean Ear_Safe;
	public boolean FDSG_Wave;
	public boolean ANM;
	public boolean SE_Spatial_Effect;
	public boolean SE_Motion_detection;
	
	public FunctionKey(byte[] sys_function_key) {
		super();
		if (sys_function_key == null) return;
		if (sys_function_key.length < 26) return;
		
		byte byte_0_7 = sys_function_key[0];
		// E.g. byte 0 = 0xC2 sets System, WDRC and NR.
		System               = (byte_0_7 & 0x80) > 0;
		WDRC                 = (byte_0_7 & 0x40) > 0;
		Mode                 = (byte_0_7 & 0x20) > 0;
		AFC                  = (byte_0_7 & 0x10) > 0;

		INR                  = (byte_0_7 & 0x04) > 0;
		NR                   = (byte_0_7 & 0x02) > 0;
		
		byte byte_8_15 = sys_function_key[1];
		// E.g. byte 1 = 0x21 sets Beamforming and WNR.
		User_EQ          	 = (byte_8_15 & 0x80) > 0;
		Hearing_System   	 = (byte_8_15 & 0x40) > 0;
		Beamforming    		 = (byte_8_15 & 0x20) > 0;
		Low_Cut          	 = (byte_8_15 & 0x10) > 0;
		Pure_tone        	 = (byte_8_15 & 0x08) > 0;
		MFA              	 = (byte_8_15 & 0x04) > 0;
		Pass_Through     	 = (byte_8_15 & 0x02) > 0;
		WNR              	 = (byte_8_15 & 0x01) > 0;
		
		byte byte_16_23      = sys_function_key[2];
		AEA                  = (byte_16_23 & 0x80) > 0;
		// Beyond byte 2 only single bits are read: bit 7 of bytes 6, 7, 8 and 14, bit 3 of byte 9
		// and bit 6 of byte 14.
		Zen_BB1              = (sys_function_key[6] & 0x80) > 0;
		Ear_Safe             = (sys_function_key[7] & 0x80) > 0;
		FDSG_Wave            = (sys_function_key[8] & 0x80) > 0;
		ANM                  = (sys_function_key[9] & 0x08) > 0;
		SE_Spatial_Effect    = (sys_function_key[14] & 0x80) > 0;
		SE_Motion_detection  = (sys_function_key[14] & 0x40) > 0;
	}//end constructor	
}//end class
