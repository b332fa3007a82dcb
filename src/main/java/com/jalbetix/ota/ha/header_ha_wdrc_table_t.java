/*
 * Reads and writes a WDRC table block whose header holds a version byte, an element count byte and
 * a 16-bit element size, followed by count-times-size content bytes that HA_DSPParameter_WDRCTable
 * splits into elements. toImageData takes the count from the table and derives the element size by
 * dividing the serialized length by it. It rejects content that does not divide evenly.
 */
package com.jalbetix.ota.ha;

import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class header_ha_wdrc_table_t {
    public byte hdr_version;
    public byte number_of_element;
    public short size_of_element;
    public byte[] content;
    public HA_DSPParameter_WDRCTable DSPParameter_WDRCTable;//wide dynamic range compression

    public static header_ha_wdrc_table_t read(byte[] data) throws Exception {
        if (data == null) {
            throw new Exception("no_data=header_ha_eq_table_t");
        }
        header_ha_wdrc_table_t tb = new header_ha_wdrc_table_t();
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        AWDataReader reader = new AWDataReader(bis);

        tb.hdr_version = reader.ReadByte();
        tb.number_of_element = reader.ReadByte();
        tb.size_of_element = reader.ReadInt16();
        // The content length is the product, so 10 elements of 34 bytes read 340 bytes.
        tb.content = reader.ReadBytes(tb.number_of_element * tb.size_of_element);
        tb.DSPParameter_WDRCTable = new HA_DSPParameter_WDRCTable(tb.content, tb.number_of_element, tb.size_of_element);

        return tb;
    }

    public byte[] toImageData() throws Exception {
        if (DSPParameter_WDRCTable == null) {
            throw new Exception("no_data=DSPParameter_WDRCTable");
        }
        this.content = this.DSPParameter_WDRCTable.toImageData();
        this.number_of_element = (byte) DSPParameter_WDRCTable.number_of_element;
        // With 340 bytes and 10 elements the size is 34; 341 bytes leave a remainder of 1 and
        // throw below. A count of 0 makes this division throw ArithmeticException.
        this.size_of_element = (short) (this.content.length / this.number_of_element);
        if (this.content.length % this.number_of_element != 0) {
            throw new Exception("data_error=DSPParameter_WDRCTable");
        }


        List<Byte> bytes = new ArrayList<>();
        bytes.add(this.hdr_version);
        bytes.add(this.number_of_element);
        Utils.append(bytes, BitConverter.GetBytes(this.size_of_element));
        Utils.append(bytes, this.content);

        return Utils.toArray(bytes);
    }
}
