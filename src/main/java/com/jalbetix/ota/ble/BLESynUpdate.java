/*
 * Runs a firmware update over BLE, either for one stereo device or for a left and right pair of
 * devices. A constructor picks the mode, checks image versions when ReadImageFile.IS_CPA is set,
 * and sends OTA mode to the primary device or to the single device. Calling update then routes to
 * the stereo path or the pair path. Each path builds the list of image names, checks the roles the
 * devices report, and for each name writes the matching image data, then sends an update command.
 * While that runs, getProgressBytes adds the finished-image counters to each device's LoadedCount.
 */
package com.jalbetix.ota.ble;

import com.jalbetix.ota.ReadImageFile;
import com.jalbetix.ota.cmd_const.GRS_STATUS;
import com.jalbetix.ota.cmd_const.GRS_STATUS2;
import com.jalbetix.ota.enum_struct.FileSystemTable;
import com.jalbetix.ota.enum_struct.ImageInfo;

import java.util.ArrayList;
import java.util.List;

public class BLESynUpdate {
    private static final String TAG = "AW_OTA";

    ReadImageFile _image_left, _image_right;
    DeviceObjBLE _dev_left, _dev_right;
    /**
     * Bytes of left images that have finished writing. The device's own LoadedCount covers the
     * image still in progress, and resetCount after each image keeps the two from being counted
     * twice.
     */
    int _left_byte_count = 0;
    int _right_byte_count = 0;

    int _stereo_byte_count = 0;

    ReadImageFile _image_stereo;
    DeviceObjBLE _dev_stereo;
    /**
     * Set only by the single-device constructor. It decides which path update, getProgressBytes
     * and getUpdateImageList take, because the other mode's fields stay null.
     */
    private boolean _is_stereo_only = false;

    public BLESynUpdate(ReadImageFile image_left, ReadImageFile image_right, DeviceObjBLE dev_left, DeviceObjBLE dev_right) throws Exception {
        _image_left = image_left;
        _image_right = image_right;
        _dev_left = dev_left;
        _dev_right = dev_right;

        //check is version match
        if (ReadImageFile.IS_CPA) {
            // The version checks for both devices run before OTA mode is requested, so an
            // exception from either one leaves both devices out of OTA mode.
            dev_left.checkImageVersionMatch(image_left);
            dev_right.checkImageVersionMatch(image_right);
        }

        // OTA mode goes to only one device. If the left device is not primary, the right device
        // gets OTA mode without its own primary status being checked.
        if (dev_left.isPrimary())
            dev_left.send_OTA_MODE(true);
        else
            dev_right.send_OTA_MODE(true);
    }

    /**
     * Single-device mode. It leaves all the left and right fields null, and _is_stereo_only marks
     * that for the other methods.
     */
    public BLESynUpdate(ReadImageFile image_high, DeviceObjBLE dev_high)throws Exception
    {
        _image_stereo = image_high;
        _dev_stereo = dev_high;

        _is_stereo_only = true;

        if (ReadImageFile.IS_CPA)
            _dev_stereo.checkImageVersionMatch(image_high);

        dev_high.send_OTA_MODE(true);
    }

    public void update(boolean isFastMode, int block_size)throws Exception
    {
        if (_is_stereo_only)
        {
            update_stereo(isFastMode, block_size);
            return;
        }
        else
        {
            update_grs(isFastMode, block_size);
            return;
        }
    }

