/*
 * Parses and rebuilds an application-parameter block framed by a four-byte header: a version byte,
 * a reserved byte and a 16-bit content length, followed by that many content bytes. read consumes
 * the header, takes exactly size_of_content bytes and hands them to HA_APParameter. toImageData
 * reverses this, re-serializing the parameter object first so the written length is taken from the
 * new content.
 */
package com.jalbetix.ota.ha;

import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class header_ha_app_parameter_t {
    public byte hdr_version;
    public byte reserved_0;
    public short size_of_content;
    public byte[] content;
    public HA_APParameter APParameter;

    public static header_ha_app_parameter_t read(byte[] data) throws Exception {
        if (data == null) {
            throw new Exception("no_data=header_ha_app_parameter_t");
        }
        header_ha_app_parameter_t tb = new header_ha_app_parameter_t();
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        AWDataReader reader = new AWDataReader(bis);

        tb.hdr_version = reader.ReadByte();
        tb.reserved_0 = reader.ReadByte();
        tb.size_of_content = reader.ReadInt16();
        tb.content = reader.ReadBytes(tb.size_of_content);
        tb.APParameter = new HA_APParameter(tb.content);

        return tb;
    }

    public byte[] toImageData() throws Exception {

        if (this.APParameter == null) {
            throw new Exception("no_data=APParameter");
        }
        // Content is regenerated here, so any direct edit to the content field is replaced;
        // hdr_version and reserved_0 are written back as they were read.
        this.content = this.APParameter.toBinaryData();
        this.size_of_content = (short) this.content.length;

        List<Byte> bytes = new ArrayList<>();
        bytes.add(this.hdr_version);
        bytes.add(this.reserved_0);
        Utils.append(bytes, BitConverter.GetBytes(this.size_of_content));
        Utils.append(bytes, this.content);

        return Utils.toArray(bytes);
    }
}
