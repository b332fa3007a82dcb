/*
 * Reads version details of the code images stored in device flash through a DevObjOTA connection.
 * getCodeVersion gets the file system table and looks at the MCU, DSP and DHA entries. For each
 * valid entry it reads the image header and maps the entry's name to a VersionInfo. MCU_CODE and
 * the AP entries are read as a chain of headers placed one after another, and other code entries
 * are read as a single header. Each header read takes the fixed-size header from flash and then
 * the optional data that follows it. It also writes the entry's image_size as a side effect.
 */
package com.jalbetix.ota.enum_struct;

import com.jalbetix.ota.DevObjOTA;
import com.jalbetix.ota.ReadImageFile;
import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于读取当前版本的MCU CODE,DSP CODE,DHA CODE信息
 */
public class ReadImageHeader {

    /**
     * Plain result holder whose strings default to empty rather than null.
     */
    public static class VersionInfo {
        public String name = "";
        public String image_version = "";
        public String optional_data = "";
        public String customer_version = "";
    }

    /**
     * 返回 ${VersionInfo} 键为 MCU_CODE, DSP_CODE, DHA_CODE
     *
     * @param crw ${DevObjOTA} 对象
     * @throws Exception 异常
     */
    static public Map<String, VersionInfo> getCodeVersion(DevObjOTA crw) throws Exception {
        Map<String, VersionInfo> map = new HashMap<>();

        FileSystemTable table;

        table = crw.send_OTA_CMD_GET_FILESYSTEM_TABLE();
        FileSystemTable.FileElement[] es = new FileSystemTable.FileElement[]{
                table.getFileElement(FileSystemTable.ImageName.MCU_CODE),
                table.getFileElement(FileSystemTable.ImageName.DSP_CODE),
                table.getFileElement(FileSystemTable.ImageName.DHA_CODE)
        };

        ReadImageHeader read = new ReadImageHeader(crw);

        for (FileSystemTable.FileElement e : es) {
            // Invalid entries are left out of the map, so a caller sees a missing key rather than
            // empty values.
            if (!e.isValid()) {
                continue;
            }
            /*  读取DSP动态代码没有意义  */
            if (e.name == FileSystemTable.ImageName.DSP1_DYNAMIC_CODE) {
                continue;
            }
            // This helper returns null when reading fails, and that image is then skipped.
            ImageInfo image = read.common_read_image_header(e, 10000);
            if (image == null) {
                continue;
            }
            VersionInfo version = new VersionInfo();

            version.name = e.name.toString();
            version.image_version = image.image_version;
            version.customer_version = image.getCustomerVersion();
            version.optional_data = image.optional_data;
            // Keyed by the image name text, so an entry with the same name replaces the earlier
            // one.
            map.put(version.name, version);
        }
        return map;
    }

    DevObjOTA _crw;

    /**
     * @param crw ${DevObjOTA} 对象
     */
    private ReadImageHeader(DevObjOTA crw) throws Exception {
        _crw = crw;
    }


    /**
     * 读取镜像头信息，出错时返回 null
     */
    private ImageInfo common_read_image_header(FileSystemTable.FileElement element, int timeout) throws Exception {
        // Every exception is printed and turned into null; a non-code entry returns an ImageInfo
        // with only its name set.
        try {
            ImageInfo img = new ImageInfo();
            img.name = element.name;
            if (element.is_code) {
                if (element.name == FileSystemTable.ImageName.MCU_CODE ||
                        element.name == FileSystemTable.ImageName.AP_Code ||
                        element.name == FileSystemTable.ImageName.AP_Parameter) {
                    List<fs_code_image_header_t> headers = readImageCodeHeaderCascade(element, timeout);
                    ReadImageFile.fillImageInfo(img, headers);
                } else {
                    fs_code_image_header_t h = readImageCodeHeader(element.offset, timeout);
                    // For a single header, image_size is the sum reported by getLength.
                    element.image_size = h.getLength();
                    ReadImageFile.fillImageInfo(img, h);
                }
            }
            return img;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * 瀑布式读取镜像头
     */
    private List<fs_code_image_header_t> readImageCodeHeaderCascade(FileSystemTable.FileElement element, int timeout) throws Exception {
        List<fs_code_image_header_t> headers = new ArrayList<>();

        // Walks the entry's flash region one image at a time, starting at the entry offset.
        int current_image_offset = element.offset;
        /*  image_total_len  */
        int l = 0;
        while (true) {
            fs_code_image_header_t h;
            // Any failure (a read error, a bad signature or a length of -1) ends the chain
            // silently; if the first read fails, the list is empty and image_size becomes 0.
            try {
                h = readImageCodeHeader(current_image_offset, timeout);
            } catch (Exception e) {
                /*  结束循环    */
                break;
            }

            int l1 = h.getLength();
            int d = 0;
            // Each image is rounded up to a 16-byte boundary, e.g. a length of 100 leaves 100 % 16
            // = 4, so d = 12 and the next header is read 112 bytes later.
            if (l1 % 16 > 0) {
                d = 16 - (l1 % 16);
            }
            current_image_offset += l1 + d;
            l += l1 + d;
            headers.add(h);
            // Stops once the next header would start at or past the end of the entry's region.
            if (current_image_offset >= element.offset + element.size) {
                break;
            }
        }

        element.image_size = l;
        return headers;
    }

    /**
     * 读取MCU CODE头部
     */
    private fs_code_image_header_t readImageCodeHeader(int offset, int timeout) throws Exception {
        // An offset of -1 marks an entry with no flash location.
        if (offset == -1) {
            throw new Exception("offset not correct.");
        }

        byte[] bt = Utils.toArray(_crw.readFlash(offset, fs_code_image_header_t.struct_len, timeout));
        ByteArrayInputStream bais = new ByteArrayInputStream(bt);
        // Parsed with isNotImageRaw false because only struct_len bytes were read; the optional
        // data is fetched separately below.
        fs_code_image_header_t header = fs_code_image_header_t.read(new AWDataReader(bais), false);

        // A combined length of -1 is taken to mean the flash at this offset holds no image.
        if (header.getLength() == -1) {
            throw new Exception("not image");
        }
        /*  处理 optional data  */
        header.optional_data = readImageMCUCodeOptionalData(offset, header, timeout);
        return header;
    }


    /**
     * 读取 可选的数据
     */
    private String readImageMCUCodeOptionalData(int image_start_address, fs_code_image_header_t header, int TimeoutRead) throws Exception {
        if (header.getLengthO() == 0) {
            return "";
        }

        // The optional data sits directly after the fixed header, and its length is the header's
        // _image_offset.
        header._optional_data = Utils.toArray(_crw.readFlash(image_start_address + fs_code_image_header_t.struct_len, header.getLengthO(), TimeoutRead));

        /*  需要解析内容，将customer_version 存储上 */
        OptionalInformation op = new OptionalInformation(header._optional_data);
        // Stays -1 when the optional data has no customer version record.
        header.customer_version = op.getCustomerVersion();
        return op.display_text;
    }


}
