/*
 * Updates a pair of left and right image files on a device over OTA, one image name at a time. The
 * constructor may check the left image's version and puts the device into OTA mode, so update must
 * be called on a constructed object. For each name found in both files, update asks which side is
 * primary, writes that side's image, hands over, checks that the primary side flipped, writes the
 * other side's image and then sends the update command.
 */
package com.jalbetix.ota.spp;

import com.jalbetix.ota.DevObjOTA;
import com.jalbetix.ota.ReadImageFile;
import com.jalbetix.ota.cmd_const.GRS_STATUS2;
import com.jalbetix.ota.enum_struct.FileSystemTable;
import com.jalbetix.ota.enum_struct.ImageInfo;

import java.util.ArrayList;
import java.util.List;

public class SPPSynUpdate {
    private static final String TAG = "JALBETIX";

    ReadImageFile _image_left;
    ReadImageFile _image_right;
    DevObjOTA _dev;


    /**
     * The version check runs only when ReadImageFile.IS_CPA is set and only for the left image; if
     * either call throws, no object is created.
     */
    public SPPSynUpdate(ReadImageFile image_left, ReadImageFile image_right, DevObjOTA dev) throws Exception {
        _image_left = image_left;
        _image_right = image_right;
        _dev = dev;

        if (ReadImageFile.IS_CPA) {
            dev.checkImageVersionMatch(image_left);
        }
        dev.send_OTA_MODE(true);
    }


    public void update() throws Exception {

        // The side checks apply only when at least one file is a full image; otherwise both files
        // are used as given.
        if (_image_left.isFullImage() || _image_right.isFullImage()) {
            System.out.println("image_l=" + _image_left.isLeft());
            System.out.println("image_r=" + !_image_right.isLeft());
            if (!_image_left.isLeft())
                throw new Exception("image not left");
            if (_image_right.isLeft())
                throw new Exception("image not right");
        }

        List<FileSystemTable.ImageName> sync_img_names = getUpdateImageList();

        for (FileSystemTable.ImageName img_name : sync_img_names) {
            System.out.println("AWOTAimage=" + img_name.toString());
            ImageInfo img_l = _image_left.getImageInfo(img_name);
            ImageInfo img_r = _image_right.getImageInfo(img_name);
            if (img_l == null || img_r == null)
                continue;

            GRS_STATUS2 grss1 = _dev.send_OTA_CMD_GRS_STATUS2();
            System.out.println("AWOTAgrss1=" + grss1);
            // Only the two primary statuses count as connected; any other status aborts the whole
            // loop, including images not yet sent.
            boolean is_GRS_connected = grss1 == GRS_STATUS2.GRS_L_Primary || grss1 == GRS_STATUS2.GRS_R_Primary;
            if (!is_GRS_connected)
                throw new Exception("not_GRS_connected");

            // write the image to the current primary side first
            if (grss1 == GRS_STATUS2.GRS_L_Primary) {
                System.out.println("\twrite_left");
                _dev.writeFlashOTA2_try_crc(img_l.data);
            } else {
                System.out.println("\twrite_right");
                _dev.writeFlashOTA2_try_crc(img_r.data);
            }

            _dev.send_OTA_CMD_HANDOVER(3000);

            GRS_STATUS2 grss2 = _dev.send_OTA_CMD_GRS_STATUS2();
            System.out.println("AWOTAgrss2=" + grss2);
            is_GRS_connected = grss2 == GRS_STATUS2.GRS_L_Primary || grss2 == GRS_STATUS2.GRS_R_Primary;
            if (!is_GRS_connected)
                throw new Exception("not_GRS_connected_after_handover");
            // Both statuses are now known to be primary, so once they differ grss2 is the opposite
            // side and the second write sends the other file's data.
            if (grss1 == grss2) {
                throw new Exception("hand_over_fail");
            }
            if (grss2 == GRS_STATUS2.GRS_L_Primary) {
                System.out.println("\twrite_left");
                _dev.writeFlashOTA2_try_crc(img_l.data);
            } else {
                System.out.println("\twrite_right");
                _dev.writeFlashOTA2_try_crc(img_r.data);
            }
            // Sent once per image, after both sides have been written.
            _dev.send_OTA_CMD_UPDATE((byte) 1);
        }

    }


    /**
     * Left names come first in their order, and repeats among them are kept; a right name is
     * appended only if not already present by equals, e.g. left [A,B] and right [B,C] give
     * [A,B,C].
     */
    List<FileSystemTable.ImageName> getUpdateImageList() {
        List<FileSystemTable.ImageName> r = new ArrayList<>();
        List<ImageInfo> list_l = _image_left.getListImageInfo();
        List<ImageInfo> list_r = _image_right.getListImageInfo();

        for (ImageInfo img : list_l) {
            r.add(img.name);
        }

        for (ImageInfo img : list_r) {
            if (!r.contains(img.name)) {
                r.add(img.name);
            }
        }

        return r;
    }
}
