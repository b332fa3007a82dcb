/*
 * Holds a stored password record as one flag byte plus password bytes, and derives the 35-byte
 * form of a text password for comparison.
 */
package com.jalbetix.ota.ha;

import com.jalbetix.ota.util.Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class HA_PASSWORD_OBJ {

	public byte HAS_HA_Password;   // flash 中是否已有存密碼
	public List<Byte> Password_BYTE; 
	private final int size_of_element = 36;
	
	private byte[] content = new byte[size_of_element]; // 長度36
	
	public HA_PASSWORD_OBJ()
	{
		init_val();
	}
	
	/**
	 * A null array becomes 36 zero bytes; otherwise the caller's array is kept, not copied.
	 */
	public HA_PASSWORD_OBJ(byte[] content)
	{
		this.content = content;
		
		if (this.content==null)
		{
			this.content = new byte[size_of_element];
		}
		
		init_val();
	}
	
	
	private void init_val()
	{
		Password_BYTE = new ArrayList<Byte>();
		
		// Byte 0 becomes the flag and the rest go to Password_BYTE, which is 35 bytes for a
		// 36-byte record.
		for (int i=0; i<content.length;i++)
		{
			if (i== 0)
			{
				HAS_HA_Password = content[i];
				continue;
			}
			
			Password_BYTE.add(content[i]);
		}
	}
	
    byte[] toBinaryData()
    {
    	List<Byte> data = new ArrayList<Byte>();
    	data.add(HAS_HA_Password);
    	data.addAll(Password_BYTE);
    	return Utils.toArray(data);
    }

    /**
     * The result is the 32 SHA-256 bytes, then the signed sum of the even-index bytes cut to one
     * byte, then the signed sum of all bytes cut to one byte, then a zero. For example, an
     * even-index sum of 300 is stored as 44.
     */
    public static byte[] Setpassword(String password) throws Exception
    {
    	byte[] a = shaEncrypt(password);
        
        List<Byte> bb = new ArrayList<Byte>();
		
		int dst_loop = 32;
		for(int i=0;i< dst_loop;i++)
		{
			bb.add(a[i]);
		}  
		
		int sumValue = 0;
		
		for(int i=0;i< a.length;i+=2)
		{
			sumValue += a[i];
		}
		
		bb.add((byte)sumValue);
		
		// keeps accumulating, so this byte is the sum of all digest bytes
		for(int i=1;i< a.length;i+=2)
		{
			sumValue += a[i];
		}
		
		bb.add((byte)sumValue);

		bb.add((byte)0);
         
        return Utils.toArray(bb);
    }
    
    private static byte[] shaEncrypt(String inputStr) throws Exception
    {
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		messageDigest.reset();
		byte[] resultArray = messageDigest.digest(inputStr.getBytes(StandardCharsets.UTF_8));
        
        return resultArray;
    }
}
