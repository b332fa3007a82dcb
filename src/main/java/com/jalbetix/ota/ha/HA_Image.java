/*
 * Parses an image into an image header, a table of 32 offset/size slots, and the payloads those
 * slots point to, then rebuilds it. read fills each non-empty slot's raw bytes and parses slots 0,
 * 1, 2 and 4 into their objects; the other slots keep their raw bytes. getImageBodyData
 * reserializes those four slots, recomputes every offset and size, and writes the table followed
 * by the payloads. toImageData then wraps that body with the header kept from read, so read must
 * come first.
 */
package com.jalbetix.ota.ha;

import com.jalbetix.ota.enum_struct.PackImageData;
import com.jalbetix.ota.enum_struct.fs_code_image_header_t;
import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class HA_Image 
{
	/**
	 * With 32 slots of two int32 fields after a 2-byte version and two reserved bytes, the slot
	 * table is 260 bytes long.
	 */
	public final static int HA_MAX_ELEMENT = 32;
	private fs_code_image_header_t _header;
	
	public final static byte HA_ID_DSP_PARAMETER =0;
	public final static byte HA_ID_APP_PARAMETER_0 =1;
	public final static byte HA_ID_WDRC_TAB =2;
	public final static byte HA_ID_MODE_EQ_TAB =3;
	public final static byte HA_ID_PASSWORD =4;
	public final static byte SE_CUST_PARAMETER =5;
	public final static byte SE_HRTF =6;
	public final static byte FDSG_DSP_PARAMETER =7;
	public final static byte FDSG_DSP_MODE_TAB =8;
	public final static byte EARZEN_DSP_MODE_TAB =9;
	
	private header_ha_fs_t _ha_fs;
	header_ha_dsp_parameter_t  _ha_dsp_parameter; 
	header_ha_app_parameter_t  _ha_app_parameter;
	header_ha_wdrc_table_t  _ha_wdrc_table;
	private header_ha_password_t  _ha_password;
	
	public String getImageVersion()
    {
        if (_header == null)
        {
            return "";
        }
        return _header.ToVersionString();
    }
	
	/**
	 * Runs a round-trip check: it parses a file, rebuilds it and prints whether the bytes match.
	 */
	public static void main(String[] args) throws Exception 
    {
		String aa_img = "D:\\Code\\test_code\\20220214_HA_wdrc\\aa.img";
		
		//檔案讀到byte array
    	byte[] data = Utils.ReadAllBytes(aa_img);
    	
    	HA_Image parser= new HA_Image();
    	parser.read(data);
    	
    	byte[] data2 = Utils.toArray(parser.toImageData());
    	
    	boolean isSame = Utils.isSame(data, data2);
    	
    	System.out.println("isSame=" + isSame);
    }

	public void read(byte[] imageData) throws Exception 
	{
		ByteArrayInputStream stream = new ByteArrayInputStream(imageData);
		AWDataReader _is =new AWDataReader(stream);
		
		this._header = fs_code_image_header_t.read(_is, true);
		
		// element offsets are relative to the start of header_ha_fs_t
		_is._is.mark(0);
		
		_ha_fs = header_ha_fs_t.read(_is);

		for(ha_block_element_t hbe : _ha_fs.element)
		{
			// Empty slots keep null data, and the null checks below use this to skip parsing them.
			if (hbe.size==0)
			{
				continue;
			}
			// ByteArrayInputStream ignores the mark's read limit, so reset returns to the table
			// start however far reading has gone. skip then moves forward by the slot offset; for
			// example, an offset of 260 lands just past the table.
			_is._is.reset();
			long skip_len = _is._is.skip(hbe.offset);
			
			System.out.println("hbe.offset=" + hbe.offset + "," + "skip_len=" + skip_len);
			hbe.data = _is.ReadBytes(hbe.size);
		}
		
		if (_ha_fs.element[0].data!=null)
		{
			_ha_dsp_parameter = header_ha_dsp_parameter_t.read(_ha_fs.element[0].data);	
		}
		
		if (_ha_fs.element[4].data!=null)
		{
			_ha_password = header_ha_password_t.read(_ha_fs.element[4].data);
		}
		
		if (_ha_fs.element[1].data!=null)
		{
			_ha_app_parameter = header_ha_app_parameter_t.read(_ha_fs.element[1].data);
		}
		
		if (_ha_fs.element[2].data!=null)
		{
			_ha_wdrc_table = header_ha_wdrc_table_t.read(_ha_fs.element[2].data);
		}
	}

	/**
	 * Returns true only when the stored password holds at least one byte after its flag byte.
	 */
	public boolean hasPassword()
	{
		if (_ha_password==null)
		{
			return false;
		}
		
		if (_ha_password.hA_PASSWORD_OBJ==null)
		{
			return false;
		}
		
		if (_ha_password.hA_PASSWORD_OBJ.Password_BYTE==null)
		{
			return false;
		}
		
		if (_ha_password.hA_PASSWORD_OBJ.Password_BYTE.size()==0)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * With no stored password this returns without checking. Otherwise the stored bytes must equal
	 * Setpassword's 35 bytes for the given text, or it throws.
	 */
	public void checkPassword(String password) throws Exception
	{
		
		if (_ha_password==null)
		{
			return;
		}
		
		if (_ha_password.hA_PASSWORD_OBJ==null)
		{
			return;
		}
		
		if (_ha_password.hA_PASSWORD_OBJ.Password_BYTE==null)
		{
			return;
		}
		
		if (_ha_password.hA_PASSWORD_OBJ.Password_BYTE.size()==0)
		{
			return;
		}
		
		byte[] saved_password = Utils.toArray(_ha_password.hA_PASSWORD_OBJ.Password_BYTE);
		byte[] new_password = HA_PASSWORD_OBJ.Setpassword(password);
		
		boolean isSame = Utils.isSame(saved_password, new_password);
		if (!isSame)
		{
			throw new Exception("check_password_fail");
		}
		
		System.out.println("password ok");
	}
	
	public List<Byte> toImageData() throws Exception
	{
		List<Byte> entry = getImageBodyData();
		return PackImageData.packHeaderBody(_header,entry);
	}
	
	private List<Byte> getImageBodyData() throws Exception
	{
		if (_ha_wdrc_table==null)
		{
			throw new Exception("no_data=ha_wdrc_table");
		}
		
		if (_ha_password==null)
		{
			throw new Exception("no_data=_ha_password");
		}
		
		
		//HA_ID_DSP_PARAMETER
		_ha_fs.element[0].data = _ha_dsp_parameter.toImageData();		
		
		//HA_ID_APP_PARAMETER_0
		_ha_fs.element[1].data = _ha_app_parameter.toImageData();
		
		//HA_ID_WDRC_TAB
		_ha_fs.element[2].data = _ha_wdrc_table.toImageData();
		
		//HA_ID_PASSWORD
		_ha_fs.element[4].data = _ha_password.toImageData();
		
		// element data follows the header_ha_fs_t table
		int current_offset = _ha_fs.toImageData().length;
		// Offsets are assigned in slot order after the table. For example, slot 0 of 100 bytes
		// gets offset 260 and the next non-empty slot gets 360; empty slots get offset 0 and size
		// 0.
		for(int i=0;i < _ha_fs.element.length;i++)
		{
			ha_block_element_t hbe = _ha_fs.element[i];
			
			if (hbe.data == null || hbe.data.length == 0 )
			{
				hbe.offset = 0;
				hbe.size = 0;
				continue;
			}
			
			hbe.size = hbe.data.length;
			hbe.offset = current_offset;
			
			current_offset+=hbe.size;
		}
		List<Byte> body = new ArrayList<Byte>();
		// The table is serialized after the loop so that it carries the new offsets and sizes.
		Utils.append(body, _ha_fs.toImageData());
		
		for(ha_block_element_t hbe : _ha_fs.element)
		{
			// Offset 0 marks an empty slot. Payloads are appended in slot order, which matches the
			// ascending offsets assigned above.
			if (hbe.offset==0)
			{
				continue;
			}
			
			if (hbe.size<=0)
			{
				continue;
			}
			
			if (hbe.data==null)
			{
				continue;
			}
			
			if (hbe.data.length<=0)
			{
				continue;
			}
			
			Utils.append(body, hbe.data);
		}
		
		return body;
	}
	
	public static class ha_block_element_t
	{
		public byte[] data;
		public int offset;
		public int size;
	}
	
	public static class header_ha_fs_t
	{
		public short hdr_version;
		public byte reserved_0;
		public byte reserved_1;
		/**
		 * Slots are created in the constructor so that read can set their fields directly.
		 */
		public ha_block_element_t[] element = new ha_block_element_t[HA_MAX_ELEMENT];
		
		public header_ha_fs_t()
		{
			for(int i=0;i < element.length;i++)
			{
				element[i] = new ha_block_element_t();
			}
		}
		
		public static header_ha_fs_t read(AWDataReader _is) throws Exception
		{
			header_ha_fs_t fs = new header_ha_fs_t();
			fs.hdr_version = _is.ReadInt16();
			fs.reserved_0 = _is.ReadByte();
			fs.reserved_1 = _is.ReadByte();
			for(int i=0;i < fs.element.length;i++)
			{
				fs.element[i].offset = _is.ReadInt32();
				fs.element[i].size = _is.ReadInt32();
			}
			return fs;
		}
		
		public byte[] toImageData()
		{
			List<Byte> data = new ArrayList<Byte>();
			// The write order mirrors read: version, two reserved bytes, then offset and size for
			// each slot. BitConverter's byte order must agree with AWDataReader for the round trip
			// to match.
			Utils.append(data, BitConverter.GetBytes(hdr_version));
			data.add(reserved_0);
			data.add(reserved_1);
			for(ha_block_element_t hbe : element)
			{
				Utils.append(data, BitConverter.GetBytes(hbe.offset));
				Utils.append(data, BitConverter.GetBytes(hbe.size));
			}
			return Utils.toArray(data);
		}
	}
}
