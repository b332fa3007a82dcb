/*
 * Performs the same conversion between a WDRC table group and an int-field model as WDRCEntity,
 * but stores no index. read copies each Group_Data entry, the MFA and multiplier shifts and the
 * PEQ band levels. copyTo writes them back after checking for 17 band entries and 8 PEQ levels on
 * both sides. Here MPO, a byte, is widened directly and so is sign-extended: a stored 0xC8 reads
 * as -56, and copyTo's (byte) cast turns -56 back into 0xC8.
 */
package com.jalbetix.ota.ha;

import java.util.ArrayList;
import java.util.List;

public class WDRCEntity_test {
    public int mfaTargetFrequency;
    public int afcPerformance;
    public List<WDRCfreqEntity_test> wdrcTb;
    public List<Integer> peqTb;

    public static WDRCEntity_test read(HA_DSPParameter_WDRCTable_Group wdrcTb) {
        WDRCEntity_test wdrcEntity = new WDRCEntity_test();
        wdrcEntity.mfaTargetFrequency = wdrcTb.MFA_Shift;
        wdrcEntity.wdrcTb = new ArrayList<>();
        // One model entry per TableData element, in the same order; copyTo pairs them back by
        // position.
        for (HA_DSPParameter_WDRCTable_Group.Group_Data item : wdrcTb.TableData) {
            WDRCfreqEntity_test wdrcfreqEntity = new WDRCfreqEntity_test();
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

            wdrcfreqEntity.mpo = item.MPO;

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
        // All four size checks run before any write, so a mismatch throws and leaves the target
        // group unchanged.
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


        // These casts keep only the low 8 bits, so a value of 300 is written as 44.
        wdrcTb.MFA_Shift = (byte) mfaTargetFrequency;
        for (int ii = 0; ii < this.wdrcTb.size(); ii++) {
            WDRCfreqEntity_test wdrcfreqEntity = this.wdrcTb.get(ii);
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
            item.MPO = (byte) wdrcfreqEntity.mpo;
        }

        wdrcTb.Ges_Multiplier_shift = (byte) afcPerformance;

        // The bound is the model's list, already checked to be 8, so it matches the length of
        // Level_PEQ_Band.
        for (int i = 0; i < this.peqTb.size(); i++) {
            wdrcTb.Level_PEQ_Band[i] = (byte) peqTb.get(i).intValue();
        }
    }

    public static class WDRCfreqEntity_test {
        public int attack;
        public int release;
        public int input0, input1, input2, input3;
        public int gain0, gain1, gain2, gain3;
        public int mpo;
    }
}
