/*
 * Reads and writes the password block: a version byte, a reserved byte and a 16-bit content
 * length, then the content, which is handed to HA_PASSWORD_OBJ. Unlike the other header blocks, a
 * missing input yields a default block instead of an error. toImageData re-serializes the object
 * and rebuilds the header around it, so the length field follows the object's output rather than
 * the value read.
 */
package com.jalbetix.ota.ha;

import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class header_ha_password_t {
    public byte hdr_version;
    public byte reserved_0;
    public short size_of_content;
    public byte[] content;
    public HA_PASSWORD_OBJ hA_PASSWORD_OBJ;

    public static header_ha_password_t read(byte[] data) throws Exception {
        header_ha_password_t tb = new header_ha_password_t();
        if (data == null) {
            // no stored data: start from an empty default block
            tb.hdr_version = 0x01;
            tb.reserved_0 = 0x01;
            // The default content is 36 zero bytes, passed to HA_PASSWORD_OBJ through the same
            // constructor used for stored content.
            tb.size_of_content = 36;
            tb.content = new byte[tb.size_of_content];
            tb.hA_PASSWORD_OBJ = new HA_PASSWORD_OBJ(tb.content);
            return tb;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        AWDataReader reader = new AWDataReader(bis);

        tb.hdr_version = reader.ReadByte();
        tb.reserved_0 = reader.ReadByte();
        tb.size_of_content = reader.ReadInt16();
        tb.content = reader.ReadBytes(tb.size_of_content);
        tb.hA_PASSWORD_OBJ = new HA_PASSWORD_OBJ(tb.content);

        return tb;
    }

    public byte[] toImageData() throws Exception {

        if (this.hA_PASSWORD_OBJ == null) {
            throw new Exception("no_data=header_ha_password_table_t");
        }
        // The length written is that of the object's output, whatever size_of_content held before.
        this.content = this.hA_PASSWORD_OBJ.toBinaryData();
        this.size_of_content = (short) this.content.length;

        List<Byte> bytes = new ArrayList<>();
        bytes.add(this.hdr_version);
        bytes.add(this.reserved_0);
        Utils.append(bytes, BitConverter.GetBytes(this.size_of_content));
        Utils.append(bytes, this.content);

        return Utils.toArray(bytes);
    }
}
