/*
 * Parses and rebuilds the file system table that lists where each image lives. The layout is an
 * 8-byte header, then sixteen entries of a 32-bit offset and a 32-bit size read in a fixed order,
 * then a CRC16 over those 136 bytes. The constructor fills the named FileElement fields and the
 * _listFE list together, checks the CRC and keeps the bytes from the table start onward. toBinary
 * writes the same layout back with a fresh CRC and 0xFF padding. findFileSystemTable scans a
 * reader block by block and keeps the last table that parses.
 */
package com.jalbetix.ota.enum_struct;

import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Crc16;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FileSystemTable {
    /**
     * Each of these fields is also added to _listFE by readNext, so a change made through either
     * path is seen through both.
     */
    private final FileElement MCU_CODE = new FileElement();
    private final FileElement DSP_CODE = new FileElement();
    private final FileElement AUDIO_DATA = new FileElement();
    private final FileElement DHA_CODE = new FileElement();
    private final FileElement MP_DATA = new FileElement();
    private final FileElement CUST_DEFAULT = new FileElement();
    private final FileElement DSP_PARAM = new FileElement();
    private final FileElement DSP1_DYNAMIC_CODE = new FileElement();

    private final FileElement Customer0 = new FileElement();     //(ANC_Parameter)
    private final FileElement Customer1 = new FileElement();
    private final FileElement Customer2 = new FileElement();     //(HA_Parameter)
    private final FileElement Customer3 = new FileElement();

    private final FileElement AP_Code = new FileElement();
    private final FileElement AP_Parameter = new FileElement();
    private final FileElement NVDS = new FileElement();
    private final FileElement OTA_Tmp = new FileElement();

    private final List<FileElement> _listFE = new ArrayList<>();

    private final file_system_table_t _header;
    private final byte[] _rawData;

    public FileSystemTable(byte[] file_system_table_data) throws Exception {
        // At least 140 bytes are required; parsing itself consumes 138 (8 header, 128 entries, 2
        // CRC).
        if (file_system_table_data == null || file_system_table_data.length < (176 - 36)) {
            throw new Exception("FileSystemTable len not enough");
        }
        int offset = 0;

        //a 153-byte table starts with a 13-byte prefix
        if (file_system_table_data.length == 153) {
            offset = 13;
        }
        ByteArrayInputStream imageStream = new ByteArrayInputStream(file_system_table_data);
        AWDataReader reader = new AWDataReader(imageStream);
        //skip prefix(offset bytes)
        if (offset > 0) {
            reader._is.skip(offset);
        }
        _header = file_system_table_t.read(reader);

        // Marks the four entries whose images are code images; the flag stays on the element for
        // callers to read.
        MCU_CODE.is_code = true;
        DSP_CODE.is_code = true;
        DHA_CODE.is_code = true;
        DSP1_DYNAMIC_CODE.is_code = true;

        _listFE.clear();
        // The call order must follow the on-wire order, because each readNext consumes the next 8
        // bytes.
        readNext(MCU_CODE, ImageName.MCU_CODE, reader);
        readNext(DSP_CODE, ImageName.DSP_CODE, reader);
        readNext(AUDIO_DATA, ImageName.AUDIO_DATA, reader);
        readNext(DHA_CODE, ImageName.DHA_CODE, reader);
        readNext(MP_DATA, ImageName.MP_DATA, reader);
        readNext(CUST_DEFAULT, ImageName.CUST_DEFAULT, reader);
        readNext(DSP_PARAM, ImageName.DSP_PARAM, reader);
        readNext(DSP1_DYNAMIC_CODE, ImageName.DSP1_DYNAMIC_CODE, reader);

        // Customer0 and Customer2 are stored under ANC_Parameter and HA_Parameter. getFileElement
        // finds them by those names and returns null for ImageName.Customer0 and
        // ImageName.HA_Parameter's neighbour Customer2.
        readNext(Customer0, ImageName.ANC_Parameter, reader);
        readNext(Customer1, ImageName.Customer1, reader);

        readNext(Customer2, ImageName.HA_Parameter, reader);
        readNext(Customer3, ImageName.Customer3, reader);

        readNext(AP_Code, ImageName.AP_Code, reader);
        readNext(AP_Parameter, ImageName.AP_Parameter, reader);
        readNext(NVDS, ImageName.NVDS, reader);
        readNext(OTA_Tmp, ImageName.OTA_Tmp, reader);

        byte[] crc16_data_arr = reader.ReadBytes(2);
        reader._is.close();
        // Copies the 136 bytes from the table start, skipping any prefix, as the CRC input.
        byte[] tmp_data = new byte[136];//header 8 + 16 file elements * 8
        System.arraycopy(file_system_table_data, offset, tmp_data, 0, tmp_data.length);
        // The stored and computed CRC bytes are compared as formatted strings; any difference
        // rejects the table.
        if (!BitConverter.ToString(crc16_data_arr).equals(BitConverter.ToString(BitConverter.GetBytes(Crc16.ComputeCRC16(tmp_data)))))
            throw new Exception("File System Table CRC Error");

        // For a 153-byte input this keeps 140 bytes; for any other length, the whole input is
        // kept.
        _rawData = new byte[file_system_table_data.length - offset];
        System.arraycopy(file_system_table_data, offset, _rawData, 0, _rawData.length);
    }

    public byte[] getRawData() {
        return _rawData;
    }


    /**
     * Reads 140-byte blocks until a read or parse fails, replacing the result each time a block
     * parses. The last valid table before the first failure wins, and a bad block stops the scan
     * even if valid blocks follow it. If the very first block fails, its exception is rethrown.
     */
    public static FileSystemTable findFileSystemTable(AWDataReader awDataReader) throws Exception {
        FileSystemTable result = null;
        try {
            //keep the last table that parses, until reading fails
            while (true) {
                byte[] tmpBytes = awDataReader.ReadBytes(164 - 24);
                result = new FileSystemTable(tmpBytes);
            }
        } catch (Exception ex) {
            if (result == null) {
                throw ex;
            }
        }
        return result;
    }

    /**
     * Consumes 8 bytes, the offset and then the size, both 32-bit.
     */
    private void readNext(FileElement fe, ImageName image_name, AWDataReader reader) throws Exception {
        fe.name = image_name;
        fe.offset = reader.ReadInt32();
        fe.size = reader.ReadInt32();
        _listFE.add(fe);
    }

    /**
     * Rebuilds the table. The 8 header bytes plus 128 entry bytes give 136, and the 2-byte CRC16
     * over them brings the total to 138. Since 138 % 4 = 2, two 0xFF bytes are added for a total
     * of 140.
     */
    public byte[] toBinary() throws Exception {
        ByteArrayOutputStream tmpBAOS = new ByteArrayOutputStream();
        tmpBAOS.write(_header.toBinary());
        // Entries are written in read order, since _listFE is filled in that order.
        for (FileElement fe : _listFE) {
            tmpBAOS.write(BitConverter.GetBytes(fe.offset));
            tmpBAOS.write(BitConverter.GetBytes(fe.size));
        }

        // write crc 16
        byte[] tmpByes = tmpBAOS.toByteArray();
        tmpBAOS.write(BitConverter.GetBytes(Crc16.ComputeCRC16(tmpByes)));
        int len_ffbyte = tmpBAOS.size() % 4;

        //fill ff byte
        if (len_ffbyte > 0) {
            byte[] ffBytes = new byte[4 - len_ffbyte];
            for (int i = 0; i < ffBytes.length; i++) {
                ffBytes[i] = (byte) 0xff;
            }
            tmpBAOS.write(ffBytes);
        }

        return tmpBAOS.toByteArray();
    }

    /**
     * Linear search that returns the first entry with that name, or null.
     */
    public FileElement getFileElement(ImageName name) {
        for (FileElement fe : _listFE) {
            if (fe.name == name)
                return fe;
        }
        return null;
    }

    /**
     * Returns a new array in read order; the elements themselves are shared with this table.
     */
    public FileElement[] toFileElements() {
        return _listFE.toArray(new FileElement[0]);
    }

    @Override
    public String toString() {
        // Lists only the first seven entries plus Customer0; DHA_CODE is labelled DSP2_CODE.
        return MCU_CODE.toString() + "=MCU_CODE\n"
                + DSP_CODE.toString() + "=DSP_CODE\n"
                + AUDIO_DATA.toString() + "=AUDIO_DATA\n"
                + DHA_CODE.toString() + "=DSP2_CODE\n"
                + MP_DATA.toString() + "=MP_DATA\n"
                + CUST_DEFAULT.toString() + "=CUST_DEFAULT\n"
                + DSP_PARAM.toString() + "=DSP_PARAM\n"
                + Customer0.toString() + "=Customer0\n";
    }

    /**
     * typedef struct _file_system_table_t {
     * const uint32_t    signature;
     * const uint16_t    version;
     * const uint16_t    reserved_0;
     * } ATTR_PACKED file_system_table_t;
     */
    public static class file_system_table_t {
        int _signature;       //    const uint32_t    signature;    /**< The signature to specify that the region is the table of content */
        short _version;         //    const uint16_t    version;      /**< The file system table format version */
        short _reserved_0;      //    const uint16_t    reserved_0;   /**< Reserved for 4-byte alignment */

        /**
         * Reads 8 bytes in field order; toBinary writes them back in the same order.
         */
        public static file_system_table_t read(AWDataReader awDataReader) throws Exception {
            file_system_table_t result = new file_system_table_t();
            result._signature = awDataReader.ReadInt32();
            result._version = awDataReader.ReadInt16();
            result._reserved_0 = awDataReader.ReadInt16();
            return result;
        }

        public byte[] toBinary() throws Exception {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            os.write(BitConverter.GetBytes(_signature));
            os.write(BitConverter.GetBytes(_version));
            os.write(BitConverter.GetBytes(_reserved_0));
            return os.toByteArray();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            try {
                sb = sb.append("_signature=");
                // Shows the signature as text built from its bytes.
                sb = sb.append(new String(BitConverter.GetBytes(_signature), StandardCharsets.UTF_8));
                sb = sb.append(",_version=");
                sb = sb.append(_version);
                sb = sb.append(",_reserved_0=");
                sb = sb.append(BitConverter.ToString(BitConverter.GetBytes(_reserved_0)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return sb.toString();
        }
    }

    /**
     * The declaration order is not the table's read order, because the constructor assigns each
     * name explicitly. UNKNOW is the default for a FileElement that has not been read.
     */
    public enum ImageName {
        MCU_CODE,
        DSP_CODE,
        AUDIO_DATA,
        DHA_CODE,
        MP_DATA,
        CUST_DEFAULT,
        DSP_PARAM,
        DSP1_DYNAMIC_CODE,

        Customer0,
        Customer1,
        HA_Parameter,
        Customer3,
        ANC_Parameter,

        AP_Code,       //Application processor
        AP_Parameter,
        NVDS,
        OTA_Tmp,

        UNKNOW
    }


    /**
     * Sorting with compareTo orders entries by offset.
     */
    public static class FileElement implements Comparable<FileElement> {
        public FileSystemTable.ImageName name = ImageName.UNKNOW; //image name
        public int offset; //image offset
        public int size; //image size

        public boolean is_code = false;
        public int image_size = 0;

        /**
         * NVDS, OTA_Tmp and unread entries are never valid. Any other entry is valid unless its
         * offset or size is -1, that is, all 0xFF bytes.
         */
        public boolean isValid() {
            if (name == ImageName.OTA_Tmp)
                return false;
            if (name == ImageName.UNKNOW)
                return false;
            if (name == ImageName.NVDS)
                return false;
            return offset != -1 && size != -1;
        }

        @Override
        public String toString() {
            try {
                return String.format("[%s]%s-%s[len=%s]", name, BitConverter.ToString(BitConverter.GetBytes(offset)), BitConverter.ToString(BitConverter.GetBytes(size)), size);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "";
        }

        @Override
        public int compareTo(FileElement o) {
            // A null argument makes this element compare as greater.
            if (o == null)
                return 1;
            // Offsets compare as signed ints, so 0x80000000 and above sort before 0, and -1 sorts
            // before every non-negative offset.
            return Integer.compare(this.offset, o.offset);
        }
    }
}
