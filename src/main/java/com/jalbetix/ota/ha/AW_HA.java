/*
 * Wraps a parsed HA_Image so callers can read and change its settings and then serialise it again.
 * LoadImage must succeed first, because each instance method after it throws "no_image_data" while
 * the image is null. The getters and setters reach into the customer setting table of the app
 * parameters, the WDRC table groups and the DSP volume array. Several setters check one stored
 * value against another, such as level indexes against the level count and volume indexes against
 * the volume count.
 */
package com.jalbetix.ota.ha;

import com.jalbetix.ota.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class AW_HA {

    /**
     * Holds the image from the last successful LoadImage; it is null before any load and after a
     * failed one, which is what the no_image_data checks test.
     */
    HA_Image _HA_Image;


    /**
     * Loads an image file, prints its version, volume table, level count and two fields of a WDRC
     * group, then checks whether regenerating the image reproduces the input bytes.
     */
    public static void main(String[] args) throws Exception {
        byte[] imagedata = Utils.ReadAllBytes("D:\\Code\\test_code\\20220214_HA_wdrc\\aa.img");
        AW_HA awha = new AW_HA();
        //加载数据
        boolean isparse = awha.LoadImage(imagedata, "123456");
        if (!isparse)
            throw new Exception("load_image_fail");

        //读取版本
        System.out.println("GetVolumeTable=" + awha.GetImageVersion());
        //读取音量表
        System.out.println("GetVolumeTable=" + awha.GetVolumeTable());

        System.out.println("GetWDRCMaxLevelCount=" + awha.GetWDRCMaxLevelCount());

        // Index 1 is the second group, since GetWDRCTable indexes groups from zero.
        System.out.println("awha.GetWDRCTable(1).mfaTargetFrequency=" + awha.GetWDRCTable(1).mfaTargetFrequency);
        System.out.println("awha.GetWDRCTable(1).afcPerformance=" + awha.GetWDRCTable(1).afcPerformance);

        //生成数据并与原数据比较
        boolean isSame = Utils.isSame(imagedata, Utils.toArray(awha.GenerateImage()));
        System.out.println("isSame=" + isSame);
    }

    //region ################## 基础读写 ##################

    /**
     * 加载HA数据，使用此类API前必须要首先执行此API
     *
     * @param imageData image数据内容
     * @return 解析成功？true:成功 false:失败
     */
    public boolean LoadImage(byte[] imageData, String pwd) {
        try {
            // A new image is built on each load, and read parses the bytes before checkPassword
            // runs.
            _HA_Image = new HA_Image();
            _HA_Image.read(imageData);
            _HA_Image.checkPassword(pwd);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from read or checkPassword drops the image and returns false, so the
            // object is left unloaded even if an earlier load had succeeded.
            _HA_Image = null;
            return false;
        }
    }

    public String GetImageVersion() throws Exception {
        if (_HA_Image == null) throw new Exception("no_image_data");
        return _HA_Image.getImageVersion();
    }

    /**
     * Returns boxed bytes; main converts them with Utils.toArray to compare with the loaded input.
     */
    public List<Byte> GenerateImage() throws Exception {
        if (_HA_Image == null) throw new Exception("no_image_data");
        return _HA_Image.toImageData();
    }

    //endregion

    //region ################## WDRC配置 ##################

    /**
     * 设置WDRC等级
     * 范围 1-16
     *
     * @param count WDRC表中启用levels数
     */
    public void SetWDRCMaxLevelCount(int count) throws Exception {
        // The range check runs before the image check, so an out-of-range count throws
        // value_out_of_range even when nothing is loaded.
        if (count < 1 || count > 16) throw new Exception("value_out_of_range");
        if (_HA_Image == null) throw new Exception("no_image_data");

        // The count must exceed both stored zero-based level indexes: with WDRC_level_index_L at
        // 3, a count of 3 is refused and 4 is the least accepted.
        if (count <= _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.WDRC_level_index_L)
            throw new Exception("value_out_of_range");

        if (count <= _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.WDRC_level_index_R)
            throw new Exception("value_out_of_range");

        // The 1-16 check keeps this byte cast lossless.
        _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Level_count = (byte) count;
    }

    /**
     * 获取WDRC等级数,即:启用levels数
     */
    public int GetWDRCMaxLevelCount() throws Exception {
        if (_HA_Image == null) throw new Exception("no_image_data");
        return _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Level_count;
    }

    /**
     * 设置是否左右同步模式
     */
    public void SetSyncSwitch(boolean is_sync) throws Exception {
        if (_HA_Image == null) throw new Exception("no_image_data");
        // Stored as 1 or 0; GetSyncSwitch treats any positive byte as true, and zero or a negative
        // byte as false.
        _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Sync_switch = (byte) (is_sync ? 1 : 0);
    }

    /**
     * 获取是否左右同步模式
     */
    public boolean GetSyncSwitch() throws Exception {
        if (_HA_Image == null) throw new Exception("no_image_data");
        return _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Sync_switch > 0;
    }
    /**
     * 设置左耳WDRC等级
     *
     * @param index 范围 0 到 WDRC等级数-1
     */
    public void SetLeftLevelIndex(int index) throws Exception {
        if (_HA_Image == null) throw new Exception("no_image_data");
        // The index stays below Level_count, as SetWDRCMaxLevelCount requires of both indexes.
        if (index >= _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Level_count || index < 0)
            throw new Exception("Left level index out of range");
        _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.WDRC_level_index_L = (byte) (index);
    }

    /**
     * 获取左耳WDRC等级
     */
    public int GetLeftLevelIndex() throws Exception {
        if (_HA_Image == null) throw new Exception("no_image_data");
        return _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.WDRC_level_index_L;
    }

    /**
     * 设置右耳WDRC等级
     *
     * @param index 范围 0 到 WDRC等级数-1
     */
    public void SetRightLevelIndex(int index) throws Exception {
        if (_HA_Image == null) throw new Exception("no_image_data");
        // Same rule as the left side: valid indexes run from 0 to Level_count - 1, e.g. 0 to 7 for
        // a count of 8.
        if (index >= _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Level_count || index < 0)
            throw new Exception("Right level index out of range");
        _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.WDRC_level_index_R = (byte) (index);
    }

    /**
     * 获取右耳WDRC等级
     */
    public int GetRightLevelIndex() throws Exception {
        if (_HA_Image == null) throw new Exception("no_image_data");
        return _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.WDRC_level_index_R;
    }

    /**
     * 设置WDRC表
     */
    public void SetWDRCTable(int index, WDRCEntity_test wdrc) throws Exception {
        if (_HA_Image == null) throw new Exception("no_image_data");
        // The bound is the length of the groups array, not Level_count, so groups beyond the
        // enabled level count can still be written.
        if (index < 0 || index >= _HA_Image._ha_wdrc_table.DSPParameter_WDRCTable.groups.length)
            throw new Exception("index_out_of_range");
        // Passes the stored group to wdrc.copyTo, leaving the group object in the array in place.
        wdrc.copyTo(_HA_Image._ha_wdrc_table.DSPParameter_WDRCTable.groups[index]);
    }

    /**
     * 获取WDRC表
     */
    public WDRCEntity_test GetWDRCTable(int index) throws Exception {
        if (_HA_Image == null) throw new Exception("no_image_data");
        if (index < 0 || index >= _HA_Image._ha_wdrc_table.DSPParameter_WDRCTable.groups.length)
            throw new Exception("index_out_of_range");
        // Builds the returned entity with WDRCEntity_test.read from the stored group.
        return WDRCEntity_test.read(_HA_Image._ha_wdrc_table.DSPParameter_WDRCTable.groups[index]);
    }

    //endregion

    //region ################## Volume配置 ##################
    /*
     * 设置Volume等级数
     * 范围 1-16
     */
    public void SetVolumeMaxCount(int count) throws Exception {
        if (_HA_Image == null) throw new Exception("no_image_data");
        int iLeft = _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Volume_Index_L;
        int iRight = _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Volume_Index_R;

        // Here the image check comes first. Stored volume indexes are zero-based while the setters
        // take 1-based input, so the count must exceed them: a stored Volume_Index_L of 4 (level
        // 5) needs a count of at least 5.
        if(count>16||count<=iLeft||count<=iRight||count<1)
            throw new Exception("Volume Max Level Count out of range");
        _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.HA_volume_maxcount = (byte) (count);
    }

    /**
     * 获取Volume等级数
     */

    public int GetVolumeMaxCount() throws Exception {
        if (_HA_Image == null) throw new Exception("no_image_data");
        return _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.HA_volume_maxcount;
    }

    /**
     * 设置是否左右音量同步模式
     */
    public void SetVolumeSyncSwich(boolean is_sync) throws Exception {
        if (_HA_Image == null) throw new Exception("no_image_data");
        // Same 1/0 encoding as the WDRC sync switch, read back as true for any positive byte.
        _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.HA_Volume_Sync_switch = (byte) (is_sync ? 1 : 0);
    }

    /**
     * 获取是否左右音量同步模式
     */

    public boolean GetVolumeSyncSwitch() throws Exception {
        if (_HA_Image == null) throw new Exception("no_image_data");
        return _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.HA_Volume_Sync_switch > 0;
    }

    /**
     * 设置左耳默认Volume等级
     *
     * @param index 从1开始计数 1.2.3.4.5...
     */
    public void SetVolumeLeftIndex(int index) throws Exception {
        if (_HA_Image == null) throw new Exception("no_image_data");
        // The index is 1-based and stored minus one, so index 5 with a max count of 8 stores 4;
        // GetVolumeLeftIndex adds the one back.
        if (index > _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.HA_volume_maxcount || index < 1)
            throw new Exception("Left volume index out of range");
        _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Volume_Index_L = (byte) (index - 1);
    }

    /**
     * 获取左耳默认Volume等级
     *
     * @return 从1开始计数 1.2.3.4.5...
     */
    public int GetVolumeLeftIndex() throws Exception {
        if (_HA_Image == null) throw new Exception("no_image_data");
        // The stored byte is widened to int before adding one, so a stored 4 reads back as 5.
        return (int) _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Volume_Index_L + 1;
    }

    /**
     * 设置右耳默认Volume等级
     *
     * @param index 从1开始计数 1.2.3.4.5...
     */
    public void SetVolumeRightIndex(int index) throws Exception {
        if (_HA_Image == null) throw new Exception("no_image_data");
        // Same 1-based rule as the left side, checked against HA_volume_maxcount and stored minus
        // one.
        if (index > _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.HA_volume_maxcount || index < 1)
            throw new Exception("Right volume index out of range");
        _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Volume_Index_R = (byte) (index - 1);
    }

    /**
     * 获取右耳默认Volume等级
     *
     * @return 从1开始计数 1.2.3.4.5...
     */
    public int GetVolumeRightIndex() throws Exception {
        if (_HA_Image == null) throw new Exception("no_image_data");
        return (int) _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.Volume_Index_R + 1;
    }

    /**
     * 设置音量表
     */
    public void SetVolumeTable(List<Integer> volumeList) throws Exception {
        if (_HA_Image == null) throw new Exception("no_image_data");

        // A null Volume array means the image carries no volume table, reported as not_support.
        if (_HA_Image._ha_dsp_parameter.DSPParameter_Table.Volume == null)
            throw new Exception("not_support");

        // The list may be shorter than HA_volume_maxcount; only its first size() entries are
        // overwritten, and later entries keep their old values.
        if (volumeList.size() > _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.HA_volume_maxcount || volumeList.size() < 1 )
            throw new Exception("Max Volume Count out of range");
        // All values are checked before any is written, so one bad value leaves the table
        // unchanged: for [0, 40], 40 fails before entry 0 is touched.
        for(int i=0;i<volumeList.size();i++) {
            if((int)volumeList.get(i)>32||(int)volumeList.get(i)<-128)
                throw new Exception("Volume Table value out of range");
        }

        for (int i = 0; i < volumeList.size(); i++) {
            // Values in -128..32 fit a signed byte, so the cast keeps them intact.
            _HA_Image._ha_dsp_parameter.DSPParameter_Table.Volume[i] = (byte) (int) volumeList.get(i);
        }
    }

    /**
     * 获取音量表
     */
    public List<Integer> GetVolumeTable() throws Exception {
        if (_HA_Image == null) throw new Exception("no_image_data");
        if (_HA_Image._ha_dsp_parameter.DSPParameter_Table.Volume == null)
            throw new Exception("not_support");

        List<Integer> volumeList = new ArrayList<Integer>();
        // The loop counts from 1 and subtracts one, reading entries 0 to HA_volume_maxcount - 1; a
        // count of zero yields an empty list.
        for (int i = 1; i <= _HA_Image._ha_app_parameter.APParameter.HA_CustomerSettingTable.HA_volume_maxcount; i++) {
            volumeList.add((int) _HA_Image._ha_dsp_parameter.DSPParameter_Table.Volume[i - 1]);
        }
        return volumeList;
    }

    //endregion

}
