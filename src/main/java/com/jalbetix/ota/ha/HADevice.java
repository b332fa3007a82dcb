/*
 * Drives hearing-aid parameter work on a pair of earbuds through the shared CommonDev connection.
 * It reads the HA parameter image back from flash, writes a new one, and sends live trial-run DSP
 * tables or volume settings. Most entry points first query the GRS status, then decide which ear
 * the current link should address: over SPP this means a handover, over BLE it means opening the
 * secondary connection. A ready HAImage must be set through SetHAImage before any trial run or
 * image update, since each of those paths reads it. All three trial-run kinds pass through
 * trialRunChannel for routing, and trialRun then dispatches on the kind.
 */
package com.jalbetix.ota.ha;

import android.util.Log;

import com.jalbetix.connection.CommonDev;
import com.jalbetix.connection.ha.DevObjHA;
import com.jalbetix.ota.DevObjOTA;
import com.jalbetix.ota.ReadImageFile;
import com.jalbetix.ota.ble.BLESynUpdate;
import com.jalbetix.ota.ble.DeviceObjBLE;
import com.jalbetix.ota.cmd_const.GRS_STATUS2;
import com.jalbetix.ota.cmd_const.ImageSignature;
import com.jalbetix.ota.enum_struct.FileSystemTable;
import com.jalbetix.ota.enum_struct.ImageInfo;
import com.jalbetix.ota.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class HADevice {
	String TAG="AWHA";
	
	/**
	 * Image source for trial runs and flash writes; it is set only through SetHAImage, which
	 * rejects an image that is not ready.
	 */
	private HAImage _hai;
	
	
	/**
	 * Hands over only on an SPP link. The status probe runs first, so a dropped link reports
	 * lost_connection rather than not_spp_connection.
	 */
	public void Handover() throws Exception {
		CommonDev dev = CommonDev.getCommonDev();
		
		GRS_STATUS left_status = this.GetGRSStatus();
		if (left_status == GRS_STATUS.Unknown) {
			throw new Exception("lost_connection");
		}
		if (!dev.isSPP()) {
			throw new Exception("not_spp_connection");
		}
		dev.getDev().doHandover();
	}


	/**
	 * Reads the HA parameter image of the requested ear. If the connected ear is already the
	 * wanted one (GRS or standalone), nothing changes. If it is the other ear of a GRS pair, SPP
	 * hands over, while BLE connects the secondary and swaps roles. A standalone other ear cannot
	 * reach the wanted ear and throws.
	 */
	public byte[] LoadImageFromDUT(boolean left) throws Exception {
		CommonDev dev = CommonDev.getCommonDev();
			
		GRS_STATUS left_status = this.GetGRSStatus();
		if (left_status == GRS_STATUS.Unknown) {
			throw new Exception("lost_connection");
		}
		
		if (dev.isSPP()) {
			if (left) {
				if (left_status == GRS_STATUS.GRS_L || left_status == GRS_STATUS.Standalone_L) {
					Log.d(TAG, "spp_channel_ok");
				} else if (left_status == GRS_STATUS.GRS_R) {
					dev.getDev().doHandover();
				} else {
					throw new Exception("channel_error");
				}
			} else {
				if (left_status == GRS_STATUS.GRS_R || left_status == GRS_STATUS.Standalone_R) {
					Log.d(TAG, "spp_channel_ok");
				} else if (left_status == GRS_STATUS.GRS_L) {
					dev.getDev().doHandover();
				} else {
					throw new Exception("channel_error");
				}
			}
		} else {
			if (left) {
				if (left_status == GRS_STATUS.Standalone_L || left_status == GRS_STATUS.GRS_L) {
					Log.d(TAG, "ble_channel_ok");
				} else if (left_status == GRS_STATUS.GRS_R) {			
					CommonDev.getCommonDev().connectionSecondary();
					CommonDev.getCommonDev().switchRole();
				} else {
					throw new Exception("can_not_connect_left_channel");
				}
			} else {
				if (left_status == GRS_STATUS.Standalone_R || left_status == GRS_STATUS.GRS_R) {
					Log.d(TAG, "ble_channel_ok");
				} else if (left_status == GRS_STATUS.GRS_L) {			
					CommonDev.getCommonDev().connectionSecondary();
					CommonDev.getCommonDev().switchRole();
				} else {
					throw new Exception("can_not_connect_right_channel");
				}
			}
		}


		// dev.getDev() is read only now, after any handover or role switch, so the read goes to
		// whichever device that switch left as current.
		return loadImageFromDutImp(dev.getDev());
	}



	/**
	 * Finds the HA_Parameter entry in the device file-system table and reads its offset and size
	 * range from flash, with 10000 passed as the last argument. A table without that entry throws
	 * no_HA_image. For example, an entry at offset 0x1000 with size 512 requests 512 bytes
	 * starting at 0x1000.
	 */
	byte[] loadImageFromDutImp(DevObjHA dev) throws Exception {
		DevObjOTA ota_dev = dev.getOTADev();
		FileSystemTable fst = ota_dev.send_OTA_CMD_GET_FILESYSTEM_TABLE();
		FileSystemTable.FileElement e = fst.getFileElement(FileSystemTable.ImageName.HA_Parameter);
		if (null==e) {
			throw new Exception("no_HA_image");
		}
		int offset = e.offset;
		int size = e.size;
		List<Byte> list = ota_dev.readFlash(offset, size, 10000);
		return Utils.toArray(list);
		
	}


	public void SetHAImage(HAImage hai) throws Exception {
		if (!hai.IsImageReady()) {
			throw new Exception("HA_image_not_ready");
		}
		this._hai = hai;
	}

	/**
	 * Reads the version of the image tagged CUST_2 through the connected device's OTA interface.
	 */
	public String GetImageVersion() throws Exception {
		CommonDev dev = CommonDev.getCommonDev();
		return dev.getDev().getOTADev().readImageVersion(ImageSignature.CUST_2);
	}
		
	
	/**
	 * Never throws: a missing connection or any failure of the status command is printed and
	 * folded into Unknown, which callers turn into lost_connection.
	 */
	public GRS_STATUS GetGRSStatus() {
		CommonDev dev = CommonDev.getCommonDev();
		try {
			if (!dev.isConnected()) {
				throw new Exception("no_connection");
			}
			GRS_STATUS s = dev.getDev().send_OTA_CMD_GET_GRS_STATUS();
			Log.d(TAG, "GetGRSStatus=" + s);
			return s;
		} catch (Exception e) {
			e.printStackTrace();
			return GRS_STATUS.Unknown;
		}
	}

	/**
	 * Unlike GetGRSStatus, this throws when there is no connection; trialRunChannel compares the
	 * result with "Stereo" to choose the stereo path.
	 */
	public String GetGRSEar() throws Exception {
		CommonDev dev = CommonDev.getCommonDev();
		if (!dev.isConnected()) {
			throw new Exception("no_connection");
		}
		else{
			String new_grsear = dev.getDev().getGRSEar();
			return new_grsear;
		}
	}

	
    /**
     * Writes the current HAImage to flash using the same channel routing as trial runs: 1 for
     * left, 2 for right, 3 for both. The trial-run id is not used for writes, so 0 is passed.
     */
    public void UpdateImage (int channel) throws Exception {
    	trialRunChannel(channel, this.TrialRun_WriteFlash, 0);
	}
	
	/**
	 * Byte 2 of a raw command holds the payload length, so the array length must be 3 plus that
	 * value. For example, an array with byte 2 equal to 2 passes only if it is 5 bytes long; a
	 * 4-byte array with the same header throws payload_error.
	 */
	public void SetHARawCommand(byte[] cmd) throws Exception {
		if (null==cmd || cmd.length<3) {
			throw new Exception("data_not_enough");
		}
		if (3+(int)cmd[2]!=cmd.length) {
			throw new Exception("payload_error");
		}
		CommonDev dev = CommonDev.getCommonDev();
		if (!dev.isConnected()) {
			throw new Exception("no_connection");
		}
		DevObjOTA dev_ota = dev.getDev().getOTADev();
		dev_ota.send_HA_raw_command("",cmd);
	}
	/**
	 * Passes need_ack, the command byte, the argument command byte and the variable arguments
	 * straight to the device, and returns whatever bytes the device call returns.
	 */
	public byte[] SetHACommand(boolean need_ack, byte cmd, byte args_cmd, byte ... args) throws Exception {
		CommonDev dev = CommonDev.getCommonDev();
		if (!dev.isConnected()) {
			throw new Exception("no_connection");
		}
		return dev.getDev().send_HA_command("",need_ack, cmd ,args_cmd ,args);
	}

	/**
	 * Trial-run kinds that trialRun dispatches on. WriteFlash also changes routing in
	 * trialRunChannel_ble: a role switch for one ear, a synchronized update for both.
	 */
	final private int TrialRun_WDRCTable=0;
	final private int TrialRun_VolumeTable=1;
	final private int TrialRun_WriteFlash=2;
	
	/**
	 * trial_run_id selects which WDRC table trialRunWDRC takes from the HAImage.
	 */
	public void SendWDRCTrialRun(int trial_run_id, int channel) throws Exception {
		trialRunChannel(channel, this.TrialRun_WDRCTable, trial_run_id);
	}

	public void SendVolumeTrialRun(int channel) throws Exception {
		trialRunChannel(channel, this.TrialRun_VolumeTable, 0);
	}
	
	/**
	 * Unknown kinds throw, so only the three constants above reach the device.
	 */
	private void trialRun(DevObjHA dev, int trial_run, int trial_run_id) throws Exception {
		if (trial_run == TrialRun_WDRCTable) {
			trialRunWDRC(dev, trial_run_id);
		} else if (trial_run == TrialRun_VolumeTable) {
			trialRunVolume(dev);
		} else if (trial_run == TrialRun_WriteFlash) {
			writeImage(dev);
		} else {
			throw new Exception("not_support_trial_run=" + trial_run);
		}
	}

	/**
	 * Generates the full image from the HAImage and parses it. Only the HA_Parameter section goes
	 * into the write list for the OTA2 flash path, so other sections of the generated image are
	 * not written.
	 */
	private void writeImage(DevObjHA dev) throws Exception {
		byte[] src_image = Utils.toArray(this._hai.GenerateImage());
		ReadImageFile riff = new ReadImageFile(src_image);

		List<ImageInfo> write_list = new ArrayList<ImageInfo>();
		ImageInfo ha_img = riff.getImageInfo(FileSystemTable.ImageName.HA_Parameter);
		write_list.add(ha_img);
		
		dev.getOTADev().writeFlashOTA2(write_list);
	}
	
	
	/**
	 * The explicit connection check comes before the status probe, so a missing link reports
	 * no_connection rather than lost_connection. In Stereo mode the channel is ignored and the
	 * current device gets one run. Otherwise routing depends on the transport.
	 */
	private void trialRunChannel(int channel, int trial_run, int trial_run_id) throws Exception {
		Log.d(TAG, "HADevice.trialRunChannel");
		Log.d(TAG, "HADevice.trialRunChannel.channel=" + channel);
		Log.d(TAG, "HADevice.trialRunChannel.type=" + trial_run);
		Log.d(TAG, "HADevice.trialRunChannel.levelIndex=" + trial_run_id);
		
		CommonDev dev = CommonDev.getCommonDev();
			
		if (!dev.isConnected()) {
			throw new Exception("no_connection");
		}

		GRS_STATUS grs_status = this.GetGRSStatus();
		if (grs_status == GRS_STATUS.Unknown) {
			throw new Exception("lost_connection");
		}
		
		String grsear = this.GetGRSEar();
		boolean is_stereo = grsear.equals("Stereo");
		Log.d(TAG, "grsear=" + grsear );
		Log.d(TAG, "is_stereo=" + is_stereo );
		
		Log.d(TAG, "GRS_STATUS=" + grs_status );
		if (is_stereo) {
			this.trialRun(dev.getDev(), trial_run, trial_run_id);
		} else {
			// A both-ears run outside Stereo mode needs a GRS pair (GRS_L or GRS_R), whatever the
			// transport.
			if (channel==3 && grs_status!=GRS_STATUS.GRS_L && grs_status!=GRS_STATUS.GRS_R) {
				throw new Exception("not_GRS_connected");
			}	
			
			if (dev.isSPP()) {
				trialRunChannel_spp(channel, trial_run, trial_run_id, grs_status);
			} else {
				trialRunChannel_ble(channel, trial_run, trial_run_id, grs_status);
			}	
		}
	}
	
	/**
	 * Over BLE the current link reaches one ear, and the other ear is reached through
	 * connectionSecondary. The last parameter is the status of the connected ear.
	 */
	private void trialRunChannel_ble(int channel, int trial_run, int trial_run_id, GRS_STATUS left_status) throws Exception {
		CommonDev dev = CommonDev.getCommonDev();
		
		if (channel == 1) {
			if (left_status == GRS_STATUS.Standalone_L || left_status == GRS_STATUS.GRS_L) {
				this.trialRun(dev.getDev(), trial_run, trial_run_id);
			} else if (left_status == GRS_STATUS.GRS_R) {	
				// Before a flash write the secondary must become primary. switchDev2RoleToPrimary
				// throws if it does not, so the write never starts on a device that is still
				// secondary. Table and volume runs use the secondary as it is.
				DevObjHA left = CommonDev.getCommonDev().connectionSecondary();
				if (trial_run==TrialRun_WriteFlash) {
					switchDev2RoleToPrimary(dev.getDev(), left);
				}
				this.trialRun(left, trial_run, trial_run_id);
			} else {
				throw new Exception("can_not_connect_left_channel");
			}
		} else if (channel == 2) {
			if (left_status == GRS_STATUS.Standalone_R || left_status == GRS_STATUS.GRS_R) {
				this.trialRun(dev.getDev(), trial_run, trial_run_id);
			} else if (left_status == GRS_STATUS.GRS_L) {	
				DevObjHA left = CommonDev.getCommonDev().connectionSecondary();
				if (trial_run==TrialRun_WriteFlash) {
					switchDev2RoleToPrimary(dev.getDev(), left);
				}
				this.trialRun(left, trial_run, trial_run_id);
			} else {
				throw new Exception("can_not_connect_right_channel");
			}
		} else if (channel == 3) {
			// Both ears are written together by BLESynUpdate. The generated image is parsed twice:
			// the outer parse extracts the HA_Parameter section, that section's data is parsed
			// again as an image, and the same inner parse is given as both image arguments.
			if (trial_run==TrialRun_WriteFlash) {
				byte[] src_image = Utils.toArray(this._hai.GenerateImage());
				ReadImageFile riff = new ReadImageFile(src_image);
				ReadImageFile riff2 = new ReadImageFile(riff.getImageInfo(FileSystemTable.ImageName.HA_Parameter).data);
	
				DevObjHA left_dev = CommonDev.getCommonDev().connectionSecondary();
				// A ClassCastException results if either OTA interface is not a DeviceObjBLE.
				DeviceObjBLE ble_dev = (DeviceObjBLE)dev.getDev().getOTADev();
				DeviceObjBLE ble_dev2 = (DeviceObjBLE)left_dev.getOTADev();
				// when the connected device is the right one, the secondary is the left one
				boolean is_primary = (left_status==GRS_STATUS.GRS_R);
				DeviceObjBLE left = is_primary ? ble_dev2 : ble_dev;
				DeviceObjBLE right = is_primary ? ble_dev : ble_dev2;
				Log.d(TAG, "BLESynUpdate#################################");
				BLESynUpdate ud = new BLESynUpdate(riff2, riff2, left, right);
				ud.update(false, 2);
				
			} else {
				// Table and volume runs go to the connected device first, then to the secondary,
				// one after the other; a failure on the first stops before the second.
				DevObjHA firstdev_PRIMARY = dev.getDev();
				DevObjHA secondary = CommonDev.getCommonDev().connectionSecondary();
				
				Log.d(TAG, "BLE_trialRun_dev1#################################");
				this.trialRun(firstdev_PRIMARY, trial_run, trial_run_id);
				Log.d(TAG, "BLE_trialRun_dev2#################################");
				this.trialRun(secondary, trial_run, trial_run_id);
			}
		} else {
			throw new Exception("trial_run_channel_error");
		}		
	}
	
	/**
	 * Over SPP no second connection is opened. Switching ears is done by a handover on the same
	 * link, and dev.getDev() is called again after it. A non-GRS status with channel 3 throws.
	 */
	private void trialRunChannel_spp(int channel, int trial_run, int trial_run_id, GRS_STATUS left_status) throws Exception {
		CommonDev dev = CommonDev.getCommonDev();
		
		if (channel==1) {
			if (left_status == GRS_STATUS.GRS_L || left_status == GRS_STATUS.Standalone_L) {
				this.trialRun(dev.getDev(), trial_run, trial_run_id);
			} else if (left_status == GRS_STATUS.GRS_R) {
				// After the handover, dev.getDev() is taken to address the left ear.
				dev.getDev().doHandover();
				this.trialRun(dev.getDev(), trial_run, trial_run_id);
			} else {
				throw new Exception("trial_run_channel_error");
			}
		} else if (channel==2) {
			if (left_status == GRS_STATUS.GRS_R || left_status == GRS_STATUS.Standalone_R) {
				this.trialRun(dev.getDev(), trial_run, trial_run_id);
			} else if (left_status == GRS_STATUS.GRS_L) {
				dev.getDev().doHandover();
				this.trialRun(dev.getDev(), trial_run, trial_run_id);
			} else {
				throw new Exception("trial_run_channel_error");
			}
		} else if (channel==3) {
			// Re-checks the GRS requirement that trialRunChannel already applies, with its own
			// message.
			boolean grs = (left_status == GRS_STATUS.GRS_L || left_status == GRS_STATUS.GRS_R);
			if (!grs) {
				throw new Exception("trial_run_not_support_not_GRS_connected");
			}
			Log.d(TAG, "SPP_trialRun_dev1#################################");
			this.trialRun(dev.getDev(), trial_run, trial_run_id);
			// Over SPP only one ear is reachable at a time. After the first ear is done, a
			// handover moves the link so that dev.getDev() reaches the other ear. This order must
			// stay as it is.
			dev.getDev().doHandover();
			Log.d(TAG, "SPP_trialRun_dev2#################################");
			this.trialRun(dev.getDev(), trial_run, trial_run_id);
		} else {
			throw new Exception("trial_run_channel_error");
		}
	}
	
	/**
	 * Makes dev2 primary if it is not: dev1 runs a BLE handover, dev2 is queried again, and
	 * CommonDev swaps roles. The role swap happens even when dev2 is still not primary, before the
	 * exception is thrown. GRS_STATUS2 is read only for logging.
	 */
	private void switchDev2RoleToPrimary(DevObjHA dev1, DevObjHA dev2) throws Exception {
		GRS_STATUS2 grs_status2 = dev2.getOTADev().send_OTA_CMD_GRS_STATUS2();
		Log.d(TAG, "dev2.GRS_STATUS2=" + grs_status2);
		boolean is_primary = dev2.getOTADev().isPrimary();
		Log.d(TAG, "dev2.isPrimary=" + is_primary);
		if (is_primary) return;
		
		dev1.doHandoverBLE();
		
		GRS_STATUS2 grs_status2_after = dev2.getOTADev().send_OTA_CMD_GRS_STATUS2();
		Log.d(TAG, "dev2.GRS_STATUS2=" + grs_status2_after);
		boolean is_primary_after = dev2.getOTADev().isPrimary();
		Log.d(TAG, "dev2.isPrimary_after_handover=" + is_primary_after);

		CommonDev.getCommonDev().switchRole();
		if (!is_primary_after) {
			throw new Exception("can_not_handover_to_primary");
		}
	}	
	
	/**
	 * Sends two tables: the DSP parameter block under table id 0x690001, then the WDRC table for
	 * id under 0x690003, both passed through HA_DSPID.convert_3bytes_to_4bytes. The WDRC raw data
	 * is appended twice, so a 30-byte table becomes 60 bytes before conversion.
	 */
	private void trialRunWDRC(DevObjHA dev, int id) throws Exception {
		Log.d(TAG, "HADevice.trialRunWDRC");
		String cmd_name = "DSP_WRITE_HA_DSP_PARAM";
		int tblid = 0x690001;
		byte[] d = this._hai.GetCommandDSPParameter();
		List<byte[]> l = HA_DSPID.convert_3bytes_to_4bytes(d);
		this.send_HA_Table(dev, cmd_name, tblid, l);
		
		cmd_name = "DSP_WRITE_HA_WDRC_TABLE";
		List<Byte> wl = new ArrayList<Byte>();
		d = this._hai.GetWDRCTable_raw_data(id);
		Utils.append(wl, d);
		Utils.append(wl, d);
		l = HA_DSPID.convert_3bytes_to_4bytes(Utils.toArray(wl));
		tblid = 0x690003;
		this.send_HA_Table(dev, cmd_name, tblid, l);				
	}


	/**
	 * Each table write is three commands in this order: configure the table id, write the data,
	 * then the IIR/EQ update.
	 */
	private void send_HA_Table(DevObjHA dev, String cmd_name, int tblid, List<byte[]> data) throws Exception {
		Log.d(TAG, "HADevice.send_HA_Table,cmd_name=" + cmd_name);
		dev.getOTADev().send_DSP_CMD_CONFIG_WRITE_TBL(tblid);
		dev.getOTADev().send_DSP_CMD_WRITE_TBL(data);
		dev.getOTADev().send_DSP_CMD_UPDATE_IIR_EQ();
	}

	

	/**
	 * Sets the volume index from the HAImage's LR volume command, then resends the DSP parameter
	 * table the same way trialRunWDRC does.
	 */
	private void trialRunVolume(DevObjHA dev) throws Exception {
		Log.d(TAG, "HADevice.trialRunVolume");
		String cmd_name = "DSP_SET_VOLUME_INDEX";
		int cmd_id = 0x03010a;
		byte[] d = this._hai.GetCommandVolumeIndexLR();
		int[] args = HA_DSPID.convert_3bytes_to_int(d);
		send_HA_Command(dev,cmd_name,cmd_id,args);
		
		cmd_name = "DSP_WRITE_HA_DSP_PARAM";
		int tblid = 0x690001;
		d = this._hai.GetCommandDSPParameter();
		List<byte[]> l = HA_DSPID.convert_3bytes_to_4bytes(d);
		this.send_HA_Table(dev, cmd_name, tblid, l);		
	}
	
	/**
	 * Prepends cmd_id to the arguments, so DSP_SET_VOLUME_INDEX with args {a, b} is sent as
	 * {0x03010a, a, b}, with target byte 0x69.
	 */
	private void send_HA_Command(DevObjHA dev, String cmd_name, int cmd_id, int[] args ) throws Exception {
		Log.d(TAG, "HADevice.send_HA_Command[" + cmd_name + "]");
		List<Integer> list_args = new ArrayList<Integer>();
		list_args.add(cmd_id);
		list_args.addAll(Utils.toList(args));
		int[] join_args = Utils.toIntArray(list_args);
		byte target = (byte)0x69;
		
		dev.getOTADev().send_DSP_Command(cmd_name, target, join_args);
	}
	
}
