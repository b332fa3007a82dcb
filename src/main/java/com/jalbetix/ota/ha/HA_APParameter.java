/*
 * Decodes a fixed-layout block of parameter bytes into nested groups and encodes it back. The
 * top-level constructor wraps the array in one AWDataReader and passes that same reader to each
 * group's constructor in turn, so every group starts reading where the previous one stopped;
 * toBinaryData then concatenates each group's own toBinaryData output in the same order.
 * Bit-packed bytes are split with shift-and-mask on read and rebuilt with mask-and-shift on write,
 * so each group's read and write layouts must stay in step. Bits a constructor does not store come
 * back as zero on write.
 */
package com.jalbetix.ota.ha;

import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class HA_APParameter {
    HA_CustomerSettingTable HA_CustomerSettingTable;
    /**
     * Single raw byte that sits between the customer setting table and the AEA group; it is stored
     * and written back unchanged.
     */
    byte MCU_Param_Mode_Mode_index;
    MCU_Param_AEA MCU_Param_AEA;
    MCU_Param_WNR MCU_Param_WNR;
    /**
     * The array length drives both the read loop and the write loop, so changing it changes how
     * many 3-byte mode records the block holds and shifts every later group.
     */
    MCUParam_Mode[] MCUParam_Modes = new MCUParam_Mode[8];
    MCU_Param_AFC MCU_Param_AFC;
    MCU_Param_INR MCU_Param_INR;
    MCU_Param_User_L_PEQ MCU_Param_User_L_PEQ;
    MCU_Param_User_EQ MCU_Param_User_EQ;
    MCU_Param_A2DP_Mix_mode MCU_Param_A2DP_Mix_mode;
    MCU_Param_SCO_Mix_mode MCU_Param_SCO_Mix_mode;
    MCU_Param_VP_Mix_mode MCU_Param_VP_Mix_mode;
    MCU_Param_User_R_PEQ MCU_Param_User_R_PEQ;

    /**
     * Settings stored mostly as whole bytes, with three bytes split into bit fields; Reserved3 and
     * reserved_bit_3 have no bits of their own in the stream, being zeroed by the constructor and
     * left out of toBinaryData.
     */
    public static class HA_CustomerSettingTable {
        public byte Mode_circular_switch;
        public byte Boot_up_turn_on_HA;
        public byte HA_volume_maxcount;
        public byte Delay_time;
        public byte HAOnModeVP_switch;
		public byte LevelUp_CircularMaximumVP_switch;
        public byte ModeUp_CircularMaximumVP_switch;
        public byte Volume_up_CircularMaximum_VP_switch;
		public byte Reserved3;
        public byte In_Ear_Turn_on_HA_Delay_Time;
        public byte Level_count;
        public byte Mode_count;
        public byte BLE_Advertising_Timeout;
		public byte RSSI_Threshold;
        public short Reserved;
        public byte Volume_Index_L;
        public byte Volume_Index_R;
        public byte WDRC_level_index_L;
        public byte WDRC_level_index_R;
		public byte Sync_switch;
		public byte Beamforming_switch;
		public byte Beamforming_switch_control;
		public byte HA_Volume_Sync_switch;
		public byte reserved_bit_3;

        public byte[] toBinaryData(){
            List<Byte> result = new ArrayList<>();
            // HA_volume_maxcount keeps only six bits, so a value above 63 loses its high bits: 70
            // (0x46) masks to 6 and lands in the byte as 6 << 2 = 24, combined with the two switch
            // bits.
            result.add((byte) ( ((Mode_circular_switch & 0x1))                  |
                                ((Boot_up_turn_on_HA & 0x1) << 1)               |
                                ((HA_volume_maxcount & 0x3F) << 2) ));
            result.add(Delay_time);
            // Only bits 0–3 are filled; bits 4–7 of this byte are always written as zero, whatever
            // the source byte held there.
            result.add((byte) ( ((HAOnModeVP_switch & 0x1))             |
							    ((LevelUp_CircularMaximumVP_switch & 0x1) << 1)  |
							    ((ModeUp_CircularMaximumVP_switch & 0x1) << 2) |
							    ((Volume_up_CircularMaximum_VP_switch & 0x1) << 3)));
            result.add(In_Ear_Turn_on_HA_Delay_Time);
            result.add(Level_count);
            result.add(Mode_count);
            result.add(BLE_Advertising_Timeout);
			result.add(RSSI_Threshold);
            // Reserved is read with ReadInt16 and written with BitConverter.GetBytes, so those two
            // helpers must agree on width and byte order for this block to round-trip.
            Utils.append(result, BitConverter.GetBytes(Reserved));
            result.add(Volume_Index_L);
            result.add(Volume_Index_R);
            result.add(WDRC_level_index_L);
            result.add(WDRC_level_index_R);
			// As with the third byte, only bits 0–3 are packed and bits 4–7 are written as zero.
			result.add((byte) ( ((Sync_switch & 0x1))             |
							    ((Beamforming_switch & 0x1) << 1)  |
							    ((Beamforming_switch_control & 0x1) << 2) |
							    ((HA_Volume_Sync_switch & 0x1) << 3)));
            return Utils.toArray(result);
        }

        /**
         * Reads fields in exactly the order toBinaryData writes them; every read advances the
         * shared reader, so an added or removed read shifts every group that follows in
         * HA_APParameter.
         */
        HA_CustomerSettingTable(AWDataReader reader) throws Exception {
            byte temp_byte = reader.ReadByte();
            Mode_circular_switch = (byte)((temp_byte >> 0) & 0x1);
            Boot_up_turn_on_HA = (byte)((temp_byte >> 1) & 0x1);
            // temp_byte is signed, so the right shift sign-extends and the mask removes those
            // extra bits. For 0xD5 (-43): -43 >> 2 = -11 and -11 & 0x3F = 53, so the switches are
            // 1 and 0 and the maxcount is 53; writing back gives 1 | 53 << 2 = 0xD5.
            HA_volume_maxcount = (byte)((temp_byte >> 2) & 0x3F);
            Delay_time = reader.ReadByte();
            // The upper four bits of this byte are read but not stored anywhere.
            temp_byte = reader.ReadByte();
            HAOnModeVP_switch = (byte)((temp_byte >> 0) & 0x1);
            LevelUp_CircularMaximumVP_switch = (byte)((temp_byte >> 1) & 0x1);
            ModeUp_CircularMaximumVP_switch = (byte)((temp_byte >> 2) & 0x1);
						Volume_up_CircularMaximum_VP_switch = (byte)((temp_byte >> 3) & 0x1);
			Reserved3 = 0;
            In_Ear_Turn_on_HA_Delay_Time = reader.ReadByte();
            Level_count = reader.ReadByte();
            Mode_count = reader.ReadByte();

			BLE_Advertising_Timeout = reader.ReadByte();
			RSSI_Threshold = reader.ReadByte();
            Reserved = reader.ReadInt16();

            Volume_Index_L = reader.ReadByte();
            Volume_Index_R = reader.ReadByte();
            WDRC_level_index_L = reader.ReadByte();
            WDRC_level_index_R = reader.ReadByte();

            // Only the low four bits of this last flag byte are kept; the upper four are dropped.
            temp_byte = reader.ReadByte();
            Sync_switch = (byte)((temp_byte >> 0) & 0x1);
            Beamforming_switch = (byte)((temp_byte >> 1) & 0x1);
            Beamforming_switch_control = (byte)((temp_byte >> 2) & 0x1);
            HA_Volume_Sync_switch = (byte)((temp_byte >> 3) & 0x1);
            reserved_bit_3 = 0;
        }
    }
    /**
     * Three-byte group whose first byte is fully kept: all eight bits land in a field, so reading
     * and then calling toBinaryData reproduces it.
     */
    public static class MCU_Param_AEA{
        public byte AEA_Switch;
    	public byte AEA_NR_Switch;
    	public byte AEA_NR_Level;
    	public byte Reserved_1;
    	public byte AEA_detection_period;
    	public byte Reserved_2;

        public byte[] toBinaryData(){
            List<Byte> result = new ArrayList<>();
            // AEA_NR_Level occupies bits 2–3, and Reserved_1 bits 4–7.
            result.add((byte)   ((AEA_Switch & 0x1)                  |
                                ((AEA_NR_Switch & 0x1) << 1)          |
                                ((AEA_NR_Level & 0x03) << 2)          |
                                ((Reserved_1 & 0x0F) << 4)   ));
            result.add(AEA_detection_period);
            result.add(Reserved_2);
            return Utils.toArray(result);
        }

        public MCU_Param_AEA(AWDataReader reader) throws Exception{
            byte temp_byte = reader.ReadByte();

            AEA_Switch = (byte)((temp_byte >> 0) & 0x1);
            AEA_NR_Switch = (byte)((temp_byte >> 1) & 0x1);
            AEA_NR_Level = (byte)((temp_byte >> 2) & 0x03);
            // The 0x0F mask removes the sign-extended bits, so a first byte of 0xF0 (-16) gives
            // -16 >> 4 = -1 and -1 & 0x0F = 15 rather than a negative value.
            Reserved_1 = (byte)((temp_byte >> 4) & 0x0F);

            AEA_detection_period = reader.ReadByte();
            Reserved_2 = reader.ReadByte();
        }
    }
    /**
     * One-byte group in which only bit 0 is kept; Reserved_3 is forced to 0, so bits 1–7 of the
     * source byte are written back as zero.
     */
    public static class MCU_Param_WNR {
        public byte WNR_switch;
        public byte Reserved_3;

        MCU_Param_WNR(AWDataReader reader) throws Exception {
            byte temp_byte = reader.ReadByte();

            WNR_switch = (byte)((temp_byte >> 0) & 0x01);
            Reserved_3 = 0;
        }

        public byte[] toBinaryData() {
            List<Byte> result = new ArrayList<>();
            result.add((byte) (((WNR_switch & 0x01))                  |
                    ((Reserved_3 & 0x7F) << 1)  ) );
            return Utils.toArray(result);
        }
    }
    /**
     * Three-byte record per mode: a flag byte, a byte with BeamForming_switch in bit 0 and seven
     * reserved bits above it, and a raw reserved byte; every bit survives a round trip.
     */
    public static class MCUParam_Mode {
        public byte MFA_switch_L;
        public byte MFA_switch_R;
        public byte LowCut_switch_L;
        public byte LowCut_switch_R;
        public byte NR_switch;
        public byte NR_level;
        public byte BeamForming_switch;
        public byte Reserved_1;
        public byte Reserved_2;

        public byte[] toBinaryData(){
            List<Byte> result = new ArrayList<>();
            result.add((byte) ( ((MFA_switch_L & 0x1))                  |
                                ((MFA_switch_R & 0x1) << 1)             |
                                ((LowCut_switch_L & 0x1) << 2)          |
                                ((LowCut_switch_R & 0x1) << 3)          |
                                ((NR_switch & 0x1) << 4)                |
                                ((NR_level & 0x07) << 5)  ) );
            // Reserved_1 is read and written back as seven bits.
            result.add((byte) ( ((BeamForming_switch & 0x1))            |
                                ((Reserved_1 & 0x7F) << 1)    )  );
            result.add(Reserved_2);
            return Utils.toArray(result);
        }

        MCUParam_Mode(AWDataReader reader) throws Exception {
            byte temp_byte = reader.ReadByte();
            MFA_switch_L = (byte)((temp_byte >> 0) & 0x01);
            MFA_switch_R = (byte)((temp_byte >> 1) & 0x01);
            LowCut_switch_L = (byte)((temp_byte >> 2) & 0x01);
            LowCut_switch_R = (byte)((temp_byte >> 3) & 0x01);
            NR_switch = (byte)((temp_byte >> 4) & 0x01);
            // NR_level is the top three bits: for 0xA0 (-96), -96 >> 5 = -3 and -3 & 0x07 = 5;
            // writing 5 << 5 gives 0xA0 again.
            NR_level = (byte)((temp_byte >> 5) & 0x07);

            temp_byte = reader.ReadByte();
            BeamForming_switch = (byte)((temp_byte >> 0) & 0x01);
            Reserved_1 = (byte)((temp_byte >> 1) & 0x7F);
            Reserved_2 = reader.ReadByte();
        }
    }
    /**
     * Two raw bytes read and written as they are, band 1 first.
     */
    public static class MCU_Param_User_L_PEQ {
        public byte User_PEQ_L_Band_1;
        public byte User_PEQ_L_Band_2;

        public byte[] toBinaryData(){
            List<Byte> result = new ArrayList<>();
            result.add(User_PEQ_L_Band_1);
            result.add(User_PEQ_L_Band_2);
            return Utils.toArray(result);
        }

        MCU_Param_User_L_PEQ(AWDataReader reader) throws Exception {
            User_PEQ_L_Band_1 = reader.ReadByte();
            User_PEQ_L_Band_2 = reader.ReadByte();
        }
    }
    /**
     * Five bytes: for each side, a packed byte with the switch in bit 0, a 4-bit insensitivity in
     * bits 1–4 and a 3-bit gain index in bits 5–7, followed by a gain byte of which only the low
     * two bits are kept; a final byte carries grs_enable and grs_channel in bits 0 and 1. The
     * reserved fields are zeroed and never written.
     */
    public static class MCU_Param_INR{
        public byte INR_switch_L;
    	public byte INR_insensitivity_L;
    	public byte INR_gain_index_L;
        public byte INR_gain_L;
    	public byte reserved_bit_15;
        public byte INR_switch_R;
    	public byte INR_insensitivity_R;
    	public byte INR_gain_index_R;
        public byte INR_gain_R;
    	public byte reserved_bit_16;
        public byte grs_enable;
        public byte grs_channel;
        public byte Reserved_BYTE_17;

        public byte[] toBinaryData(){
            List<Byte> result = new ArrayList<>();
            result.add((byte) ( ((INR_switch_L & 0x1))                  |
                                ((INR_insensitivity_L & 0x0F) << 1)     |
                                ((INR_gain_index_L & 0x07) << 5)        ) );
            // The upper six bits of this byte are always zero on write, matching the 0x03 mask
            // applied on read.
            result.add((byte)   ((INR_gain_L & 0x03)));

            result.add((byte) ( ((INR_switch_R & 0x1))                  |
                                ((INR_insensitivity_R & 0x0F) << 1)     |
                                ((INR_gain_index_R & 0x07) << 5)        ) );
            result.add((byte)   ((INR_gain_R & 0x03)));

            // Bits 2–7 of the last byte are written as zero, since the constructor keeps only bits
            // 0 and 1.
            result.add((byte) ( ((grs_enable & 0x1))                   |
                                ((grs_channel & 0x1) << 1)             ) );
            return Utils.toArray(result);
        }

        MCU_Param_INR(AWDataReader reader) throws Exception{
            byte temp_byte = reader.ReadByte();

            INR_switch_L = (byte)((temp_byte >> 0) & 0x1);
            INR_insensitivity_L = (byte)((temp_byte >> 1) & 0x0F);
            INR_gain_index_L = (byte)((temp_byte >> 5) & 0x07);
            // The gain byte is consumed inline; its upper six bits are discarded.
            INR_gain_L = (byte)((reader.ReadByte()) & 0x03);
            reserved_bit_15 = 0;

            temp_byte = reader.ReadByte();
            INR_switch_R = (byte)((temp_byte >> 0) & 0x1);
            INR_insensitivity_R = (byte)((temp_byte >> 1) & 0x0F);
            INR_gain_index_R = (byte)((temp_byte >> 5) & 0x07);
            INR_gain_R = (byte)((reader.ReadByte()) & 0x03);
            reserved_bit_16 = 0;

            temp_byte = reader.ReadByte();
            grs_enable = (byte)((temp_byte >> 0) & 0x1);
            grs_channel = (byte)((temp_byte >> 1) & 0x1);
            Reserved_BYTE_17 = 0;
        }
    }
    /**
     * Single byte with four switches in bits 0–3 and the upper nibble kept in reserved_bit_114, so
     * the byte round-trips unchanged.
     */
    public static class MCU_Param_AFC {
        public byte AFC_switch_L;
    	public byte AFC_switch_R;
    	public byte AFC_GR_switch_L;
    	public byte AFC_GR_switch_R;
    	public byte reserved_bit_114;

        public byte[] toBinaryData(){
            return new byte[]{
                (byte)( ((AFC_switch_L & 0x1))               |
                        ((AFC_switch_R & 0x1) << 1)           |
                        ((AFC_GR_switch_L & 0x1) << 2)        |
                        ((AFC_GR_switch_R & 0x1) << 3)        |
                        ((reserved_bit_114 & 0xF) << 4)      )
            };
        }

        MCU_Param_AFC(AWDataReader reader) throws Exception {
            byte temp_byte = reader.ReadByte();

            AFC_switch_L = (byte)((temp_byte >> 0) & 0x1);
            AFC_switch_R = (byte)((temp_byte >> 1) & 0x1);
            AFC_GR_switch_L = (byte)((temp_byte >> 2) & 0x1);
            AFC_GR_switch_R = (byte)((temp_byte >> 3) & 0x1);
            reserved_bit_114 = (byte)((temp_byte >> 4) & 0x0F);
        }
    }
    /**
     * Thirty-seven bytes: a switch byte of which only bits 0 and 1 are kept, then the left overall
     * byte and 17 left bands, then the right overall byte and 17 right bands.
     */
    public static class MCU_Param_User_EQ {
        public byte User_EQ_switch_L;
    	public byte User_EQ_switch_R;
        public byte reserved_bit_8;
        public byte User_EQ_overall_L;
        public byte[] User_EQ_L_Band = new byte[17];
        public byte User_EQ_overall_R;
    	public byte[] User_EQ_R_Band = new byte[17];

        public byte[] toBinaryData(){
            List<Byte> result = new ArrayList<>();
            result.add((byte) ( ((User_EQ_switch_L & 0x1))                  |
                                ((User_EQ_switch_R & 0x1) << 1)     ) );
            result.add(User_EQ_overall_L);
            // The band arrays are appended at whatever length they hold; they must stay at 17
            // entries, since the constructor always reads 17 per side and any other length would
            // shift the groups after this one.
            Utils.append(result, User_EQ_L_Band);

            result.add(User_EQ_overall_R);
            Utils.append(result, User_EQ_R_Band);
            return Utils.toArray(result);
        }

        MCU_Param_User_EQ(AWDataReader reader) throws Exception {
            byte temp_byte = reader.ReadByte();

            User_EQ_switch_L = (byte)((temp_byte >> 0) & 0x1);
            User_EQ_switch_R = (byte)((temp_byte >> 1) & 0x1);
            reserved_bit_8 = 0;
            User_EQ_overall_L = reader.ReadByte();
            // The assignment replaces the preallocated 17-byte array with the one ReadBytes
            // returns.
            User_EQ_L_Band = reader.ReadBytes(17);
            User_EQ_overall_R = reader.ReadByte();
            User_EQ_R_Band = reader.ReadBytes(17);
        }
    }
    /**
     * Three bytes. Unlike the SCO and VP groups, the flag byte has reserved bits at positions 1
     * and 2, which puts the WDRC switches at bits 3–4, the MFA switches at 5–6 and another
     * reserved bit at 7; all eight bits are kept.
     */
    public static class MCU_Param_A2DP_Mix_mode {
        public byte Mix_mode_switch;
    	public byte reserved_0;
        public byte reserved_1;
        public byte WDRC_switch_L;
    	public byte WDRC_switch_R;
    	public byte MFA_switch_L;
    	public byte MFA_switch_R;
    	public byte reserved_bit_9;
    	public byte HA_gain_L;
    	public byte HA_gain_R;

        public byte[] toBinaryData(){
            List<Byte> result = new ArrayList<>();
            result.add((byte) ( ((Mix_mode_switch & 0x1))               |
                                ((reserved_0 & 1) << 1)                 |
                                ((reserved_1 & 1) << 2)                 |
                                ((WDRC_switch_L & 0x1) << 3)            |
                                ((WDRC_switch_R & 0x1) << 4)            |
                                ((MFA_switch_L & 0x1) << 5)             |
                                ((MFA_switch_R & 0x1) << 6)             |
                                ((reserved_bit_9 & 0x01) << 7)  ) );
            result.add(HA_gain_L);
            result.add(HA_gain_R);
            return Utils.toArray(result);
        }

        MCU_Param_A2DP_Mix_mode(AWDataReader reader) throws Exception {
            byte temp_byte = reader.ReadByte();

            Mix_mode_switch = (byte)((temp_byte >> 0) & 0x1);
            reserved_0 = (byte)((temp_byte >> 1) & 0x1);
            reserved_1 = (byte)((temp_byte >> 2) & 0x1);
            WDRC_switch_L = (byte)((temp_byte >> 3) & 0x1);
            WDRC_switch_R = (byte)((temp_byte >> 4) & 0x1);
            MFA_switch_L = (byte)((temp_byte >> 5) & 0x1);
            MFA_switch_R = (byte)((temp_byte >> 6) & 0x1);
            reserved_bit_9 = (byte)((temp_byte >> 7) & 0x1);
            HA_gain_L = reader.ReadByte();
            HA_gain_R = reader.ReadByte();
        }
    }
    /**
     * Three bytes: switches in bits 0–4, three reserved bits 5–7 kept as read, then the left and
     * right gain bytes.
     */
    public static class MCU_Param_SCO_Mix_mode {
        public byte Mix_mode_switch;
        public byte WDRC_switch_L;
    	public byte WDRC_switch_R;
    	public byte MFA_switch_L;
    	public byte MFA_switch_R;
    	public byte reserved_bit_10;
    	public byte HA_gain_L;
    	public byte HA_gain_R;

        public byte[] toBinaryData(){
            List<Byte> result = new ArrayList<>();
            result.add((byte) ( ((Mix_mode_switch & 0x1))               |
                                ((WDRC_switch_L & 0x1) << 1)            |
                                ((WDRC_switch_R & 0x1) << 2)            |
                                ((MFA_switch_L & 0x1) << 3)             |
                                ((MFA_switch_R & 0x1) << 4)             |
                                ((reserved_bit_10 & 0x07) << 5)  ) );
            result.add(HA_gain_L);
            result.add(HA_gain_R);
            return Utils.toArray(result);
        }

        MCU_Param_SCO_Mix_mode(AWDataReader reader) throws Exception {
            byte temp_byte = reader.ReadByte();

            Mix_mode_switch = (byte)((temp_byte >> 0) & 0x1);
            WDRC_switch_L = (byte)((temp_byte >> 1) & 0x1);
            WDRC_switch_R = (byte)((temp_byte >> 2) & 0x1);
            MFA_switch_L = (byte)((temp_byte >> 3) & 0x1);
            MFA_switch_R = (byte)((temp_byte >> 4) & 0x1);
            // The 0x07 mask strips sign extension: 0xE0 (-32) >> 5 = -1, and -1 & 0x07 = 7.
            reserved_bit_10 = (byte)((temp_byte >> 5) & 0x07);
            HA_gain_L = reader.ReadByte();
            HA_gain_R = reader.ReadByte();
        }
    }
    /**
     * Same bit layout as MCU_Param_SCO_Mix_mode, but declared separately, so a layout change to
     * one does not carry over to the other.
     */
    public static class MCU_Param_VP_Mix_mode {
        public byte Mix_mode_switch;
        public byte WDRC_switch_L;
    	public byte WDRC_switch_R;
    	public byte MFA_switch_L;
    	public byte MFA_switch_R;
    	public byte reserved_bit_11;
    	public byte HA_gain_L;
    	public byte HA_gain_R;

        public byte[] toBinaryData(){
            List<Byte> result = new ArrayList<>();
            result.add((byte) ( ((Mix_mode_switch & 0x1))               |
                                ((WDRC_switch_L & 0x1) << 1)            |
                                ((WDRC_switch_R & 0x1) << 2)            |
                                ((MFA_switch_L & 0x1) << 3)             |
                                ((MFA_switch_R & 0x1) << 4)             |
                                ((reserved_bit_11 & 0x07) << 5)  ) );
            result.add(HA_gain_L);
            result.add(HA_gain_R);
            return Utils.toArray(result);
        }

        MCU_Param_VP_Mix_mode(AWDataReader reader) throws Exception {
            byte temp_byte = reader.ReadByte();

            Mix_mode_switch = (byte)((temp_byte >> 0) & 0x1);
            WDRC_switch_L = (byte)((temp_byte >> 1) & 0x1);
            WDRC_switch_R = (byte)((temp_byte >> 2) & 0x1);
            MFA_switch_L = (byte)((temp_byte >> 3) & 0x1);
            MFA_switch_R = (byte)((temp_byte >> 4) & 0x1);
            reserved_bit_11 = (byte)((temp_byte >> 5) & 0x07);
            HA_gain_L = reader.ReadByte();
            HA_gain_R = reader.ReadByte();
        }
    }
    /**
     * Final group of the block: two raw bytes, band 1 first.
     */
    public static class MCU_Param_User_R_PEQ {
        public byte User_PEQ_R_Band_1;
        public byte User_PEQ_R_Band_2;

        public byte[] toBinaryData() {
            return new byte[]{User_PEQ_R_Band_1, User_PEQ_R_Band_2};
        }

        MCU_Param_User_R_PEQ(AWDataReader reader) throws Exception {
            User_PEQ_R_Band_1 = reader.ReadByte();
            User_PEQ_R_Band_2 = reader.ReadByte();
        }
    }

    /**
     * Each assignment below consumes bytes from the one shared reader, so the statement order
     * defines the block layout. Bytes left in data after the last group are neither read nor kept,
     * and toBinaryData does not reproduce them.
     */
    public HA_APParameter(byte[] data) throws Exception {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        AWDataReader reader = new AWDataReader(byteArrayInputStream);

        HA_CustomerSettingTable = new HA_CustomerSettingTable(reader);
        // Read between the setting table and the AEA group; it must stay at this position to keep
        // every later group aligned.
        MCU_Param_Mode_Mode_index = reader.ReadByte();
        MCU_Param_AEA = new MCU_Param_AEA(reader);
        MCU_Param_WNR = new MCU_Param_WNR(reader);
        // Eight consecutive 3-byte mode records follow the single WNR byte.
        for (int i = 0; i < MCUParam_Modes.length; i++) {
            MCUParam_Modes[i] = new MCUParam_Mode(reader);
        }
        MCU_Param_AFC = new MCU_Param_AFC(reader);
        MCU_Param_INR = new MCU_Param_INR(reader);
        MCU_Param_User_L_PEQ = new MCU_Param_User_L_PEQ(reader);
        MCU_Param_User_EQ = new MCU_Param_User_EQ(reader);
        MCU_Param_A2DP_Mix_mode = new MCU_Param_A2DP_Mix_mode(reader);
        MCU_Param_SCO_Mix_mode = new MCU_Param_SCO_Mix_mode(reader);
        MCU_Param_VP_Mix_mode = new MCU_Param_VP_Mix_mode(reader);
        MCU_Param_User_R_PEQ = new MCU_Param_User_R_PEQ(reader);
    }

    /**
     * Appends the groups in the order the constructor reads them; bits the constructors dropped
     * come out as zero, and all other values are written as currently held in the fields.
     */
    public byte[] toBinaryData(){
        List<Byte> result = new ArrayList<>();
        Utils.append(result, HA_CustomerSettingTable.toBinaryData());
        result.add(MCU_Param_Mode_Mode_index);
        Utils.append(result, MCU_Param_AEA.toBinaryData());
        Utils.append(result, MCU_Param_WNR.toBinaryData());

        for (int i = 0; i < MCUParam_Modes.length; i++) {
            Utils.append(result, MCUParam_Modes[i].toBinaryData());
        }
        Utils.append(result, MCU_Param_AFC.toBinaryData());

        Utils.append(result, MCU_Param_INR.toBinaryData());
        Utils.append(result, MCU_Param_User_L_PEQ.toBinaryData());
        Utils.append(result, MCU_Param_User_EQ.toBinaryData());
        Utils.append(result, MCU_Param_A2DP_Mix_mode.toBinaryData());
        Utils.append(result, MCU_Param_SCO_Mix_mode.toBinaryData());
        Utils.append(result, MCU_Param_VP_Mix_mode.toBinaryData());
        Utils.append(result, MCU_Param_User_R_PEQ.toBinaryData());

        return Utils.toArray(result);
    }
}
