/*
 * Parses a firmware image into per-part ImageInfo records, checks their versions against a device,
 * and patches parts back into a full image. read takes either a full flash image of 1 MiB or 2
 * MiB, optionally led by a 32-byte header, or a single part. For a full image it locates the
 * FileSystemTable, slices out each listed part and hands it to getImage, which chooses data,
 * cascaded-code or code parsing by signature. Results accumulate in _listImageInfo, which the
 * lookup, version-check and flag methods read, so read must run before them. replace needs the
 * full buffer and table that read keeps.
 */
package com.jalbetix.ota;

import com.jalbetix.ota.cmd_const.ImageSignature;
import com.jalbetix.ota.enum_struct.Cust_Image;
import com.jalbetix.ota.enum_struct.FileSystemTable;
import com.jalbetix.ota.enum_struct.ImageInfo;
import com.jalbetix.ota.enum_struct.fs_code_image_header_t;
import com.jalbetix.ota.enum_struct.img_header_data_t;
import com.jalbetix.ota.ha.HA_Image;
import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Crc16;
import com.jalbetix.ota.util.Utils;
import com.jalbetix.ota.util.VersionCheckUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class ReadImageFile
{

    /**
     * Parts found by read, in table order; read appends without clearing, so a second read on the
     * same instance keeps the earlier parts.
     */
    private List<ImageInfo> _listImageInfo = new ArrayList<ImageInfo>();

    public String Filename = "";

    /**
     * Part number and ECO byte from the first two bytes of the 32-byte header. Both stay -1 when
     * the image has no header, which turns the part-number check in checkImageVersionMatch into a
     * no-op.
     */
    private short PA = -1;
    private short ECO = -1;
    /**
     * Set only when a full image is read; replace and isFullImage both require it to be non-null.
     */
    private FileSystemTable _fst = null;
    /**
     * The array passed to read, held by reference, so replace writes into the caller's own array.
     */
    byte[] _buf_full;

    //為 true 時同時檢查 Part No
    public static boolean IS_CPA = true;


    public ReadImageFile()
    {

    }

    /**
     * Parses at once; see read for the accepted layouts and for what throws.
     */
    public ReadImageFile(byte[] firmware_image) throws Exception
    {
        read(firmware_image);
    }

    /**
     * 檢查 FW version 號與 Part No
     */
    public void checkImageVersionMatch(int dut_part_no, int mcu_version) throws Exception
    {
        checkImageVersionMatch(dut_part_no, mcu_version, getListImageInfo());
    }

    /**
     * 檢查 FW version 號與 Part No
     */
    public void checkImageVersionMatch(int dut_part_no, String publish_version) throws Exception
    {
        checkImageVersionMatch(dut_part_no, publish_version, getListImageInfo());
    }


    /**
     * 檢查 FW version 號與 Part No
     */
    public void checkImageVersionMatch(int dut_part_no, String publish_version, List<ImageInfo> list_firmware_image) throws Exception
    {
        // Unlike the int overload, this check ignores IS_CPA. It is skipped when PA is not
        // positive (no header, or a zero first byte) or when dut_part_no is 0 or 1. For example,
        // PA 5 with dut_part_no 7 throws, while PA -1 never does.
        if(PA > 0 && dut_part_no > 1 && PA != dut_part_no)
        {
            throw new Exception("Part No not match");
        }

        checkImageVersionMatch(publish_version, list_firmware_image);
    }

    /**
     * 檢查 FW version 號與 Part No
     */
    public void checkImageVersionMatch(int dut_part_no, int mcu_version, List<ImageInfo> list_firmware_image) throws Exception
    {
        System.out.println("checkImageVersionMatch.....");


        // The part-number check runs only when IS_CPA is set, with the same PA and dut_part_no
        // guards as the String overload.
        if(IS_CPA) {
            System.out.println("dut_part_no=" + dut_part_no);
            System.out.println("PA=" + PA);

            if (PA > 0 && dut_part_no > 1 && PA != dut_part_no) {
                throw new Exception("Part No not match");
            }
        }

        checkImageVersionMatch(mcu_version, list_firmware_image);
    }

    /**
     * 檢查 FW version 號
     */
    public static void checkImageVersionMatch(int mcu_version, List<ImageInfo> list_firmware_image) throws Exception
    {
        // Maps a numeric MCU version to the prefix the images must carry: two exact values, and
        // two families tested by VersionCheckUtil. Any other value falls through every branch and
        // returns without checking anything, unlike the String overload, which throws on an
        // unknown prefix.
        if(mcu_version == 40309009)
        {
            checkImageVersionMatch("1.2", list_firmware_image);
        }else if(mcu_version == 40309282){
            checkImageVersionMatch("1.3", list_firmware_image);
        }else if(VersionCheckUtil.is279(mcu_version)){
            checkImageVersionMatch("2.", list_firmware_image);
        }else if(VersionCheckUtil.is281(mcu_version)){
            checkImageVersionMatch("3.1", list_firmware_image);
        }
    }

    /**
     * 檢查 FW version 號
     */
    public static void checkImageVersionMatch(String mcu_version, List<ImageInfo> list_firmware_image) throws Exception
    {
        // Branches are tested in order with startsWith, so "1.2.7" takes the first branch and
        // "2.4" the third. Under 1.2, only the MCU, DSP and DHA code parts must carry the prefix.
        // The customer, DSP parameter and audio parts must be plain data images with no code
        // header, and other parts are not checked.
        if(mcu_version.startsWith("1.2")) {
            for (ImageInfo image : list_firmware_image) {
                if ((image.name == FileSystemTable.ImageName.MCU_CODE || image.name == FileSystemTable.ImageName.DSP_CODE || image.name == FileSystemTable.ImageName.DHA_CODE) && !image.image_version.startsWith("1.2")) {
                    throw new Exception("image_version_not_match, " + image.name.toString() + "(" + image.image_version + ")");
                }

                if ((image.name == FileSystemTable.ImageName.CUST_DEFAULT || image.name == FileSystemTable.ImageName.DSP_PARAM || image.name == FileSystemTable.ImageName.AUDIO_DATA) && image._code_image_header != null) {
                    throw new Exception("image_version_not_match, " + image.name.toString() + "(" + image.image_version + ")");
                }
            }
        }else if(mcu_version.startsWith("1.3"))
        {
            // Under 1.3, every part must carry the prefix, and the three data-type parts must
            // instead have been parsed with a code header.
            for (ImageInfo image : list_firmware_image) {

                if(!image.image_version.startsWith("1.3"))
                {
                    throw new Exception("image_version_not_match, "+image.name.toString()+"("+image.image_version+")");
                }
                if((image.name == FileSystemTable.ImageName.CUST_DEFAULT || image.name == FileSystemTable.ImageName.DSP_PARAM || image.name == FileSystemTable.ImageName.AUDIO_DATA) && image._code_image_header == null)
                {
                    throw new Exception("image_version_not_match, "+image.name.toString()+"("+image.image_version+")");
                }
            }
        }else if(mcu_version.startsWith("2.")){

            // The 2. and 3.1 families require every part, whatever its kind, to carry the prefix
            // and use format version 0x05.
            for (ImageInfo image : list_firmware_image) {

                if(!image.image_version.startsWith("2."))
                {
                    throw new Exception("image_version_not_match, "+image.name.toString()+"("+image.image_version+")");
                }

                if(image.format_version != 0x05){
                    throw new Exception("formate_version_not_match, "+image.name.toString()+"("+image.format_version+")");
                }
            }
        }else if(mcu_version.startsWith("3.1")){

            for (ImageInfo image : list_firmware_image) {

                if(!image.image_version.startsWith("3.1"))
                {
                    throw new Exception("image_version_not_match, "+image.name.toString()+"("+image.image_version+")");
                }

                if(image.format_version != 0x05){
                    throw new Exception("formate_version_not_match, "+image.name.toString()+"("+image.format_version+")");
                }

            }

        }else{
            // An unrecognised prefix fails rather than passing.
            throw new Exception("not_support_mcu_version="+mcu_version);
        }


    }

    /**
     * Sums the data lengths of the parts returned by getListImageInfo. Parts outside its fixed
     * name list, such as MP_DATA, are not counted, and the sum is 0 when nothing was parsed.
     */
    public int ImageLength() {

        int length = 0;
        for (ImageInfo image : getListImageInfo()) {
            length += image.data.length;
        }
        return length;
    }

    public List<ImageInfo> getListImageInfo()
    {

        // Builds the list in a fixed order, data and parameter parts first and MCU_CODE last,
        // whatever their order in the image. Each name yields at most one entry, the first match
        // in _listImageInfo, and names with no parsed part are left out.
        List<ImageInfo> list_image_info = new ArrayList<ImageInfo>();
        for(FileSystemTable.ImageName imageName : new FileSystemTable.ImageName[]
                {
                        FileSystemTable.ImageName.CUST_DEFAULT,
                        FileSystemTable.ImageName.DSP_PARAM, FileSystemTable.ImageName.AUDIO_DATA,
                        FileSystemTable.ImageName.ANC_Parameter, FileSystemTable.ImageName.HA_Parameter,
                        FileSystemTable.ImageName.DSP_CODE,
                        FileSystemTable.ImageName.DHA_CODE, FileSystemTable.ImageName.AP_Parameter, FileSystemTable.ImageName.AP_Code, FileSystemTable.ImageName.MCU_CODE})
        {

            ImageInfo imageInfo = getImageInfo(imageName);
            if(imageInfo != null)
            {
                list_image_info.add(imageInfo);
            }
        }

        return list_image_info;
    }

    public void read(byte[] firmware_image) throws Exception
    {
        //Full Image: 1M or 2M, optionally with a 32 byte header
        if(firmware_image.length == 1048608 ||
                firmware_image.length == 1048576 ||
                firmware_image.length == 2097152 ||
                firmware_image.length == 2097184)
        {
            // The header length is whatever exceeds the flash size: 1048608 gives 32 and 1048576
            // gives 0. For 2097152 the first subtraction would give 1048576, so the 2 MiB branch
            // recomputes it to 0; 2097184 gives 32.
            int extract = firmware_image.length - 1048576;
            if(firmware_image.length >= 2097152)
            {
                extract = firmware_image.length - 2097152;
            }
            this._buf_full = firmware_image;
            ByteArrayInputStream buffer = new ByteArrayInputStream(firmware_image);
            AWDataReader reader = new AWDataReader(buffer);
            if(extract > 0)
            {
                // Only the first two header bytes are used, each paired with a zero byte to form a
                // short.
                byte[] v = reader.ReadBytes(extract);
                if(v.length >= 2)
                {
                    this.PA = BitConverter.ToInt16(new byte[]{v[0], 0}, 0);
                    this.ECO = BitConverter.ToInt16(new byte[]{v[1], 0}, 0);
                }

            }

            // Marks the position just past the header, so every later reset returns to the start
            // of the flash body. Table offsets are relative to that point, not to the array start.
            // Four bytes are skipped before the table search begins.
            reader._is.mark(0);
            reader.ReadBytes(4);
            this._fst = FileSystemTable.findFileSystemTable(reader);

            FileSystemTable.FileElement[] fileElements =  this._fst.toFileElements();

            for(FileSystemTable.FileElement element : fileElements){

                // Entries whose size or offset is -1 are skipped, as are OTA_Tmp and NVDS, which
                // are never parsed as parts.
                if(element.size != -1 && element.offset != -1)
                {
                    if(element.name == FileSystemTable.ImageName.OTA_Tmp || element.name == FileSystemTable.ImageName.NVDS)
                    {
                        continue;
                    }
                    // Bounds are summed in long so that offset plus size cannot overflow int. For
                    // example, offset 0xFF000 with size 0x2000 in a 1 MiB body ends at 0x101000,
                    // past 0x100000, and throws.
                    if(element.offset < 0 || element.size < 0 ||
                            (long) element.offset + (long) element.size > (long) (firmware_image.length - extract))
                    {
                        throw new Exception("image_out_of_range");
                    }
                    // Rewinds to the body start before each skip, so each element is read from its
                    // own offset regardless of where the previous one ended.
                    reader._is.reset();
                    reader._is.skip(element.offset);

                    byte[] one_image = reader.ReadBytes(element.size);

                    // A slice without a recognised signature comes back null and is dropped
                    // without error.
                    ImageInfo image = getImage(one_image);
                    if(image != null)
                    {
                        _listImageInfo.add(image);
                    }
                }
            }

        }else {

            // Any other length is taken as one standalone part. PA, _fst and _buf_full stay unset,
            // so replace refuses it and isFullImage returns false.
            ImageInfo imageInfo = getImage(firmware_image);
            if(imageInfo != null)
            {
                _listImageInfo.add(imageInfo);
            }
        }
    }

    public static void main(String[] args) throws Exception
    {
        // Manual entry point that parses an image file from disk and decodes its HA_Parameter part
        // with HA_Image.
        byte[] whole = Utils.ReadAllBytes("D:\\PAU1825B1-S2R1-S@20220223_4CFD_L.img");
        ReadImageFile imageFile = new ReadImageFile(whole);
        ImageInfo imageInfo = imageFile.getImageInfo(FileSystemTable.ImageName.HA_Parameter);
        byte[] one_ha = imageInfo.data;

        HA_Image ha_image = new HA_Image();

        ha_image.read(one_ha);
    }

    public byte[] replace(FileSystemTable.ImageName imageId, byte[] image) throws Exception
    {

        // Requires a full image from read, since a single part has no table or buffer to patch
        // into.
        if(_buf_full == null) {

            throw new Exception("not_full_image");
        }

        if(this._fst == null)
        {
            throw new Exception("not_full_image");
        }

        FileSystemTable.FileElement fe = this._fst.getFileElement(imageId);
        if(fe == null)
        {
            throw new Exception("not_element");
        }

        if(!fe.isValid())
        {
            throw new Exception("not_valid_element");
        }

        // Recovers the header length from the buffer size: 1048608 % 1048576 = 32, and 2097152 %
        // 1048576 = 0. Adding it turns the table offset, which is relative to the flash body, into
        // an index in the buffer.
        int offset = _buf_full.length % 1048576;
        int target = fe.offset + offset;

        // Copies image.length bytes in place; System.arraycopy throws if that runs past the end of
        // the buffer.
        System.arraycopy(image, 0, _buf_full, target, image.length);

        // With a header present, two CRCs are refreshed in order. First the CRC16 of the whole
        // body goes into header bytes 14-15, then the header's own CRC over bytes 0 to offset-1
        // goes into bytes 12-13. The header CRC is computed with bytes 12-13 set to 0xFF and after
        // the body CRC is written, so it covers the new body CRC; swapping the steps would leave a
        // stale header CRC.
        if(offset > 0)
        {
            //Compute
            short crc = Crc16.ComputeCRC16(_buf_full, offset, _buf_full.length - offset);
            byte[] b_crc = BitConverter.GetBytes(crc);

            _buf_full[14] = b_crc[0];
            _buf_full[15] = b_crc[1];

            //Compute
            _buf_full[12] = -1;
            _buf_full[13] = -1;

            crc = Crc16.ComputeCRC16(_buf_full, 0, offset);
            b_crc = BitConverter.GetBytes(crc);

            _buf_full[12] = b_crc[0];
            _buf_full[13] = b_crc[1];
        }

        // Returns the same array that was passed to read, now modified.
        return _buf_full;
    }

    public boolean isAudioDataOnly()
    {
        // True only when exactly one part was parsed and that part is AUDIO_DATA.
        if(_listImageInfo.size() == 1)
        {
            if(_listImageInfo.get(0).name == FileSystemTable.ImageName.AUDIO_DATA)
            {
                return true;
            }
        }

        return false;
    }

    public boolean isGRS() throws Exception
    {
        // Reads record 0x0F of the customer default part; bit 0 of its first byte marks GRS. With
        // no customer part this returns false, but a customer part lacking record 0x0F throws.
        ImageInfo imageInfo = this.getImageInfo(FileSystemTable.ImageName.CUST_DEFAULT);
        if(imageInfo == null)return false;

        byte[] v = Cust_Image.getDataByID((byte)0x0F, imageInfo.data);
        if(v == null || v.length <= 0)
        {
            throw new Exception("unknown_left_or_right");
        }

        if((v[0] & 0x01) == 0x01)
        {
            return true;
        }

        return false;
    }

    public boolean isLeft() throws Exception
    {
        // Uses the same record 0x0F as isGRS, where bit 1 clear means left: a first byte of 0x01
        // is left and 0x03 is right. Unlike isGRS, a missing customer part throws.
        ImageInfo imageInfo = this.getImageInfo(FileSystemTable.ImageName.CUST_DEFAULT);
        if(imageInfo == null) {

            throw new Exception("no_cust_data_image");
        }

        byte[] v = Cust_Image.getDataByID((byte)0x0F, imageInfo.data);
        if(v == null || v.length <= 0)
        {
            throw new Exception("unknow_left_or_right");
        }

        if((v[0] & 0x02) == 0)
        {
             return true;
        }

        return false;
    }

    public boolean isFullImage()
    {
        // Needs both the table from a full read and at least one parsed part, so a full image
        // whose slices all failed the signature tests does not count as full.
        if(_listImageInfo.size() > 0 && this._fst != null)
        {
            return true;
        }

        return false;
    }

    public String getCustomerVersion(FileSystemTable.ImageName imageName)
    {

        // Returns the customer version of the first part with this name, or an empty string when
        // none was parsed.
        for (ImageInfo image : _listImageInfo)
        {
            if (image.name == imageName)
            {
                return image.getCustomerVersion();
            }
        }

        return "";
    }

    public ImageInfo getImageInfo(FileSystemTable.ImageName imageName)
    {
            // Linear search returning the first match, or null when the part is absent.
            for (ImageInfo image : _listImageInfo)
            {
                if (image.name == imageName)
                {
                    return image;
                }
            }

        return null;
    }

    private ImageInfo getImage(byte[] firmware_image) throws Exception
    {
        // Needs at least 26 bytes because the two-byte signature at offsets 24-25 is read below;
        // shorter input is treated as no part.
        if(firmware_image == null || firmware_image.length < 26)
        {
            return null;
        }

        byte[] imageSignature = new byte[] { firmware_image[24], firmware_image[25] };
        ByteArrayInputStream buffer = new ByteArrayInputStream(firmware_image);
        AWDataReader reader = new AWDataReader(buffer);


        // The first four bytes hold the 32-bit signature. reset then returns to offset 0, the
        // initial mark of a ByteArrayInputStream, so each fetch method reads from the start.
        int uint32_imagesignature = reader.ReadInt32();
        reader._is.reset();


        ImageInfo image = new ImageInfo();
        image.data = firmware_image;

        // The order of tests matters. A data-image signature in the first four bytes wins first.
        // Next, an MCU, AP code or AP parameter signature at offsets 24-25 selects the cascaded
        // layout. Only then are the first four bytes tested as a code image.
        if(ImageSignature.isDataImage(uint32_imagesignature))
        {
            fetchImageData(image, reader, firmware_image);

        }else if(Utils.isSame(imageSignature, ImageSignature.MCU_Code) || Utils.isSame(imageSignature, ImageSignature.AP_Code) || Utils.isSame(imageSignature, ImageSignature.AP_Parameter))
        {

            fetchCascade(image, reader);
        }
        else if(ImageSignature.isCodeImage(uint32_imagesignature))
        {
            fetchCode(image, reader, firmware_image);

        }else
        {
            return null;
        }

        return image;

    }



    private void fetchCascade(ImageInfo image, AWDataReader reader) throws Exception
    {
        // Walks consecutive code parts, each a header-led body padded to 16 bytes, until a header
        // fails to parse or the input runs out. data becomes the concatenation of the bodies and
        // their padding, which is the consumed prefix of the input.
        List<fs_code_image_header_t> list_header_t =  new ArrayList<fs_code_image_header_t>();
        ArrayList<Byte> body_code = new ArrayList<Byte>();
        while(true)
        {
            fs_code_image_header_t header_t = null;
            try
            {

                    // The header is only peeked: reset returns to its start, so the image_len
                    // bytes read next are counted from the header's first byte. A parse failure
                    // ends the loop instead of failing the image.
                    reader._is.mark(0);

                    header_t = fs_code_image_header_t.read(reader, true);

                    reader._is.reset();
                }catch (Exception e){
                break;
            }


            int image_len = header_t.getLength();
            // Rejects a negative length, or one beyond the remaining bytes, before reading.
            if(image_len < 0 || image_len > reader._is.available())
            {
                throw new Exception("image_length_out_of_range");
            }
            byte[] body = reader.ReadBytes(image_len);
            byte[] padding = new byte[0];
            // Pads to a 16-byte boundary: image_len 100 leaves 100 % 16 = 4, so 12 padding bytes
            // are consumed, and a multiple of 16 reads none.
            if((image_len % 16) > 0)
            {
                padding = reader.ReadBytes(16 - (image_len % 16));
            }





            ArrayList<Byte> body_list = new ArrayList<Byte>();
            Utils.append(body_list, body);

            // The return value is dropped; the call is made for its check of each body. An
            // exception from it propagates and fails the whole image, because the call sits
            // outside the try.
            ImageStruct.computeCRC_IMG_CODE(Utils.toArray(body_list), false);

            list_header_t.add(header_t);

            Utils.append(body_code, body);
            Utils.append(body_code, padding);

            // Stops exactly at the end of input, so no further header parse is attempted.
            if(reader._is.available() <= 0)
            {
                break;
            }

        }

        // A first header that fails to parse leaves the list empty and throws here.
        if(list_header_t.size() == 0)
        {
            throw new Exception("image_not_found");
        }

        image.data = Utils.toArray(body_code);
        fillImageInfo(image, list_header_t);
    }

    public static void fillImageInfo(ImageInfo i, fs_code_image_header_t h)
    {
        // Copies only the version fields from one code header; name, signature and format version
        // are left for the caller to set.
        i.image_version = h.ToVersionString();
        i.customer_version = h.customer_version;
        i.optional_data = h.optional_data;

        i.is_code_format = true;
        i._code_image_header = h;

    }

    public static void fillImageInfo(ImageInfo i, List<fs_code_image_header_t> list) throws Exception
    {
        if(list.size() == 0)
        {
            throw new Exception("no_image_found");
        }

        // Every header is kept, and the first header's signature decides which one supplies the
        // summary fields.
        i._cascade_code_image_header = list.toArray(new fs_code_image_header_t[0]);

        if(list.get(0).getImageSignature() == BitConverter.ToInt16(ImageSignature.MCU_Code, 0))
        {
            // For MCU code, the last header in the chain supplies version, signature and format;
            // with three headers, that is the third.
            fs_code_image_header_t h = list.get(list.size()-1);
            i.image_version = h.ToVersionString();
            i.name = FileSystemTable.ImageName.MCU_CODE;
            i.image_signature = BitConverter.GetBytes(h.getImageSignature());
            i.format_version = h.getFormatVersion();
            i.customer_version = h.customer_version;
            i.optional_data = h.optional_data;

            i.is_code_format = true;
            i._code_image_header = h;

        }else if(list.get(0).getImageSignature() == BitConverter.ToInt16(ImageSignature.AP_Code, 0) || list.get(0).getImageSignature() == BitConverter.ToInt16(ImageSignature.AP_Parameter, 0))
        {
            // For AP code or parameters, the first header is used, and the name switches to
            // AP_Parameter when that header carries the parameter signature. Any other first
            // signature sets only the cascade array.
            fs_code_image_header_t h = list.get(0);
            i.image_version = h.ToVersionString();
            i.name = FileSystemTable.ImageName.AP_Code;
            i.image_signature = BitConverter.GetBytes(h.getImageSignature());
            i.format_version = h.getFormatVersion();
            i.customer_version = h.customer_version;
            i.optional_data = h.optional_data;

            i.is_code_format = true;
            i._code_image_header = h;

            if(h.getImageSignature() == BitConverter.ToInt16(ImageSignature.AP_Parameter, 0))
            {
                i.name = FileSystemTable.ImageName.AP_Parameter;
            }


        }

    }

    private void fetchCode(ImageInfo image, AWDataReader reader, byte[] firmware_image) throws Exception
    {
        // Parses the header in one pass and names the part from its 16-bit signature. data is then
        // replaced by what computeCRC_IMG_CODE returns for the whole input.
        fs_code_image_header_t header_t = fs_code_image_header_t.read(reader, true);
        image.image_version = header_t.ToVersionString();
        image.image_signature = BitConverter.GetBytes(header_t.getImageSignature());
        image.format_version = header_t.getFormatVersion();
        image.optional_data = header_t.optional_data;
        image.customer_version = header_t.customer_version;
        image.name = ImageSignature.getImageName(header_t.getImageSignature());

        image.is_code_format = true;
        image._code_image_header = header_t;

        image.data = ImageStruct.computeCRC_IMG_CODE(firmware_image, false);

    }

    private void fetchImageData(ImageInfo image, AWDataReader reader, byte[] firmware_image) throws Exception
    {
        ImageStruct.computeCRC_IMG_DATA(firmware_image, false); //只是 verify data
        // The CRC check runs before the header is parsed, so a corrupt part throws before any
        // field of image is set.
        img_header_data_t imgHeader = img_header_data_t.read(reader);


        image.image_version = imgHeader.ToVersionString();
        image.image_signature = BitConverter.GetBytes(imgHeader.image_signature);
        image.name = ImageSignature.getImageName(imgHeader.image_signature);
        image.format_version = imgHeader.get_format_version();


        // Returns to offset 0 so that data starts at the header. The kept length is body plus
        // header: image_length 4000 with a 64-byte header keeps 4064 bytes, and any trailing bytes
        // of the slice are dropped.
        reader._is.reset();

        int data_length = imgHeader.image_length + imgHeader.HeaderLength;
        if(data_length < 0 || data_length > firmware_image.length)
        {
            throw new Exception("image_length_out_of_range");
        }

        image.data = reader.ReadBytes(data_length);

        if(image.name == FileSystemTable.ImageName.CUST_DEFAULT || image.name == FileSystemTable.ImageName.MP_DATA)
        {

        }else if(image.name == FileSystemTable.ImageName.DSP_PARAM)
        {

        }
    }


}
