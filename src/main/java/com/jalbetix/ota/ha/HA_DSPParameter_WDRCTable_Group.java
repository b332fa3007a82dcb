/*
 * Holds one WDRC group in one of two byte layouts chosen by length: 189 bytes, or 198 bytes with
 * Ges_Multiplier_shift and Level_PEQ_Band added. The int constructor fills in defaults without
 * reading any bytes, the byte[] constructor parses, and toImageData writes the fields back in the
 * same order. When writing, a null Level_PEQ_Band selects the short layout, so a group keeps the
 * size it was built or parsed with.
 */
package com.jalbetix.ota.ha;

import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One WDRC group: 1 shift byte, then 17 records of 11 bytes and a reserved byte, giving
 * 1 + 187 + 1 = 189 bytes. P2 puts a shift byte and 8 PEQ bytes before the reserved byte, for 198
 * bytes.
 */
public class HA_DSPParameter_WDRCTable_Group
{
	public byte MFA_Shift;  							// MFA_shift
	/**
	 * Both constructors make 17 records, but toImageData writes TableData.length of them, so
	 * resizing this array changes the group's byte size.
	 */
	public Group_Data[] TableData;
	// V2 = 198
	public byte Ges_Multiplier_shift; 		// Ges_Multiplier_shift
	  public byte[] Level_PEQ_Band;
	  public byte Reserved;
	
	public HA_DSPParameter_WDRCTable_Group(int data_size) throws Exception
	{
		if (data_size!=HA_DSPParameter_WDRCTable.P1_size_of_element && 
				data_size!=HA_DSPParameter_WDRCTable.P2_size_of_element)
		{
			throw new Exception("data_length_error");
		}
		
		// Each default record has attack and release 20, knee inputs 90, 80, 50 and 0 with zero
		// gain, and MPO 127.
		this.MFA_Shift = 6;
		this.TableData = new Group_Data[17];
		for(int i=0; i < TableData.length; i++)
		{
			Group_Data data = new Group_Data();
			TableData[i] = data;
			
			data.Attack_time = 20;
			data.Release_time = 20;
			data.Input_dB_1 = (byte)90;
			data.Gain_1 = 0;
			data.Input_dB_2 = (byte)80;
			data.Gain_2 = 0;
			data.Input_dB_3 = (byte)50;
			data.Gain_3 = 0;
			data.Input_dB_4  = 0;
			data.Gain_4 = 0;
			data.MPO = 127;
		}
		
		// For the 189 layout, Ges_Multiplier_shift and Reserved stay 0 and Level_PEQ_Band stays
		// null, so toImageData writes 1 + 17 × 11 + 1 = 189 bytes.
		if (data_size==HA_DSPParameter_WDRCTable.P1_size_of_element)
		{
			return;
		}
		
		this.Ges_Multiplier_shift = 11;
		// The PEQ bytes start at zero; a non-null array is what makes toImageData write the 198
		// layout.
		this.Level_PEQ_Band = new byte[8];
	}
	
	public HA_DSPParameter_WDRCTable_Group(byte[] imageData) throws Exception
	{
		if (imageData==null)
		{
			throw new Exception("data_null_error");
		}
		
		// The length is checked first, so the fixed sequence of reads below consumes exactly the
		// given bytes.
		if (imageData.length!=HA_DSPParameter_WDRCTable.P1_size_of_element && 
				imageData.length!=HA_DSPParameter_WDRCTable.P2_size_of_element)
		{
			throw new Exception("data_length_error");
		}
		
		ByteArrayInputStream stream = new ByteArrayInputStream(imageData);
		AWDataReader _is =new AWDataReader(stream);
		{
			this.MFA_Shift = _is.ReadByte();
			TableData = new Group_Data[17];
			for(int i=0; i < TableData.length; i++)
			{
				TableData[i] = new Group_Data(_is);
			}
		}
		
		if (imageData.length==HA_DSPParameter_WDRCTable.P1_size_of_element)
		{
			this.Reserved = _is.ReadByte();
			return;
		}
		
		
		// The 198 layout is 1 shift byte + 187 record bytes + 1 shift byte + 8 PEQ bytes + 1
		// reserved byte.
		this.Ges_Multiplier_shift = _is.ReadByte();
		this.Level_PEQ_Band = new byte[8];
		for(int i=0;i<Level_PEQ_Band.length;i++)
		{
			this.Level_PEQ_Band[i] = _is.ReadByte();
		}
		
		this.Reserved = _is.ReadByte();
	}
	
	public byte[] toImageData() throws Exception
	{
		List<Byte> data = new ArrayList<Byte>();
		
		data.add(this.MFA_Shift);
		
		for(int i=0; i < TableData.length; i++)
		{
			Utils.append(data, TableData[i].toImageData());
		}
		
		// The PEQ array is appended whole, so a length other than 8 changes the output size.
		if (Level_PEQ_Band == null)
		{
			data.add(this.Reserved);
			return Utils.toArray(data);
		}
		
		//uint8_t Ges_Multiplier_shift
		data.add(this.Ges_Multiplier_shift);
		//uint8_t[8] Level_PEQ_Band
		Utils.append(data, Level_PEQ_Band);	
		data.add(this.Reserved);	
		return Utils.toArray(data);
	}
	
	
	public static class Group_Data
	{
		public byte Attack_time;
		public byte Release_time;
		public byte Input_dB_1;
		public byte Gain_1;
		public byte Input_dB_2;
		public byte Gain_2;
		public byte Input_dB_3;
		public byte Gain_3;
		public byte Input_dB_4;
		public byte Gain_4;
		public byte MPO;
		/**
		 * The field order matches the reading constructor, which gives exactly 11 bytes per
		 * record.
		 */
		public byte[] toImageData()
		{
			List<Byte> data = new ArrayList<Byte>();
			data.add(Attack_time);
			data.add(Release_time);
			data.add(Input_dB_1);
			data.add(Gain_1);
			data.add(Input_dB_2);
			data.add(Gain_2);
			data.add(Input_dB_3);
			data.add(Gain_3);
			data.add(Input_dB_4);
			data.add(Gain_4);
			data.add(MPO);
			
			return Utils.toArray(data);
		}
		public String toString()
		{
			// Values print as signed bytes, so a stored 200 shows as -56.
			String text ="";
			text +="Attack_time=" + Attack_time;
			text +=",Release_time=" + Release_time;
			text +=",Input_dB_1=" + Input_dB_1;
			text +=",Gain_1=" + Gain_1;
			text +=",Input_dB_2=" + Input_dB_2;
			text +=",Gain_2=" + Gain_2;
			text +=",Input_dB_3=" + Input_dB_3;
			text +=",Gain_3=" + Gain_3;
			text +=",Input_dB_4=" + Input_dB_4;
			text +=",Gain_4=" + Gain_4;
			text +=",MPO=" + MPO;
			
			return text;
		}
		Group_Data(AWDataReader _is) throws Exception
		{
			Attack_time = _is.ReadByte();
			Release_time = _is.ReadByte();
			Input_dB_1 = _is.ReadByte();
			Gain_1 = _is.ReadByte();
			Input_dB_2 = _is.ReadByte();
			Gain_2 = _is.ReadByte();
			Input_dB_3 = _is.ReadByte();
			Gain_3 = _is.ReadByte();
			Input_dB_4 = _is.ReadByte();
			Gain_4 = _is.ReadByte();
			MPO = _is.ReadByte();
		}
		
		Group_Data()
		{
			
		}
	}
}
