/*
 * Reads and writes the optional records that can follow a code image header. Each record is an id
 * byte, a length byte and then that many content bytes. fetch_optional_data walks a buffer, keeps
 * every record through addData and builds display_text, which has one line per known id. Records
 * are kept by id in _dicData, and _listIdSeq holds the order in which ids first appeared. toBytes
 * writes them back in that order, except that it first moves the customer version record to the
 * front.
 */
package com.jalbetix.ota.enum_struct;

import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 在代码区域，后面可以添加可变长的OptionalInformation
 */
public class OptionalInformation {

    /**
     * Record ids; fetch_optional_data gives each of these its own text format, and ids outside
     * this set are stored but not shown.
     */
    public static final byte ID_01_commit_tag_type = 0x01;
    public static final byte ID_02_commit_date_type = 0x02;
    public static final byte ID_03_commit_short_type = 0x03;
    public static final byte ID_04_commit_version_type = 0x04;
    public static final byte ID_05_sdk_name_type = 0x05;
    public static final byte ID_06_sdk_version_type = 0x06;
    public static final byte ID_07_customer_version_type = 0x07;
    public static final byte ID_08_sdk_commit_date = 0x08;
    public static final byte ID_09_sdk_commit_short = 0x09;

    /**
     * 保持顺序的ID顺序, 输出的时候，按照添加的顺序输出
     */
    List<Byte> _listIdSeq = new ArrayList<>();

    /**
     * 数据内容
     */
    HashMap<Byte, byte[]> _dicData = new HashMap<>();

    /**
     * Set only by fetch_optional_data, so it stays empty for an instance built with the
     * no-argument constructor.
     */
    public String display_text = "";

    public OptionalInformation() {

    }

