/*
 * Packs a header and body into one image: it pads the body with Utils.fourBytesAlignment, writes
 * the padded size into the header's B length and serializes the header. It then passes header plus
 * body to ImageStruct.computeCRC_IMG_CODE and returns that result as a list.
 */
package com.jalbetix.ota.enum_struct;

import com.jalbetix.ota.ImageStruct;
import com.jalbetix.ota.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PackImageData {

    /**
     * 将header与body打包并计算CRC
     *
     * @param header 原始Image的header, 会修改里面的长度
     */
    static public List<Byte> packHeaderBody(fs_code_image_header_t header, List<Byte> body) throws Exception {
        if (header == null) {
            throw new Exception("No data");
        }
        byte[] bt = Utils.toArray(body);
        bt = Utils.fourBytesAlignment(bt, 4);

        header.setLengthB(bt.length);

        List<Byte> temp = new ArrayList<>();

        Utils.append(temp, header.toBytes());
        Utils.append(temp, bt);
        // header.toBytes also resets the header's optional data length from its stored optional
        // bytes.
        byte[] crcs = ImageStruct.computeCRC_IMG_CODE(Utils.toArray(temp), true);

        return Utils.toList(crcs);
    }
}
