/*
 * ASCII tags that identify image types. isCodeImage and isDataImage compare 4-byte container tags
 * as ints. getImageName and getImageSignature map 2-byte section tags to and from
 * FileSystemTable.ImageName.
 */
package com.jalbetix.ota.cmd_const;

import com.jalbetix.ota.enum_struct.FileSystemTable;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

public class ImageSignature {
    /**
     * The 4-byte tags are turned into ints with BitConverter.ToInt32 and compared with the image's
     * signature.
     */
    public static byte[] IMAGE_CODE = new byte[] {'P','X','A','T'};//TAXP
    public static byte[] IMAGE_AWDC = new byte[] {'A','W','D','C'};//DCWA
    public static byte[] IMAGE_DATA = new byte[] {'P','X','D','C'};//CDXP

    public static byte[] MCU_Code = new byte[] {'M','C'};//CM
    public static byte[] DSP_Code = new byte[] {'D','C'};//CD
    /**
     * getImageSignature maps to this tag, but getImageName has no case for it, so this tag maps to
     * UNKNOW.
     */
    public static byte[] DSP1_Dynamic_Code = new byte[] {'D','3'};//3D
    public static byte[] DSP_Parameter = new byte[] {'D','P'};//PD
    public static byte[] Audio_Data = new byte[] {'A','D'};//DA
    public static byte[] DSP2_Code = new byte[] {'D','2'};//2D
    public static byte[] MP = new byte[] {'M','P'};//PM

    public static byte[] CUST_DATA = new byte[] {'C','T'};//TC
    public static byte[] CUST_0 = new byte[] {'C','0'};//0C
    public static byte[] CUST_1 = new byte[] {'C','1'};//1C
    public static byte[] CUST_2 = new byte[] {'C','2'};//2C
    public static byte[] CUST_3 = new byte[] {'C','3'};//3C

    /**
     * Used only by getImageSignature. getImageName has no case for this tag.
     */
    public static byte[] OTA_Tmp = new byte[] {'O','T'};//TO

    public static byte[] AP_Code = new byte[] {'A','C'};//CA
    public static byte[] AP_Parameter = new byte[] {'A','P'};//PA
    public static byte[] ANC_Parameter = new byte[] {'A','N'};//NA

    /**
     * Both the PXAT and AWDC tags count as code images.
     */
    public static boolean isCodeImage(int image_signature)throws Exception
    {
        if (BitConverter.ToInt32(IMAGE_CODE,0) == image_signature)
            return true;

        if (BitConverter.ToInt32(IMAGE_AWDC,0) == image_signature)
            return true;
        else
            return false;
    }
    public static boolean isDataImage(int image_signature)throws Exception
    {
        if (BitConverter.ToInt32(IMAGE_DATA,0) == image_signature)
            return true;
        else
            return false;
    }

    /**
     * Turns the short into bytes and compares them with each 2-byte tag in turn. The first match
     * wins, and a value with no match gives UNKNOW.
     */
    public static FileSystemTable.ImageName getImageName(short signature)
    {
        byte[] sign_byte = BitConverter.GetBytes(signature);
        if (Utils.isSame(sign_byte,MCU_Code))
            return FileSystemTable.ImageName.MCU_CODE;

        if (Utils.isSame(sign_byte,DSP_Code))
            return FileSystemTable.ImageName.DSP_CODE;

        if (Utils.isSame(sign_byte,DSP2_Code))
            return FileSystemTable.ImageName.DHA_CODE;

        if (Utils.isSame(sign_byte,CUST_DATA))
            return FileSystemTable.ImageName.CUST_DEFAULT;

        if (Utils.isSame(sign_byte,DSP_Parameter))
            return FileSystemTable.ImageName.DSP_PARAM;

        if (Utils.isSame(sign_byte,MP))
            return FileSystemTable.ImageName.MP_DATA;

        if (Utils.isSame(sign_byte,Audio_Data))
            return FileSystemTable.ImageName.AUDIO_DATA;

        if (Utils.isSame(sign_byte,CUST_0))
            return FileSystemTable.ImageName.Customer0;

        if (Utils.isSame(sign_byte,CUST_1))
            return FileSystemTable.ImageName.Customer1;

        // The CUST_2 tag stands for HA_Parameter, not for a Customer2 name.
        if (Utils.isSame(sign_byte,CUST_2))
            return FileSystemTable.ImageName.HA_Parameter;

        if (Utils.isSame(sign_byte,CUST_3))
            return FileSystemTable.ImageName.Customer3;

        if (Utils.isSame(sign_byte,AP_Code))
            return FileSystemTable.ImageName.AP_Code;

        if (Utils.isSame(sign_byte,AP_Parameter))
            return FileSystemTable.ImageName.AP_Parameter;

        if (Utils.isSame(sign_byte,ANC_Parameter))
            return FileSystemTable.ImageName.ANC_Parameter;

        return FileSystemTable.ImageName.UNKNOW;
    }

    /**
     * Returns the shared static array itself, so changing the result changes the constant for
     * every later caller. A name with no case here gives an empty array.
     */
    public static byte[] getImageSignature(FileSystemTable.FileElement file)
    {
        if (file.name == FileSystemTable.ImageName.MCU_CODE)
            return MCU_Code;

        if (file.name == FileSystemTable.ImageName.DSP_CODE)
            return DSP_Code;

        if (file.name == FileSystemTable.ImageName.DSP1_DYNAMIC_CODE)
            return DSP1_Dynamic_Code;

        if (file.name == FileSystemTable.ImageName.DSP_PARAM)
            return DSP_Parameter;

        if (file.name == FileSystemTable.ImageName.AUDIO_DATA)
            return Audio_Data;

        if (file.name == FileSystemTable.ImageName.DHA_CODE)
            return DSP2_Code;

        if (file.name == FileSystemTable.ImageName.MP_DATA)
            return MP;

        if (file.name == FileSystemTable.ImageName.CUST_DEFAULT)
            return CUST_DATA;

        if (file.name == FileSystemTable.ImageName.Customer0)
            return CUST_0;

        if (file.name == FileSystemTable.ImageName.Customer1)
            return CUST_1;

        if (file.name == FileSystemTable.ImageName.HA_Parameter)
            return CUST_2;

        if (file.name == FileSystemTable.ImageName.Customer3)
            return CUST_3;

        if (file.name == FileSystemTable.ImageName.OTA_Tmp)
            return OTA_Tmp;

        if (file.name == FileSystemTable.ImageName.AP_Code)
            return AP_Code;

        if (file.name == FileSystemTable.ImageName.AP_Parameter)
            return AP_Parameter;

        if (file.name == FileSystemTable.ImageName.ANC_Parameter)
            return ANC_Parameter;

        return new byte[0];
    }
}
