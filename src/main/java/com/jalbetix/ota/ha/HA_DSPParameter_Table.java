package com.jalbetix.ota.ha;

import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses and rebuilds the hearing-aid DSP parameter block, whose layout grew in three steps. A V1
 * image ends after HA_Debug_Print_Switch, V2 adds the PEQ band and a reserved byte, and V3 adds
 * the AEA fields and the beamforming table. Fields of a version that is not present stay null.
 */
public class HA_DSPParameter_Table {
	//uint8_t[3] version;
	byte[] version;
	
	//uint8_t[3] gcFdThresholdBase;
	byte[] gcFdThresholdBase;
	
	//uint8_t[3] gcFdThresholdSlope;
	byte[] gcFdThresholdSlope;
	
	//uint8_t Speaker_Current;
	byte Speaker_Current;
	//uint8_t AFC_Filter_Type;
	byte AFC_Filter_Type;
	//uint8_t Feedback_gain_shift;
	byte Feedback_gain_shift;
	
	//uint8_t[3] NLMS_Epsilon;
	byte[] NLMS_Epsilon;
	
	//uint8_t A2DP_WDRC_Gain;
	byte A2DP_WDRC_Gain;	
	//uint8_t SCO_WDRC_Gain;
	byte SCO_WDRC_Gain;	
	//uint8_t VP_WDRC_Gain;
	byte VP_WDRC_Gain;
	
	//uint8_t[3] Ges_Smoothing_Factor;
	byte[] Ges_Smoothing_Factor;
	
	//uint8_t[3] gcIndMinThreshold;
	byte[] gcIndMinThreshold;
	
	//uint8_t Vendor_EQ_Switch;
	byte Vendor_EQ_Switch;
	
	//uint8_t[18] DSP_Param_Vendor_EQ;
	byte[] DSP_Param_Vendor_EQ;
	
	//uint8_t LowCut_Off_Gain;
	byte LowCut_Off_Gain;
	//uint8_t LowCut_On_Gain;
	byte LowCut_On_Gain;
	
	//uint8_t NRBG_Switch;
	byte NRBG_Switch;
	//uint8_t NRBG_Level;
	byte NRBG_Level;
	
	//uint8_t Band_Count;
	byte Band_Count;
	//uint8_t Knee_Point_Count;
	byte Knee_Point_Count;
	
	//uint8_t MEQ_Switch;
	byte MEQ_Switch;
	
	//uint8_t HA_Debug_Print_Switch;
	byte HA_Debug_Print_Switch;
	
	// V2
	//uint8_t[8] Vendor_PEQ_Band;
	byte[] Vendor_PEQ_Band;
	byte Reserved_2;
	
	// V3
	//uint8_t[9] AEA_Table;
	byte[] AEA_Table;
	
	//uint8_t AEA_EQ_Switch;
	byte AEA_EQ_Switch;
	
	//uint8_t[18] DSP_Param_AEA_EQ;
	byte[] DSP_Param_AEA_EQ;
	
	//uint8_t[5] Reserved_8;
	byte[] Reserved_8;
	
	//uint8_t[16] Volume;
	byte[] Volume;
	
	//uint8_t[8] AEA_PEQ_Band;
	byte[] AEA_PEQ_Band;
	
	//uint8_t Reserved_10;
	byte Reserved_10;
	//uint8_t[2] Beamforming_dual_mic_distance;
	byte[] Beamforming_dual_mic_distance;
	
