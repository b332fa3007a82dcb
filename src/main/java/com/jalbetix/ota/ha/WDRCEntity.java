/*
 * Converts a WDRC table group between its byte-field form and an editable model with int fields:
 * read copies each per-band Group_Data entry into a WDRCfreqEntity, along with the group's two
 * shift values and its PEQ band levels, and copyTo writes an edited model back into an existing
 * group. PEQ levels widen from byte with sign, so 0xF0 reads as -16, and copyTo's (byte) cast
 * restores 0xF0. MPO instead goes through a two-byte buffer. copyTo needs exactly 17 band entries
 * and 8 PEQ levels on both sides, which read does not check.
 */
package com.jalbetix.ota.ha;

import com.jalbetix.ota.util.BitConverter;

import java.util.ArrayList;
import java.util.List;

public class WDRCEntity {
    public int mfaTargetFrequency;
    public int afcPerformance;
    public List<WDRCfreqEntity> wdrcTb;
    public List<Integer> peqTb;
    /**
     * Set only by read, from its caller's argument; a model built any other way reports 0.
     */
    int _index = 0;

    public int getIndex() {
        return _index;
    }

    public static WDRCEntity read(int index, HA_DSPParameter_WDRCTable_Group wdrcTb) {
        WDRCEntity wdrcEntity = new WDRCEntity();
        wdrcEntity._index = index;
        wdrcEntity.mfaTargetFrequency = wdrcTb.MFA_Shift;
        wdrcEntity.wdrcTb = new ArrayList<>();
        // One model entry per TableData element, in the same order, so copyTo can pair them back
        // by position.
        for (HA_DSPParameter_WDRCTable_Group.Group_Data item : wdrcTb.TableData) {
            WDRCfreqEntity wdrcfreqEntity = new WDRCfreqEntity();
            wdrcfreqEntity.attack = item.Attack_time;
            wdrcfreqEntity.release = item.Release_time;

            wdrcfreqEntity.input0 = item.Input_dB_1;
            wdrcfreqEntity.input1 = item.Input_dB_2;
            wdrcfreqEntity.input2 = item.Input_dB_3;
            wdrcfreqEntity.input3 = item.Input_dB_4;

            wdrcfreqEntity.gain0 = item.Gain_1;
            wdrcfreqEntity.gain1 = item.Gain_2;
            wdrcfreqEntity.gain2 = item.Gain_3;
            wdrcfreqEntity.gain3 = item.Gain_4;

            // If the conversion throws, the stack trace is printed, mpo stays 0 and the entry is
            // still added.
            try {
                // read MPO as an unsigned value
                byte[] bs = new byte[2];
                bs[0] = item.MPO;
                bs[1] = 0;
                wdrcfreqEntity.mpo = BitConverter.ToInt16(bs, 0);
            } catch (Exception exp) {
                exp.printStackTrace();
            }

            wdrcEntity.wdrcTb.add(wdrcfreqEntity);
        }
        wdrcEntity.afcPerformance = wdrcTb.Ges_Multiplier_shift;

        wdrcEntity.peqTb = new ArrayList<>();
        for (byte item : wdrcTb.Level_PEQ_Band) {
            wdrcEntity.peqTb.add((int) item);
        }


        return wdrcEntity;
    }


    public void copyTo(HA_DSPParameter_WDRCTable_Group wdrcTb) throws Exception {
        // All four size checks run before any field is written, so a mismatch throws and leaves
        // the target group untouched.
        if (this.wdrcTb.size() != 17) {
            throw new Exception("Number of WDRC Table Error");
        }
        if (wdrcTb.TableData.length != 17) {
            throw new Exception("Number of WDRC Table Error");
        }

        if (this.peqTb.size() != 8) {
            throw new Exception("Number of WDRC PEQ Band Error");
        }
        if (wdrcTb.Level_PEQ_Band.length != 8) {
            throw new Exception("Number of WDRC PEQ Band Error");
        }


        wdrcTb.MFA_Shift = (byte) mfaTargetFrequency;
        for (int ii = 0; ii < this.wdrcTb.size(); ii++) {
            WDRCfreqEntity wdrcfreqEntity = this.wdrcTb.get(ii);
            HA_DSPParameter_WDRCTable_Group.Group_Data item = wdrcTb.TableData[ii];

            item.Attack_time = (byte) wdrcfreqEntity.attack;
            item.Release_time = (byte) wdrcfreqEntity.release;
            item.Input_dB_1 = (byte) wdrcfreqEntity.input0;
            item.Input_dB_2 = (byte) wdrcfreqEntity.input1;
            item.Input_dB_3 = (byte) wdrcfreqEntity.input2;
            item.Input_dB_4 = (byte) wdrcfreqEntity.input3;

            item.Gain_1 = (byte) wdrcfreqEntity.gain0;
            item.Gain_2 = (byte) wdrcfreqEntity.gain1;
            item.Gain_3 = (byte) wdrcfreqEntity.gain2;
            item.Gain_4 = (byte) wdrcfreqEntity.gain3;
            // Only the low 8 bits of mpo are kept, so 200 is stored as the byte 0xC8.
            item.MPO = (byte) wdrcfreqEntity.mpo;
        }

        wdrcTb.Ges_Multiplier_shift = (byte) afcPerformance;

        for (int i = 0; i < this.peqTb.size(); i++) {
            wdrcTb.Level_PEQ_Band[i] = (byte) peqTb.get(i).intValue();
        }
    }

    public static class WDRCfreqEntity {
        public int attack;
        public int release;
        public int input0, input1, input2, input3;
        public int gain0, gain1, gain2, gain3;
        public int mpo;
    }
}
