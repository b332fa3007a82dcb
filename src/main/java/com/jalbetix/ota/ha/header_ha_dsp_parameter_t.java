/*
 * Parses and rebuilds a DSP-parameter block with a four-byte header (version byte, reserved byte
 * and 16-bit content length) followed by the content. read takes exactly size_of_content bytes
 * after the header and builds an HA_DSPParameter_Table from them. toImageData serializes that
 * table again, recomputes the length from the new bytes and puts back the header fields read
 * earlier.
 */
package com.jalbetix.ota.ha;

import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class header_ha_dsp_parameter_t {
    public byte hdr_version;
    public byte reserved_0;
    public short size_of_content;
    public byte[] content;
    public HA_DSPParameter_Table DSPParameter_Table;

    public static header_ha_dsp_parameter_t read(byte[] data) throws Exception {
        // Null input throws here, whereas the password block falls back to defaults.
        if (data == null) {
            throw new Exception("no_data=header_ha_dsp_parameter_t");
        }
        header_ha_dsp_parameter_t tb = new header_ha_dsp_parameter_t();
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        AWDataReader reader = new AWDataReader(bis);

        tb.hdr_version = reader.ReadByte();
        tb.reserved_0 = reader.ReadByte();
        tb.size_of_content = reader.ReadInt16();
        tb.content = reader.ReadBytes(tb.size_of_content);
        tb.DSPParameter_Table = new HA_DSPParameter_Table(tb.content);

        return tb;
    }

    public byte[] toImageData() throws Exception {

        if (this.DSPParameter_Table == null) {
            throw new Exception("no_data=DSPParameter_Table");
        }
        // The table's fresh bytes replace content before the length is measured, so any earlier
        // value of size_of_content is ignored.
        this.content = this.DSPParameter_Table.toImageData();
        this.size_of_content = (short) this.content.length;

        List<Byte> bytes = new ArrayList<>();
        bytes.add(this.hdr_version);
        bytes.add(this.reserved_0);
        Utils.append(bytes, BitConverter.GetBytes(this.size_of_content));
        Utils.append(bytes, this.content);

        return Utils.toArray(bytes);
    }
}
