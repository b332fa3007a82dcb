/*
 * Finds, reads and rewrites the device name inside a customer settings image. After the image
 * header, the data is a run of records, each a one-byte id, a two-byte length and that many data
 * bytes, ended by an id of 0xFF or by the end of the stream. getDeviceNameStart and getDeviceName
 * walk those records the same way and choose the name record by image format. setDeviceName uses
 * that offset to overwrite the name in place, then recomputes the CRC and pads the result.
 * getDataByID uses the same walk to return any record's payload by id.
 */
package com.jalbetix.ota.enum_struct;

import com.jalbetix.ota.ImageStruct;
import com.jalbetix.ota.cmd_const.ImageSignature;
import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class Cust_Image
{
    //main_setting
    public final static byte CUST_IDS_BT_MAIN_SETTING = 0x0c;//12, 包括 DeviceName
    /**
     * Name record id searched when the header has a code header and format version 5; otherwise id
     * 0x0c is searched.
     */
    public final static byte CUST_IDS_NAME_SETTING_279 = 21;

    /**
     * 在指定的镜像文件: image中，为其设置新的 DeviceName:deviceName。
     * <para>image 会被直接修改，名字最多写入48个字节。</para>
     *
     * @param image
     * @param deviceName
     * @return 重新计算CRC并4字节对齐后的镜像
     * @throws Exception
     */
    public static byte[] setDeviceName(byte[] image, String deviceName) throws Exception
    {
        // Zero-filled 48-byte field: shorter names are padded with zeros, which String.trim strips
        // when the name is read back. Longer UTF-8 encodings are cut at 48 bytes, possibly in the
        // middle of a multi-byte character.
        byte[] nameBytes = new byte[48];
        byte[] tmpBytes = deviceName.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < tmpBytes.length && i < nameBytes.length; i++)
        {
            nameBytes[i] = tmpBytes[i];
        }
        // Throws when no name record is found, before the image is touched.
        int offset = getDeviceNameStart(image);
        // Writes into the caller's array, so the input image is changed even though a separate
        // result is returned.
        System.arraycopy(nameBytes, 0, image, offset, nameBytes.length);

        //如果image的包头是CODE类型，则修改的名字后，要重新计算CRC16
        byte[] result;
        // The first four bytes hold the format id, which decides which CRC routine matches the
        // header layout.
        int format_id = BitConverter.ToInt32(image, 0);
        if (ImageSignature.isCodeImage(format_id))
        {
            result = ImageStruct.computeCRC_IMG_CODE(image, true);
        } else
        {
            ImageStruct.computeCRC_IMG_DATA(image, true);
            result = ImageStruct.getImage(image);
        }
        // Pads the result so its length is a multiple of 4.
        return Utils.fourBytesAlignment(result, 4);
    }

    /**
     * Returns the absolute byte index of the 48-byte name field. The offset starts at the header
     * length and grows by 1 for each id, 2 for each length and data_len for each skipped payload.
     * Example: a 16-byte header followed by a 10-byte record with id 0x05 gives 16+1+2+10 = 29.
     * The main setting record's id and length then bring it to 32, and skipping the four leading
     * bytes gives 36. A format-5 image returns 32 directly.
     */
    public static int getDeviceNameStart(byte[] image) throws Exception
    {
        ByteArrayInputStream imageStream = new ByteArrayInputStream(image);
        try
        {
            AWDataReader reader = new AWDataReader(imageStream);
            boolean is_279 = false;
            img_header_data_t headerData = img_header_data_t.read(reader);
            if ((headerData.get_code_header() != null && headerData.get_format_version() == 5))
            {
                is_279 = true;
            }
            int offset = headerData.header_length();
            while (true)
            {
                // A byte of -1 is 0xFF, which marks the end of the records.
                byte cust_id = reader.ReadByte();
                offset += 1;
                if (cust_id != -1)
                {
                    short data_len = reader.ReadInt16();
                    offset += 2;
                    if (is_279? cust_id == CUST_IDS_NAME_SETTING_279: cust_id == CUST_IDS_BT_MAIN_SETTING)
                    {
                        //main_setting 中名字前有4个字节，279格式的名字在数据开头
                        if (!is_279)
                        {
                            offset += 4;
                        }
                        return offset;
                    }
                    else
                    {
                        // Skipping the payload keeps the reader aligned on the next record's id
                        // byte.
                        reader.ReadBytes(data_len);
                        offset += data_len;
                    }
                    // Reaching the end after a record stops the search, and the method then throws
                    // below.
                    if (reader.isEOF())
                    {
                        System.out.println("read_end_normal1");
                        break;
                    }
                } else
                {
                    System.out.println("read_end_abnormal");
                    break;
                }
            }
        } finally
        {
            // Errors from closing are ignored so they cannot replace the result or the exception
            // already in flight.
            try
            {
                imageStream.close();
            } catch (Throwable t)
            {

            }
        }
        throw new Exception("device_name_not_found");
    }

    /**
     * Uses the same record walk as getDeviceNameStart but reads the 48 name bytes and returns them
     * as trimmed UTF-8 text; for the 0x0c record, the four leading bytes are skipped first.
     */
    public static String getDeviceName(byte[] image) throws Exception
    {
        ByteArrayInputStream imageStream = new ByteArrayInputStream(image);
        try
        {
            AWDataReader reader = new AWDataReader(imageStream);
            img_header_data_t headerData = img_header_data_t.read(reader);
            boolean is_279 = ((headerData.get_code_header() != null) && (headerData.get_format_version() == 5));
            while (true)
            {
                byte cust_id = reader.ReadByte();
                if (cust_id != -1)
                {
                    short data_len = reader.ReadInt16();
                    if (is_279? cust_id == CUST_IDS_NAME_SETTING_279: cust_id == CUST_IDS_BT_MAIN_SETTING)
                    {
                        //main_setting 中名字前有4个字节
                        if (is_279) {
                            byte[] nameBytes = reader.ReadBytes(48);
                            return new String(nameBytes, StandardCharsets.UTF_8).trim();
                        } else {
                            reader.ReadBytes(4);
                            byte[] nameBytes = reader.ReadBytes(48);
                            return new String(nameBytes, StandardCharsets.UTF_8).trim();
                        }
                    } else
                    {
                        reader.ReadBytes(data_len);
                    }
                    if (reader.isEOF())
                    {
                        System.out.println("read_end_normal1");
                        break;
                    }
                } else
                {
                    System.out.println("read_end_abnormal");
                    break;
                }
            }
        } finally
        {
            try
            {
                imageStream.close();
            } catch (Throwable t)
            {

            }
        }
        throw new Exception("device_name_not_found");
    }

    /* by id to find the mapping data */
    public static byte[] getDataByID(byte data_id, byte[] image) throws Exception
    {
        // Returns the payload of the first record whose id equals data_id, with no format check;
        // the header is read only to move past it.
        ByteArrayInputStream imageStream = new ByteArrayInputStream(image);

        byte[] image_data = null;

        AWDataReader reader = new AWDataReader(imageStream);
        img_header_data_t.read(reader);
        while (true)
        {
            byte cust_id = reader.ReadByte();
            if (cust_id != -1)
            {
                short data_len = reader.ReadInt16();
                if (cust_id == data_id)
                {
                    image_data = reader.ReadBytes(data_len);
                    break;
                } else
                {
                    reader.ReadBytes(data_len);
                }
                // The loop continues only while bytes remain. Reaching the end or a 0xFF id falls
                // through to the throw, so an id that is not found always raises an exception.
                if (reader._is.available() > 0)
                {
                    continue;
                }
                System.out.println("read_end_normal1");
            } else
            {
                System.out.println("read_end_abnormal");
            }
            throw new Exception("data_not_found, cust_id="+data_id);
        }
        return image_data;
    }


}