	// 68 entries of 3 bytes each
	List<byte[]> Beamforming_Table = new ArrayList<byte[]>();
	
	
	/**
	 * Fields are read strictly in declaration order, so moving or resizing one shifts every later
	 * field and toImageData must change in step. A V1 image is 48 bytes, V2 is 57 bytes, and V3 is
	 * 57 + 60 + 204 = 321 bytes.
	 */
	public HA_DSPParameter_Table(byte[] imageData) throws Exception
	{
		ByteArrayInputStream stream = new ByteArrayInputStream(imageData);
		AWDataReader _is =new AWDataReader(stream);
		
		version = _is.ReadBytes(3);
		gcFdThresholdBase = _is.ReadBytes(3);
		gcFdThresholdSlope = _is.ReadBytes(3);
		Speaker_Current = _is.ReadByte();
		AFC_Filter_Type = _is.ReadByte();
		Feedback_gain_shift = _is.ReadByte();
		NLMS_Epsilon = _is.ReadBytes(3);
		A2DP_WDRC_Gain = _is.ReadByte();
		SCO_WDRC_Gain = _is.ReadByte();
		VP_WDRC_Gain = _is.ReadByte();
		Ges_Smoothing_Factor = _is.ReadBytes(3);
		gcIndMinThreshold = _is.ReadBytes(3);
		Vendor_EQ_Switch = _is.ReadByte();
		DSP_Param_Vendor_EQ = _is.ReadBytes(18);
		LowCut_Off_Gain = _is.ReadByte();
		LowCut_On_Gain = _is.ReadByte();
		NRBG_Switch = _is.ReadByte();
		NRBG_Level = _is.ReadByte();
		Band_Count = _is.ReadByte();
		Knee_Point_Count = _is.ReadByte();
		MEQ_Switch = _is.ReadByte();
		HA_Debug_Print_Switch = _is.ReadByte();
		
		// The end of the stream is the only version marker used here, because the version bytes
		// are never consulted. A block cut off partway through a later version's fields fails
		// inside ReadBytes and is not treated as a shorter version.
		if (_is.isEOF())
		{
			//讀到結尾
			return;
		}
		System.out.println("read_HA_DSPParameter_Table_V2");
		
		Vendor_PEQ_Band = _is.ReadBytes(8);
		Reserved_2 = _is.ReadByte();
		
		if (_is.isEOF())
		{
			//讀到結尾
			return;
		}
		System.out.println("read_HA_DSPParameter_Table_V3");
		AEA_Table = _is.ReadBytes(9);
		AEA_EQ_Switch = _is.ReadByte();
		DSP_Param_AEA_EQ = _is.ReadBytes(18);
		Reserved_8 = _is.ReadBytes(5);
		Volume = _is.ReadBytes(16);
		AEA_PEQ_Band = _is.ReadBytes(8);
		Reserved_10 = _is.ReadByte();
		Beamforming_dual_mic_distance = _is.ReadBytes(2);
		
		// There are always exactly 68 triples, 204 bytes in all, so a V3 image shorter than that
		// cannot be parsed.
		for(int i=1;i<=68;i++)
		{
			byte[] ex = _is.ReadBytes(3);
			Beamforming_Table.add(ex);
		}
	}
	
	
	/**
	 * The three bytes are combined little-endian, each taken unsigned.
	 */
	public int getVersion()
	{
		return ((version[2] & 0xFF)<<16) | ((version[1] & 0xFF)<<8) | (version[0] & 0xFF);
	}
	
	/**
	 * This writes the fields back in the same order as the constructor. Null checks on
	 * Vendor_PEQ_Band and AEA_Table decide where the output ends, so a V1 or V2 block round-trips
	 * to its original length.
	 */
	public byte[] toImageData() throws Exception
	{
		List<Byte> data = new ArrayList<Byte>();
		Utils.append(data, version);
		//uint8_t[3] gcFdThresholdBase;
		Utils.append(data,gcFdThresholdBase);
		//uint8_t[3] gcFdThresholdSlope;
		Utils.append(data,gcFdThresholdSlope);
		//uint8_t Speaker_Current;
		data.add(Speaker_Current);
		//uint8_t AFC_Filter_Type;
		data.add(AFC_Filter_Type);
		//uint8_t Feedback_gain_shift;
		data.add(Feedback_gain_shift);
		
		//uint8_t[3] NLMS_Epsilon;
		Utils.append(data, NLMS_Epsilon);
		
		//uint8_t A2DP_WDRC_Gain;
		data.add(A2DP_WDRC_Gain);
		//uint8_t SCO_WDRC_Gain;
		data.add(SCO_WDRC_Gain);
		//uint8_t VP_WDRC_Gain;
		data.add(VP_WDRC_Gain);
		
		//uint8_t[3] Ges_Smoothing_Factor;
		Utils.append(data, Ges_Smoothing_Factor);
		
		//uint8_t[3] gcIndMinThreshold;
		Utils.append(data, gcIndMinThreshold);
		
		//uint8_t Vendor_EQ_Switch;
		data.add(Vendor_EQ_Switch);
		
		//uint8_t[18] DSP_Param_Vendor_EQ;
		Utils.append(data, DSP_Param_Vendor_EQ);
		//uint8_t LowCut_Off_Gain;
		data.add(LowCut_Off_Gain);
		//uint8_t LowCut_On_Gain;
		data.add(LowCut_On_Gain);
		
		//uint8_t NRBG_Switch;
		data.add(NRBG_Switch);
		//uint8_t NRBG_Level;
		data.add(NRBG_Level);
		
		//uint8_t Band_Count;
		data.add(Band_Count);
		//uint8_t Knee_Point_Count;
		data.add(Knee_Point_Count);
		
		//uint8_t MEQ_Switch;
		data.add(MEQ_Switch);
		
		//uint8_t HA_Debug_Print_Switch;
		data.add(HA_Debug_Print_Switch);
		
		if (Vendor_PEQ_Band==null)
		{
			return Utils.toArray(data);
		}
		
		//uint8_t[8] Vendor_PEQ_Band;
		Utils.append(data, Vendor_PEQ_Band);
		data.add(Reserved_2);
		
		if (AEA_Table==null)
		{
			return Utils.toArray(data);
		}
		
		Utils.append(data, AEA_Table);
		data.add(AEA_EQ_Switch);
		Utils.append(data, DSP_Param_AEA_EQ);
		Utils.append(data, Reserved_8);
		Utils.append(data, Volume);
		Utils.append(data, AEA_PEQ_Band);
		data.add(Reserved_10);
		Utils.append(data, Beamforming_dual_mic_distance);
		
		for (byte[] ex :Beamforming_Table)
		{
			Utils.append(data, ex);
		}
				
		return Utils.toArray(data);
	}
}