    /**
     * 如果内建有optional_data，需执行这里
     */
    public OptionalInformation(byte[] optional_data) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(optional_data);
        fetch_optional_data(new AWDataReader(bais));
    }

    /**
     * The int is stored as the bytes from BitConverter.GetBytes; if the id is already present, it
     * keeps its earlier position in the output order.
     */
    public void setCustomerVersion(int value) {
        if (!_listIdSeq.contains(ID_07_customer_version_type)) {
            _listIdSeq.add(ID_07_customer_version_type);
        }
        _dicData.put(ID_07_customer_version_type, BitConverter.GetBytes(value));
    }

    /**
     * Returns -1 when no customer version record exists; otherwise the stored bytes are decoded
     * from offset 0.
     */
    public int getCustomerVersion() throws Exception {
        if (_dicData.containsKey(ID_07_customer_version_type)) {
            return BitConverter.ToInt32(_dicData.get(ID_07_customer_version_type), 0);
        } else {
            return -1;
        }
    }

    /**
     * Loops until the reader is exhausted, reading one id byte and one length byte for each
     * record, and replaces display_text only after the whole buffer is consumed.
     */
    public void fetch_optional_data(AWDataReader reader) throws Exception {
        StringBuilder sb = new StringBuilder();
        byte id;
        byte l;
        byte[] bt;
        String s;
        StringBuilder fullStr = new StringBuilder();
        while (!reader.isEOF()) {
            id = reader.ReadByte();
            // A zero id as the very last byte ends parsing; a zero id with data after it still has
            // its length byte read.
            if (id == 0) {
                if (reader.isEOF()) {
                    break;
                }
            }
            l = reader.ReadByte();
            // A zero-length record is skipped entirely, so a padding pair of 00 00 stores nothing
            // and adds no text.
            if (l == 0) {
                continue;
            }
            // The length byte is signed in Java, so it is read unsigned, up to 255.
            bt = reader.ReadBytes(l & 0xFF);
            // Stored before formatting, so unknown ids are still kept and can be written out again
            // by toBytes.
            addData(id, bt);
            s = new String(bt, StandardCharsets.UTF_8);
            if (id == ID_01_commit_tag_type) {

                // The commit tag is printed without a key and is left out when it is only
                // whitespace.
                if (s.trim().length() > 0) {
                    fullStr.append(s).append("\r\n");
                }

            } else if (id == ID_02_commit_date_type) {
                fullStr.append("commit_date").append("=").append(s).append("\r\n");

            } else if (id == ID_03_commit_short_type) {
                fullStr.append("commit_hash").append("=").append(s).append("\r\n");

            } else if (id == ID_04_commit_version_type) {
                //  这里保存的版本在读取的时候，需要反向
                bt = Utils.getReverseCopy(bt);
                // The bytes are reversed before they are hex-formatted with the dashes stripped,
                // so the printed order is the reverse of the stored order.
                fullStr.append("commit_version").append("=").append(BitConverter.ToString(bt).replace("-", "")).append("\r\n");

            } else if (id == ID_05_sdk_name_type) {
                fullStr.append("sdk_name").append("=").append(s).append("\r\n");

            } else if (id == ID_06_sdk_version_type) {
                fullStr.append("sdk_version").append("=").append(s).append("\r\n");

            } else if (id == ID_07_customer_version_type) {
                // Reversed like commit_version before Utils.toVersionText formats it.
                bt = Utils.getReverseCopy(bt);
                fullStr.append("customer_version").append("=").append(Utils.toVersionText(bt)).append("\r\n");

            } else if (id == ID_08_sdk_commit_date) {
                fullStr.append("sdk_commit_date").append("=").append(s).append("\r\n");

            } else if (id == ID_09_sdk_commit_short) {
                fullStr.append("sdk_commit_short").append("=").append(s).append("\r\n");

            }
        }
        this.display_text = fullStr.toString();
    }

    /**
     * 添加Optinal信息
     */
    public void addData(byte id, byte[] content) {
        // A repeated id keeps its first position, and its new content replaces the old.
        if (!_listIdSeq.contains(id)) {
            _listIdSeq.add(id);
        }
        /*  目前没有支持多个相同ID的情况   */
        _dicData.put(id, content);

    }

    /**
     * optional_data 末尾要对齐16字节边界
     */
    public byte[] toBytes(int optionalDataLength) throws Exception {
        /*  CUSTOMER_VERSION 要放到第一个  */
        if (_listIdSeq.contains(ID_07_customer_version_type)) {
            // The cast selects remove(Object); without it the byte would widen to an int and
            // remove the element at index 7 instead.
            _listIdSeq.remove((Object) ID_07_customer_version_type);
            _listIdSeq.add(0, ID_07_customer_version_type);
        }

        // Each id in _listIdSeq is encoded as id, length and content.
        List<Byte> list = new ArrayList<>();

        for (Byte id :
                _listIdSeq) {
            byte[] datatmp = _dicData.get(id);
            // The length must fit in one byte, so content stays within 255 bytes if it is to read
            // back the same way.
            byte l = (byte) datatmp.length;
            list.add(id);
            list.add(l);
            for (byte btb :
                    datatmp) {
                list.add(btb);
            }
        }

        // If the records exceed the requested size, the size becomes the encoded size rounded up
        // to a multiple of 16, e.g. 37 bytes gives 37 % 16 = 5, so 11 is added for 48; a size that
        // already fits is used as given, without rounding.
        if (list.size() > optionalDataLength) {
            optionalDataLength = list.size();
            /*  在文件中保存optional_data需要16字节对齐    */
            if (optionalDataLength % 16 != 0) {
                optionalDataLength += optionalDataLength % 16 > 0 ? (16 - optionalDataLength % 16) : optionalDataLength % 16;
            }
        }
        if (list.size() > optionalDataLength) {
            throw new Exception("OptionalInformation len exceed " + optionalDataLength);
        }
        // The total encoded record data, before padding, may not exceed 128 bytes.
        if (list.size() > 0x80) {
            throw new Exception("OptionalInformation length exceed 128");
        }
        // Bytes past the records stay zero and are read back as skipped 00 00 pairs, or as a final
        // lone zero id.
        byte[] bt = new byte[optionalDataLength];
        for (int i = 0; i < list.size(); i++) {
            bt[i] = list.get(i);
        }
        return bt;

    }
}
