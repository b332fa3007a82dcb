/*
 * Holds one parsed HA parameter image and exposes typed getters and setters that edit its customer
 * setting table, WDRC groups and DSP volume table in place. LoadImage accepts either a bare
 * parameter image or a full image. For a full image it pulls out the HA_Parameter section through
 * ReadImageFile and keeps that reader so GenerateImage can later splice the edited section back
 * into the full image. LoadImage must succeed before any other instance call, since every accessor
 * works on the shared _HA_Image state. Most accessors throw "no_image_data" when nothing is
 * loaded.
 */
package com.jalbetix.ota.ha;

import com.jalbetix.ota.ReadImageFile;
import com.jalbetix.ota.enum_struct.FileSystemTable;
import com.jalbetix.ota.enum_struct.ImageInfo;
import com.jalbetix.ota.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class HAImage {
    /**
     * Parsed parameter image. It is null until LoadImage succeeds, and becomes null again after
     * ClearImage or a failed load.
     */
    private HA_Image _HA_Image;
    /**
     * Reader over the full image when the loaded input was a full image. GenerateImage needs it to
     * rebuild the full image. It stays null when a bare parameter image was loaded.
     */
    private ReadImageFile _rif_full;

    public boolean IsImageReady() {
        if (_HA_Image == null) {
            return false;
        }
        return true;
    }

    public void ClearImage() {
        _HA_Image = null;
        _rif_full = null;
    }

    /**
     * Always looks up the HA_Parameter section, so it expects a full image. Any exception from
     * parsing is swallowed and gives false, so false can mean either no password or unreadable
     * input.
     */
    public static boolean HasPassword(byte[] test_ha_param_img) {
        try {
            ReadImageFile rif = new ReadImageFile(test_ha_param_img);
            ImageInfo imf = rif.getImageInfo(FileSystemTable.ImageName.HA_Parameter);
            HA_Image ai = new HA_Image();
            ai.read(imf.data);
            return ai.hasPassword();

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Resets _rif_full first so that loading a bare image after a full one cannot splice into a
     * stale full image. Any exception from parsing or checkPassword drops _HA_Image and returns
     * false.
     */
    public boolean LoadImage(byte[] ha_param_img, String password) {
        try {
            byte[] param_img = ha_param_img;
            _rif_full = null;
            ReadImageFile rif = new ReadImageFile(ha_param_img);
            if(rif.isFullImage()) {
                ImageInfo imf = rif.getImageInfo(FileSystemTable.ImageName.HA_Parameter);
                param_img = imf.data;
                _rif_full = rif;
            }

            _HA_Image = new HA_Image();
            _HA_Image.read(param_img);
            _HA_Image.checkPassword(password);
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            _HA_Image = null;
        }
        return false;
    }

    /**
     * Delegates to the parsed image once one is loaded.
     */
    public String GetImageVersion() throws Exception {
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }
        return _HA_Image.getImageVersion();
    }

    /**
     * For a full image, serializes the edited parameter section, replaces the HA_Parameter section
     * of the kept reader with it, and returns the whole image as bytes. Otherwise it returns only
     * the serialized parameter image.
     */
    public List<Byte> GenerateImage() throws Exception {
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }
        if(_rif_full != null) {
            byte[] param_img = Utils.toArray(_HA_Image.toImageData());
            byte[] full_img = _rif_full.replace(FileSystemTable.ImageName.HA_Parameter,
                    param_img);
            return Utils.toList(full_img);
        }
        return _HA_Image.toImageData();
    }

    /**
     * Keeps the invariant that both WDRC level indexes stay below Level_count. For example, with a
     * left index of 3, a count of 3 is rejected and 4 is accepted. The 1..16 range check runs
     * before the null check, so a bad count reports value_out_of_range even with no image loaded.
     */
    public void SetWDRCMaxLevelCount(int count) throws Exception {
        if(count < 1 || count > 16) {
            throw new Exception("value_out_of_range");
        }
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }
        if(count <= _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.WDRC_level_index_L){
            throw new Exception("value_out_of_range");
        }
        if(count <= _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.WDRC_level_index_R){
            throw new Exception("value_out_of_range");
        }
        // Level_count is written before the group array is resized, so it is already updated when
        // the early return below is taken.
        _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Level_count = (byte)count;

        if(_HA_Image._ha_wdrc_table.DSPParameter_WDRCTable.groups.length == count) {
            return;
        }
        // Resizes the WDRC group array to count. Shrinking keeps the first count groups. Growing
        // reuses every existing group and fills the rest from getDefault. For example, 4 groups
        // and count 6 keeps groups 0 to 3 and adds two defaults.
        HA_DSPParameter_WDRCTable_Group[] wdrc_groups = new HA_DSPParameter_WDRCTable_Group[count];
        for(int i=0; i < wdrc_groups.length; i++) {
            if(i < _HA_Image._ha_wdrc_table.DSPParameter_WDRCTable.groups.length) {
                wdrc_groups[i] = _HA_Image._ha_wdrc_table.DSPParameter_WDRCTable.groups[i];
            }
            else {
                wdrc_groups[i] = _HA_Image._ha_wdrc_table.DSPParameter_WDRCTable.getDefault();
            }
        }
        _HA_Image._ha_wdrc_table.DSPParameter_WDRCTable.groups = wdrc_groups;
    }

    public int GetWDRCMaxLevelCount() throws Exception {
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }
        return _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Level_count;
    }

    /**
     * Stores 1 or 0.
     */
    public void SetSyncSwitch(boolean value) throws Exception {
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }
        _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Sync_switch = (byte)(value ? 1 : 0);
    }

    public boolean GetSyncSwitch() throws Exception {
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }
        // The stored byte is signed, so only values 1 to 127 read as on.
        return (_HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Sync_switch > 0);
    }

    /**
     * Accepts 0 to Level_count-1, which matches the bound that SetWDRCMaxLevelCount enforces when
     * it shrinks the count.
     */
    public void SetLeftLevelIndex(int index) throws Exception {
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }
        int maxlevel = _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Level_count;
        if(maxlevel <= index || index < 0) {
            throw new Exception("Left level index out of range");
        }
        _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.WDRC_level_index_L = (byte)index;
    }

    public int GetLeftLevelIndex() throws Exception {
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }
        return _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.WDRC_level_index_L;
    }

    /**
     * Same range rule as the left index, applied to the right-side field.
     */
    public void SetRightLevelIndex(int index) throws Exception {
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }
        int maxlevel = _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Level_count;
        if(maxlevel <= index || index < 0) {
            throw new Exception("Right level index out of range");
        }
        _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.WDRC_level_index_R = (byte)index;
    }

    public int GetRightLevelIndex() throws Exception {
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }
        return _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.WDRC_level_index_R;
    }

    /**
     * The bounds are checked against the actual group array length, not Level_count. The entity's
     * values are copied into the existing group object instead of replacing it.
     */
    public void SetWDRCTable(int index, WDRCEntity value) throws Exception {
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }
        if(index < 0 || index >= _HA_Image._ha_wdrc_table.DSPParameter_WDRCTable.groups.length) {
            throw new Exception("index_out_of_range");
        }
        value.copyTo(_HA_Image._ha_wdrc_table.DSPParameter_WDRCTable.groups[index]);
    }

    /**
     * Builds a fresh entity from the stored group, so editing the returned object does not change
     * the image until it is passed back to SetWDRCTable.
     */
    public WDRCEntity GetWDRCTable(int index) throws Exception {
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }
        if(index < 0 || index >= _HA_Image._ha_wdrc_table.DSPParameter_WDRCTable.groups.length) {
            throw new Exception("index_out_of_range");
        }
        return WDRCEntity.read(index, _HA_Image._ha_wdrc_table.DSPParameter_WDRCTable.groups[index]);
    }
    /**
     * Package-private access to the serialized bytes of a single WDRC group.
     */
    byte[] GetWDRCTable_raw_data(int index) throws Exception {
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }
        if(index < 0 || index >= _HA_Image._ha_wdrc_table.DSPParameter_WDRCTable.groups.length) {
            throw new Exception("index_out_of_range");
        }
        return _HA_Image._ha_wdrc_table.DSPParameter_WDRCTable.groups[index].toImageData();
    }

    /**
     * Count must be 1..16 and greater than both current volume indexes. For example, with left 5
     * and right 2, the valid range is 6..16. Unlike the WDRC count, this does not resize the
     * Volume array.
     */
    public void SetVolumeMaxCount(int count) throws Exception {
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }
        int index_left_count = (int) _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Volume_Index_L;
        int index_right_count = (int) _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Volume_Index_R;
        if(count > 16 || count <= index_left_count || count <= index_right_count || count < 1) {
            throw new Exception("Volume Max Level Count out of range");
        }
        _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.HA_volume_maxcount = (byte)count;
    }

    public int GetVolumeMaxCount() throws Exception {
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }
        return _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.HA_volume_maxcount;
    }

    public void SetVolumeSyncSwitch(boolean value) throws Exception {
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }
        _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.HA_Volume_Sync_switch = (byte) (value ? 1 : 0);
    }

    public boolean GetVolumeSyncSwitch() throws Exception {
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }
        return (_HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.HA_Volume_Sync_switch > 0);
    }

    /**
     * Accepts 0 to HA_volume_maxcount-1.
     */
    public void SetVolumeLeftIndex(int index) throws Exception {
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }

        int maxcount = _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.HA_volume_maxcount;
        if(index >= maxcount || index < 0) {
            throw new Exception("Left volume index out of range");
        }

        _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Volume_Index_L = (byte)index;
    }

    public int GetVolumeLeftIndex() throws Exception {
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }
        return _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Volume_Index_L;
    }

    public void SetVolumeRightIndex(int index) throws Exception {
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }

        int maxcount = _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.HA_volume_maxcount;
        if(index >= maxcount || index < 0) {
            throw new Exception("Right volume index out of range");
        }

        _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Volume_Index_R = (byte)index;
    }

    public int GetVolumeRightIndex() throws Exception {
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }
        return _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Volume_Index_R;
    }

    /**
     * A null Volume array means the loaded image has no volume table.
     */
    public void SetVolumeTable(List<Integer> value) throws Exception {
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }
        if(_HA_Image._ha_dsp_parameter.DSPParameter_Table.Volume == null) {
            throw new Exception("not_support");
        }

        // The list may hold fewer entries than the maximum count but not more. Entries past the
        // list's end are left unchanged; for example, with a maximum of 8, a list of 5 writes only
        // Volume[0..4].
        int vol_max_count = _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.HA_volume_maxcount;
        if(value.size() > vol_max_count || value.size() < 1) {
            throw new Exception("Max Volume Count out of range");
        }

        // Every value is validated before any is written, so a bad entry leaves the table
        // unchanged. The -128..32 range fits a signed byte, so the cast below does not wrap.
        for(int i = 0; i < value.size(); i++) {
            if(value.get(i) > 32 || value.get(i) < -128) {
                throw new Exception("Volume Table value out of range");
            }
        }

        for(int i = 0; i < value.size(); i++) {
            _HA_Image._ha_dsp_parameter.DSPParameter_Table.Volume[i] = (byte) (value.get(i).intValue());
        }
    }

    /**
     * Returns the first HA_volume_maxcount entries as signed values.
     */
    public List<Integer> GetVolumeTable() throws Exception {
        if(_HA_Image == null) {
            throw new Exception("no_image_data");
        }
        if(_HA_Image._ha_dsp_parameter.DSPParameter_Table.Volume == null) {
            throw new Exception("not_support");
        }

        List<Integer> volume_list = new ArrayList<Integer>();
        int vol_max_count = _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.HA_volume_maxcount;
        // The loop runs from 1 to vol_max_count and reads index i-1, so it covers entries 0 to
        // vol_max_count-1.
        for(int i = 1; i <= vol_max_count; i++) {
            volume_list.add((int) _HA_Image._ha_dsp_parameter.DSPParameter_Table.Volume[i - 1]);
        }

        return volume_list;
    }

    /**
     * Builds a three-byte payload of the left volume index, the right volume index and a zero
     * byte. Unlike the other accessors, it does not check for a loaded image first, so call it
     * only after LoadImage has succeeded.
     */
    public byte[] GetCommandVolumeIndexLR() throws Exception {
        byte[] cmd_vol_index_LR = new byte[3];
        cmd_vol_index_LR[0] = _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Volume_Index_L;
        cmd_vol_index_LR[1] = _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Volume_Index_R;
        cmd_vol_index_LR[2] = 0;
        return cmd_vol_index_LR;
    }

    /**
     * Returns the serialized DSP parameter table. The same precondition applies: LoadImage must
     * have succeeded first.
     */
    public byte[] GetCommandDSPParameter() throws Exception {
        return _HA_Image._ha_dsp_parameter.DSPParameter_Table.toImageData();
    }
}
