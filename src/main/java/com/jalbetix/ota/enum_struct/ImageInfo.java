/*
 * Holds one image's bytes together with the header details and version strings parsed from it.
 * isCPT reads the rsvd8 marker of the final code header, or of the last cascade header, for the
 * three code image kinds. getCustomerVersion turns the packed customer_version int into dotted
 * text, and getVersionOptionalData joins the two version strings for display.
 */
package com.jalbetix.ota.enum_struct;

import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

/**
 * To hold the image data and version info.
 */
public class ImageInfo
{
    public FileSystemTable.ImageName name = FileSystemTable.ImageName.UNKNOW;
    public String local_filename = "";      //本地镜像文件名
    public byte[] data;  //镜像数据

    public boolean is_code_format = false;  //镜像内容是否是elf代码
    public fs_code_image_header_t _code_image_header; //如果镜像内容是elf代码, 则处于尾部的有一个最终fs_code_image_header_t header
    public fs_code_image_header_t[] _cascade_code_image_header; //镜像被拆分后的得到的fs_code_image_header_t列表。

    public byte[] image_signature; //镜像signature, 4 bytes
    public short format_version; //imge format version
    public String image_version;//依据图片数据提取的硬件版本号。
    public String optional_data;//依据图片数据提取的可选数据。

    public int customer_version;

    /**
     * 判断镜像文件是否是CPT（cascade parity table）镜像文件(rsvd8=0xec(-20))<br>
     * rsvd8!=0, 说明是code镜像，rsvd8=0xec的code镜像属于 CPT镜像
     */
    public boolean isCPT()
    {
        //目前，只有MCU_CODE, DSP_CODE, DHA_CODE 用了code镜像的rsvd8 cpt标记。
        if (name == FileSystemTable.ImageName.MCU_CODE || name == FileSystemTable.ImageName.DSP_CODE
                || name == FileSystemTable.ImageName.DHA_CODE) {
            // 0xEC is -20 as a byte. The final header is checked first, and when it lacks the
            // marker, the last cascade header decides.
            if (_code_image_header != null && _code_image_header.getRsvd8() == (byte) 0xec) {
                return true;
            }
            if (_cascade_code_image_header != null) {
                if (_cascade_code_image_header.length > 0) {
                    fs_code_image_header_t tmpFH = _cascade_code_image_header[_cascade_code_image_header.length - 1];
                    return tmpFH.getRsvd8() == (byte) 0xec;
                }
            }
        }
        return false;
    }

    /* parsing customer version*/
    public String getCustomerVersion()
    {
        // -1 means there is no customer version, giving an empty string.
        if (customer_version == -1)
        {
            return "";
        }

        // The bytes are reversed before printing, so the dotted parts come out in the reverse of
        // GetBytes' byte order.
        byte[] nums = Utils.getReverseCopy(BitConverter.GetBytes(customer_version));

        StringBuilder loStringBuilder = new StringBuilder();
        for (int i=0;i<nums.length;i++)
        {
            if (loStringBuilder.length()>0)
                loStringBuilder.append(".");
            try
            {
                // Each byte is paired with a zero byte and read through ToInt16 rather than
                // appended directly, because appending a byte would print values above 0x7F as
                // negative numbers.
                loStringBuilder.append(
                        BitConverter.ToInt16(new byte[]{
                                nums[i],
                                (byte) 0
                        }, 0)
                );
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return loStringBuilder.toString();
    }

    public String getVersionOptionalData()
    {
        StringBuilder loStringBuilder = new StringBuilder();
        if (image_version!=null)
            loStringBuilder.append(image_version.trim());
        // The CRLF separator is added only when image_version is non-empty after trimming, so
        // optional_data on its own has no leading line break.
        if (loStringBuilder.length()>0)
            loStringBuilder.append("\r\n");
        if (optional_data!=null)
            loStringBuilder.append(optional_data.trim());
        return loStringBuilder.toString();
    }

    @Override
    public String toString()
    {
        return String.format("name=%s,image_version=%s", name, image_version);
    }
}
