/*
 * Models the fixed 48-byte header of a code image, with optional data that may follow it. read
 * parses the fields in declaration order, can also read and decode the optional data, and rejects
 * any signature that ImageSignature does not accept. toBytes writes the same fields in the same
 * order, so a parsed header can be written back. _image_offset doubles as the optional data
 * length: toBytes recomputes it from _optional_data, and the length getters add it to _size and
 * _image_length.
 */
package com.jalbetix.ota.enum_struct;

import com.jalbetix.ota.cmd_const.ImageSignature;
import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class fs_code_image_header_t {
    /**
     * The field widths 4+4+2+2+1+1+2+8+2+6×1+4+4+4+2+2 add up to 48 bytes, which is 0x30.
     */
    static public final int struct_len = 0x30;
    /**
     * Raw optional bytes; toBytes writes their length as _image_offset and appends them after the
     * header.
     */
    public byte[] _optional_data;

    private int _signature;
    private int _size;

    private short _version;//[(bit15~bit14)-压缩方式（测试） | (bit13~bit10)-前一升级cm4版本(FW1对应数字) | (bit9~bit0)-目标平台]

    private short _rsvd16;

    /*
     * 该标志为1时，表示对应升级包不能用于OTA升级，该升级包仅用于产线生产。
     */
    private byte _ota_flag;

    private byte _rsvd8;
    private short _crc16;

    private byte[] _uuid = new byte[8];

    private short _image_signature;

    /*
     * 平台号，main，sub拼接起来形成完整平台号，例如12.13.2
     */
    private byte _image_version_PRJ;

    /*
     * 基线版本号，main，sub拼接起来形成完整基线版本号，例如12.13.2
     */
    private byte _image_version_MAIN;

    /*
     * 补丁版本号，main，sub拼接起来形成完整补丁版本号，例如12.13.2
     */
    private byte _image_version_SUB;

    /*
     * 硬件接口相关版本号,index越小硬件接口越高，前一版本可向后兼容
     */
    private byte _image_version_HWAIF;

    /*
     * CT工具和DATA区版本号，集合在一起使用无法判断只是哪一部分变化
     */
    private byte _image_version_CT_DATA;

    /*
     * 编号：主次编号，index越小资源版本越小，前一版本可向后兼容
     */
    private byte _image_version_RESOURCE;
    private int _image_dest_addr;

    /*
     * MCU_CODE 镜像：表示  optional_data 长度
     * DSP_CODE，DHA_CODE 镜像：表示 loader 镜像长度
     */
    private int _image_offset;

    /*
     * MCU_CODE 镜像：表示  DFU_CODE 镜像长度
     * DSP_CODE，DHA_CODE 镜像：保留
     */
    private int _image_length;

    /*
     * 加密相关配置 标准CT工具为：0xFF AA ；反馈CT工具为：0xA1 0xA2
     */
    private short _image_encrypt_config;

    private short _image_encrypt_crc16;

    /**
     * Filled by read when it parses optional data, or by ReadImageHeader, and -1 when no customer
     * version record exists.
     */
    public int customer_version;
    public String optional_data = "";

    public byte getRsvd8() {
        return _rsvd8;
    }

    /**
     * isNotImageRaw true means the optional data follows the header in the same stream and is read
     * and decoded here.
     */
    static public fs_code_image_header_t read(AWDataReader sr, boolean isNotImageRaw) throws Exception {
        fs_code_image_header_t h = new fs_code_image_header_t();

        h._signature = sr.ReadInt32();
        // A wrong signature fails before any other field is read.
        if (!ImageSignature.isCodeImage(h._signature)) {
            throw new Exception("not_code_image");
        }
        h._size = sr.ReadInt32();
        h._version = sr.ReadInt16();
        h._rsvd16 = sr.ReadInt16();

        h._ota_flag = sr.ReadByte(); // fs_code_image_header_t.ota_flag
        h._rsvd8 = sr.ReadByte();

        h._crc16 = sr.ReadInt16();

        h._uuid = sr.ReadBytes(8);

        h._image_signature = sr.ReadInt16();

        h._image_version_PRJ = sr.ReadByte();
        h._image_version_MAIN = sr.ReadByte();
        h._image_version_SUB = sr.ReadByte();
        h._image_version_HWAIF = sr.ReadByte();
        h._image_version_CT_DATA = sr.ReadByte();
        h._image_version_RESOURCE = sr.ReadByte();

        h._image_dest_addr = sr.ReadInt32();
        h._image_offset = sr.ReadInt32();

        h._image_length = sr.ReadInt32();
        h._image_encrypt_config = sr.ReadInt16();
        h._image_encrypt_crc16 = sr.ReadInt16();

        if (isNotImageRaw && h._image_offset > 0) {
            // Optional data longer than 0x1000 (4096) bytes is rejected before it is read.
            if (h._image_offset > 0x1000) {
                throw new Exception("image_offset error : " + h._image_offset);
            }

            /*  处理optional_data   */
            h._optional_data = sr.ReadBytes(h._image_offset);
            OptionalInformation op = new OptionalInformation(h._optional_data);
            h.optional_data = op.display_text;
            h.customer_version = op.getCustomerVersion();
        } else {
            // An empty array here makes a later toBytes write _image_offset as 0 unless
            // _optional_data is replaced first.
            h._optional_data = new byte[0];
        }

        return h;
    }


    /**
     * The signature bytes must be 'P','X','A','T' in that order; a null entry checks only that,
     * otherwise _image_signature must match ImageSignature.getImageSignature(e).
     */
    public boolean isImageCodeOK(FileSystemTable.FileElement e) {
        byte[] bt = BitConverter.GetBytes(_signature);
        if (bt.length != 4) {
            return false;
        }
        if (bt[0] == 'P' && bt[1] == 'X' && bt[2] == 'A' && bt[3] == 'T') {
            /*  permit without e    */
        } else {
            return false;
        }

        if (e == null) {
            return true;
        }

        byte[] bt2 = BitConverter.GetBytes(_image_signature);
        byte[] dat = ImageSignature.getImageSignature(e);
        return Utils.isSame(bt2, dat);
    }

    /**
     * 镜像 UUID
     */
    public String getUUID() {
        // Decoded as UTF-8, so bytes that are not valid UTF-8 show as replacement characters.
        return new String(_uuid, StandardCharsets.UTF_8);
    }

    /**
     * 镜像标签
     */
    public short getImageSignature() {
        return _image_signature;
    }

    /**
     * 头部 + 离线OPT message + 代码大小
     */
    public int getLengthC() {
        // E.g. a _size of 1000 and an _image_offset of 32 give 1000 - 16 + 32 = 1016.
        return _size - 16 + _image_offset;
    }

    /**
     * @return 头部+离线OPT Message + raw code 大小
     */
    public int getLengthH() {
        return _size + _image_offset;
    }

    /**
     * 加密或压缩后的镜像长度
     */
    public int getLengthB() {

        return _image_length;
    }

    public void setLengthB(int length) {
        this._image_length = length;
    }

    /**
     * optional_data 长度
     */
    public int getLengthO() {
        return _image_offset;
    }

    /**
     * @return 完整的镜像长度
     */
    public int getLength() {
        // Full image length: e.g. a _size of 1000, an _image_offset of 32 and an _image_length of
        // 2048 give 3080.
        return _size + _image_offset + _image_length;
    }

    /**
     * 镜像头格式
     */
    public short getFormatVersion() {
        return _version;
    }

    public short getCRC1() {
        return _crc16;
    }

    public short getCRC2() {
        return _image_encrypt_crc16;
    }

    /**
     * 用于显示镜像信息
     */
    @Override
    public String toString() {

        // Writes one name=value line per field; if a conversion throws, the text built so far is
        // returned with the exception message appended.
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("_signature=");
            sb.append(new String(BitConverter.GetBytes(_signature), StandardCharsets.UTF_8));
            sb.append("\n");

            sb.append("_size=");
            sb.append(_size);
            sb.append("\n");

            sb.append("_version=");
            sb.append(_version);
            sb.append("\n");

            sb.append("_rsvd16=");
            sb.append(_rsvd16);
            sb.append("\n");

            sb.append("_ota_flag=");
            sb.append(_ota_flag);
            sb.append("\n");

            sb.append("_rsvd8=");
            sb.append(_rsvd8);
            sb.append("\n");

            sb.append("_crc16=");
            sb.append(BitConverter.ToString(BitConverter.GetBytes(_crc16)));
            sb.append("\n");

            sb.append("_uuid=");
            sb.append(BitConverter.ToString(_uuid));
            sb.append("\n");

            // The UUID is listed twice, first as hex and then as UTF-8 text.
            sb.append("_uuid=");
            sb.append(getUUID());
            sb.append("\n");

            sb.append("_image_signature=");
            sb.append(new String(BitConverter.GetBytes(_image_signature), StandardCharsets.UTF_8));
            sb.append("\n");

            sb.append("_image_version=[").append(_image_version_PRJ).append("][").append(_image_version_MAIN).append("]");
            sb.append("[").append(_image_version_SUB).append("][").append(_image_version_HWAIF).append("]");
            sb.append("[").append(_image_version_CT_DATA).append("][").append(_image_version_RESOURCE).append("]");
            sb.append("\n");

            sb.append("_image_dest_addr=");
            sb.append(_image_dest_addr);
            sb.append("\n");

            sb.append("_image_offset=");
            sb.append(_image_offset);
            sb.append("\n");

            sb.append("_image_length=");
            sb.append(_image_length);
            sb.append("\n");

            sb.append("_image_encrypt_config=");
            sb.append(_image_encrypt_config);
            sb.append("\n");

            sb.append("_image_encrypt_crc16=");
            sb.append(BitConverter.ToString(BitConverter.GetBytes(_image_encrypt_crc16)));
            sb.append("\n");


        } catch (Exception e) {
            e.printStackTrace();
            sb.append(e.getMessage());
        }
        return sb.toString();
    }

    public String ToVersionString() {
        /*  ImageVersion  */
        StringBuilder sb = new StringBuilder();
        try {
            // Each of the six version bytes is passed through a two-byte array with a zero second
            // byte and joined with dots, in PRJ, MAIN, SUB, HWAIF, CT_DATA, RESOURCE order.
            sb.append(BitConverter.ToInt16(new byte[]{_image_version_PRJ, 0}, 0));
            sb.append(".");
            sb.append(BitConverter.ToInt16(new byte[]{_image_version_MAIN, 0}, 0));
            sb.append(".");
            sb.append(BitConverter.ToInt16(new byte[]{_image_version_SUB, 0}, 0));
            sb.append(".");
            sb.append(BitConverter.ToInt16(new byte[]{_image_version_HWAIF, 0}, 0));
            sb.append(".");
            sb.append(BitConverter.ToInt16(new byte[]{_image_version_CT_DATA, 0}, 0));
            sb.append(".");
            sb.append(BitConverter.ToInt16(new byte[]{_image_version_RESOURCE, 0}, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Writes the fields in the order read parses them, giving 48 header bytes followed by any
     * optional data.
     */
    public byte[] toBytes() throws Exception {
        List<Byte> list = new ArrayList<>();
        // _image_offset 按 _optional_data 的长度重新设置
        if (_optional_data != null) {
            _image_offset = _optional_data.length;
        } else {
            _image_offset = 0;
        }
        Utils.append(list, BitConverter.GetBytes(_signature));
        Utils.append(list, BitConverter.GetBytes(_size));
        Utils.append(list, BitConverter.GetBytes(_version));
        Utils.append(list, BitConverter.GetBytes(_rsvd16));
        list.add(_ota_flag);
        list.add(_rsvd8);
        Utils.append(list, BitConverter.GetBytes(_crc16));
        Utils.append(list, _uuid);
        Utils.append(list, BitConverter.GetBytes(_image_signature));
        list.add(_image_version_PRJ);
        list.add(_image_version_MAIN);
        list.add(_image_version_SUB);
        list.add(_image_version_HWAIF);
        list.add(_image_version_CT_DATA);
        list.add(_image_version_RESOURCE);
        Utils.append(list, BitConverter.GetBytes(_image_dest_addr));
        Utils.append(list, BitConverter.GetBytes(_image_offset));
        Utils.append(list, BitConverter.GetBytes(_image_length));
        Utils.append(list, BitConverter.GetBytes(_image_encrypt_config));
        Utils.append(list, BitConverter.GetBytes(_image_encrypt_crc16));
        if (_optional_data != null && _optional_data.length > 0) {
            Utils.append(list, _optional_data);
        }

        return Utils.toArray(list);
    }
}