    private void update_stereo(boolean isFastMode, int block_size)throws Exception {

        List<FileSystemTable.ImageName> listName = getUpdateImageList();

        System.out.println("AW_OTA listName.size()="+listName.size());

        // block_size is handed to the device as its pre-send count. In the pair path the same
        // value goes to both devices.
        _dev_stereo.setPreSendCount(block_size);

        //init status
        _dev_stereo.resetCount();

        GRS_STATUS grs_high = _dev_stereo.send_OTA_CMD_GET_GRS_STATUS();

        // Only the two GRS side roles are rejected here, so Standalone_L, Standalone_R and Unknow
        // all go on to the update.
        if (grs_high == GRS_STATUS.GRS_L || grs_high == GRS_STATUS.GRS_R)
        {
            throw new Exception("not_stereo_device");
        }

        // Connection priority is raised once before the loop. The pair path instead sets priority
        // again for each image.
        if (isFastMode)
            _dev_stereo.getICommander().requestConnectionPriority_HIGH();


        for (FileSystemTable.ImageName elem : listName) {
            System.out.println("AW_OTA syn_update="+elem.toString());

            ImageInfo imageInfo_high = _image_stereo.getImageInfo(elem);

            if (imageInfo_high != null)
            {
                // The byte count is added only after the whole image is written. resetCount then
                // zeroes the running count, so a 1000-byte image moves 1000 from LoadedCount into
                // _stereo_byte_count and the progress total stays the same.
                _dev_stereo.writeFlashOTA2_try_crc(imageInfo_high.data);

                _stereo_byte_count += imageInfo_high.data.length;
                _dev_stereo.resetCount();
            }

            //update
            _dev_stereo.send_OTA_CMD_UPDATE((byte) 0);
        }

    }
    private void update_grs(boolean isFastMode, int block_size)throws Exception
    {
        List<FileSystemTable.ImageName> listName = getUpdateImageList();

        System.out.println("AW_OTA listName.size()="+listName.size());

        _dev_left.setPreSendCount(block_size);
        _dev_right.setPreSendCount(block_size);

        //init status
        _dev_left.resetCount();
        _dev_right.resetCount();

        // Both roles are read before either one is checked, so both get logged even when the check
        // below throws.
        GRS_STATUS2 grs_l = _dev_left.send_OTA_CMD_GRS_STATUS2();
        GRS_STATUS2 grs_r = _dev_right.send_OTA_CMD_GRS_STATUS2();

        System.out.println("======================================================");
        System.out.println("grs_l="+grs_l);
        System.out.println("grs_r="+grs_r);

        if (grs_l != GRS_STATUS2.GRS_L_Primary && grs_l != GRS_STATUS2.GRS_L_Secondary)
        {
            throw new Exception("device left not grs_left");
        }

        if (grs_r != GRS_STATUS2.GRS_R_Primary && grs_r != GRS_STATUS2.GRS_R_Secondary)
        {
            throw new Exception("device right not grs_right");
        }

        //check left right image
        if (_image_left.isFullImage() || _image_right.isFullImage())
        {
            System.out.println("image_l="+_image_left.isLeft());
            System.out.println("image_r="+!_image_right.isLeft());

            if (_image_left.isLeft() == false)
                throw new Exception("image not left");

            if (_image_right.isLeft() == true)
                throw new Exception("image not right");
        }

        for (FileSystemTable.ImageName elem : listName) {

            System.out.println("AW_OTA syn_update="+elem.toString());

            ImageInfo imageInfo_l = _image_left.getImageInfo(elem);
            ImageInfo imageInfo_r = _image_right.getImageInfo(elem);

            // While one device writes, the other is put on low-power priority. That gives the
            // bandwidth to the device that is currently writing.
            if (imageInfo_l != null) {
                if (isFastMode)
                    _dev_left.getICommander().requestConnectionPriority_HIGH();//high speed
                else
                    _dev_left.getICommander().requestConnectionPriority_BALANCED();//balance

                _dev_right.getICommander().requestConnectionPriority_LOW_POWER();
                _dev_left.writeFlashOTA2_try_crc(imageInfo_l.data);
                _left_byte_count += imageInfo_l.data.length;
                _dev_left.resetCount();
            }

            if (imageInfo_r != null) {
                if (isFastMode)
                    _dev_right.getICommander().requestConnectionPriority_HIGH();//high speed
                else
                    _dev_right.getICommander().requestConnectionPriority_BALANCED();//balance

                _dev_left.getICommander().requestConnectionPriority_LOW_POWER();
                _dev_right.writeFlashOTA2_try_crc(imageInfo_r.data);
                _right_byte_count += imageInfo_r.data.length;
                _dev_right.resetCount();
            }

            //update
            if (_dev_left.isPrimary())
                _dev_left.send_OTA_CMD_UPDATE((byte) 1);
            else
                _dev_right.send_OTA_CMD_UPDATE((byte) 1);


        }
    }
    /**
     * Safe to call while update runs. The total is the bytes of finished images plus the byte
     * counts each device reports for its current image.
     */
    public int getProgressBytes()
    {
        if (_is_stereo_only)
            return _stereo_byte_count + _dev_stereo.LoadedCount();
        else
            return _left_byte_count + _right_byte_count + _dev_left.LoadedCount() + _dev_right.LoadedCount();
    }
    /**
     * In pair mode this is the union of names: left names in left order, then right-only names.
     * For example, left [MCU, DSP] and right [DSP, AUDIO] give [MCU, DSP, AUDIO].
     */
    List<FileSystemTable.ImageName> getUpdateImageList()
    {
        List<FileSystemTable.ImageName> listName = new ArrayList<>();
        if (_is_stereo_only)
        {
            List<ImageInfo> listImage_high = _image_stereo.getListImageInfo();

            for (ImageInfo elem : listImage_high) {
                listName.add(elem.name);
            }
        }
        else
        {
            List<ImageInfo> listImage_l = _image_left.getListImageInfo();
            List<ImageInfo> listImage_r = _image_right.getListImageInfo();

            for (ImageInfo elem : listImage_l) {
                listName.add(elem.name);
            }

            for (ImageInfo elem : listImage_r) {
                if (listName.contains(elem.name) == false)
                    listName.add(elem.name);
            }
        }
        return listName;
    }

}
