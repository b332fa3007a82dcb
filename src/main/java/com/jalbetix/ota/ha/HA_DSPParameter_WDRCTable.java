/*
 * Splits a flat byte image into a caller-given count of equal-size WDRC groups and rebuilds it by
 * joining each group's bytes. Each slice of size_of_element bytes goes to the group constructor,
 * which accepts only 189 or 198 bytes, so any other size fails there. getDefault makes a fresh
 * group the size that the first group serializes to.
 */
package com.jalbetix.ota.ha;

import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class HA_DSPParameter_WDRCTable {
	public static final int P1_size_of_element = 189;
	public static final int P2_size_of_element = 198;
	public static final int max_element = 16;
	
	/**
	 * The constructor overwrites both values; these defaults describe the 198-byte layout with 16
	 * groups.
	 */
	public int size_of_element = P2_size_of_element;
	public int number_of_element = max_element;
	
	public HA_DSPParameter_WDRCTable_Group[] groups;
	
	public HA_DSPParameter_WDRCTable(byte[] imageData,
			byte number_of_element,
					short size_of_element) throws Exception
	{
		ByteArrayInputStream stream = new ByteArrayInputStream(imageData);
		AWDataReader _is =new AWDataReader(stream);
		
		this.size_of_element = size_of_element;
		
		this.number_of_element = number_of_element;
		System.out.println("HA_DSPParameter_WDRCTable,size_of_element=" + size_of_element);
		System.out.println("HA_DSPParameter_WDRCTable,number_of_element=" + number_of_element);
		System.out.println("HA_DSPParameter_WDRCTable,data.length=" + imageData.length);
		
		
		// number_of_element arrives as a signed byte, so a count above 127 is negative here and
		// the array allocation throws.
		this.groups = new HA_DSPParameter_WDRCTable_Group[number_of_element];
		
		if (size_of_element!= P2_size_of_element)
		{
			ReadBody_EXV2(_is);
			
			return;
		}
		ReadBody(_is);
	}
	
	public HA_DSPParameter_WDRCTable_Group getDefault() throws Exception
	{
		if (groups==null || groups.length==0)
		{
			throw new Exception("no_first_table");
		}
		
		int data_length = groups[0].toImageData().length;
		return new HA_DSPParameter_WDRCTable_Group(data_length);
	}
	
	
	private void ReadBody_EXV2(AWDataReader _is) throws Exception
	{
		for(int number=0; number < this.number_of_element; number++)
		{
			 byte[] data = _is.ReadBytes(this.size_of_element);
			 groups[number] = new HA_DSPParameter_WDRCTable_Group(data);
		}
	}
	
	private void ReadBody(AWDataReader _is) throws Exception
	{
		for(int number=0; number < this.number_of_element; number++)
		{

			 byte[] data = _is.ReadBytes(this.size_of_element);
			 groups[number] = new HA_DSPParameter_WDRCTable_Group(data);
		}
	}
	
	public byte[] toImageData() throws Exception
	{
		List<Byte> data = new ArrayList<Byte>();
		// This is reset from the array, so the output holds groups.length groups, e.g. 16 × 198 =
		// 3168 bytes, and every slot must be filled.
		number_of_element = groups.length;
		
		for(int number=0; number < number_of_element; number++)
		{
			 byte[] group = groups[number].toImageData();
			 
			 Utils.append(data, group);
		}
		
		return Utils.toArray(data);
	}
}
