/*
 * Parses and serializes a firmware image header that comes in two layouts, chosen by its leading
 * signature. read peeks the signature, rewinds, and then either hands the stream to
 * fs_code_image_header_t or fills this object's own fixed fields. The getters, header_length and
 * toBytes prefer the code header when one was parsed and fall back to the plain fields otherwise.
 * isImageDataOK checks the plain signature field and, when a table entry is given, compares the
 * image signature with it.
 */
package com.jalbetix.ota.enum_struct;

import com.jalbetix.ota.cmd_const.ImageSignature;
import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayOutputStream;

public class img_header_data_t
{
    /**                     <br/>
    * 数据镜像文件标识符      <br/>
    * 'P','X','D','C'         <br/>
    */
    public int signature;
    /**  格式化版本  */
    public short format_version;
    /** 镜像数据crc校验值  */
    public short crc16;
    /**  相关image的標識符  */
    public short image_signature;
    /**  image版本号  [0]= project ,[1]=version  */
    public byte[] image_version = new byte[2];
    /**  image data length  */
    public int image_length;
    /**
     * Size in bytes of the plain layout read below: 4 signature + 2 format version + 2 crc + 2
     * image signature + 2 version bytes + 4 length = 16.
     */
    public int HeaderLength = 16;


    /**代碼鏡像頭  */
    private fs_code_image_header_t _code_header;

    public fs_code_image_header_t get_code_header() {
        return  _code_header;
    }

    public short get_image_signature (){
        if (_code_header == null)
        {
            return image_signature;
        }
        else
            {
            return  _code_header.getImageSignature();
        }
    }

    public short get_format_version (){
        if (_code_header == null)
        {
            return format_version;
        }
        else
        {
            return _code_header.getFormatVersion();
        }
    }

    public img_header_data_t (){
    }

    public static img_header_data_t read( AWDataReader r) throws Exception
    {
        int signature = r.ReadInt32();
        // The data-image branch reads the signature again as its first field, so it relies on this
        // reset to start from the same position as the peek.
        r._is.reset();
        img_header_data_t headerData = new img_header_data_t();
        if(ImageSignature.isCodeImage(signature))
        {
            // For code-image headers every plain field keeps its default; their values are reached
            // through the getters or get_code_header.
            headerData._code_header = fs_code_image_header_t.read(r, true);
        }
        else if(ImageSignature.isDataImage(signature))
        {
            headerData.signature = r.ReadInt32();
            headerData.format_version = r.ReadInt16();
            headerData.crc16 = r.ReadInt16();
            headerData.image_signature = r.ReadInt16();
            headerData.image_version[0] = r.ReadByte();
            headerData.image_version[1] = r.ReadByte();
            headerData.image_length = r.ReadInt32();
            return headerData;
        }
        else
        {
            // A signature that is neither a code nor a data image is rejected instead of yielding
            // an empty header.
            throw new Exception("unknow signature="+ Utils.toHex(signature));
        }
        return headerData;
    }


    public int header_length (){
        if (_code_header == null)
            return HeaderLength;
        else
            return _code_header.getLengthH();
    }

    public byte [] toBytes () throws Exception {

        if (_code_header != null)
            return _code_header.toBytes();

        ByteArrayOutputStream ms = new ByteArrayOutputStream();
        // Field order and widths follow read, so a parsed plain header serializes back in the same
        // sequence.
        ms.write(BitConverter.GetBytes(this.signature));
        ms.write(BitConverter.GetBytes(this.format_version));
        ms.write(BitConverter.GetBytes(this.crc16));
        ms.write(BitConverter.GetBytes(this.image_signature));
        ms.write(this.image_version);
        ms.write(BitConverter.GetBytes(this.image_length));
        return ms.toByteArray();
    }

    /**
     * 验证数据是否OK
     */
    public boolean isImageDataOK (FileSystemTable.FileElement currentEle){
		
		// Only the plain signature field is inspected, compared byte by byte with the fixed
		// sequence in the field's comment, in whatever byte order BitConverter produces.
		byte[] sg = BitConverter.GetBytes(this.signature);
		
		if (sg.length != 4)
            return false;
        if ((sg[0] == 0x50 &&
                sg[1] == 0x58 &&
                sg[2] == 0x44 &&
                sg[3] == 0x43) == false)
            return false;


        // With no table entry, only the signature is checked.
        if (currentEle == null)
            return true;

		byte [] bs = BitConverter.GetBytes(this.image_signature);
		// Passes only when both signature byte arrays match exactly.
		byte [] bs2 = ImageSignature.getImageSignature(currentEle);

		if (Utils.isSame(bs,bs2) == false)
            return  false;

		return true;
        }

    @Override
    public String toString()
    {
        StringBuilder s = new StringBuilder();
        try {
            // Signature and image signature are shown as their raw bytes decoded as UTF-8 text,
            // and crc16 through BitConverter.ToString; code-header values do not appear in this
            // text.
            s.append("signature="+new String(BitConverter.GetBytes(signature),"UTF-8"));
            s.append("\n");

            s.append("format_version="+this.format_version);
            s.append("\n");

            s.append( "crc16="+ BitConverter.ToString(BitConverter.GetBytes((this.crc16))));
            s.append("\n");

            s.append("image_signature="+new String(BitConverter.GetBytes(this.image_signature),"UTF-8"));
            s.append("\n");

            s.append("PRJ="+this.image_version[0]);
            s.append("\n");

            s.append("VERSION="+this.image_version[1]);
            s.append("\n");

            s.append("image_length="+this.image_length);
            s.append("\n");
            }
        catch (Exception ex)
        {
            ex.printStackTrace();
            s.append(ex.getMessage());
        }
        return  s.toString();
        }

    public String ToVersionString (){
        // Bytes are signed, so a stored value above 127 prints as negative; for example, 200 shows
        // as -56.
        return this.image_version[0]+"."+this.image_version[1];
    }

}
