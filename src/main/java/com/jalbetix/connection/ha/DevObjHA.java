/*
 * Wraps a DevObjOTA link to a hearing device: it sends grouped HA commands through the link and
 * reads notifications back from it. The constructor registers doRxDataReceived as the link's RX
 * listener. By default it then runs init_command, which reads the connection status and both ears'
 * firmware versions to set the IS_PHASE flags and, from phase 3 on, waits for function-key
 * notifications. Incoming frames are unwrapped and scanned for function-key data, which fills the
 * FunctionKey objects read by the has_function_* methods, then handed to the INotifyListener. The
 * hearing-tuning and MP-test flags are public state updated by the frame parsers and read by
 * isHearTuningMPTestON().
 */
package com.jalbetix.connection.ha;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.jalbetix.connection.INotifyListener;
import com.jalbetix.connection.INotifyRXListener;
import com.jalbetix.connection.ImageVersionInfo;
import com.jalbetix.ota.DevObjOTA;
import com.jalbetix.ota.cmd_const.GRS_STATUS2;
import com.jalbetix.ota.cmd_const.ImageSignature;
import com.jalbetix.ota.cmd_const.MMI_Commands_279;
import com.jalbetix.ota.ha.GRS_STATUS;
import com.jalbetix.ota.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevObjHA {
	static String TAG = "AW_HA";
	/**
	 * Receives forwarded frames; an INotifyRXListener gets every frame, any other listener only
	 * notify frames, and with null the frames end after function-key parsing.
	 */
	private INotifyListener _INotifyListener;
	public INotifyListener getINotifyListener() {
		return _INotifyListener;
	}
	public void setINotifyListener(INotifyListener value) {
		_INotifyListener = value;
	}
	private BluetoothDevice _device;
	public BluetoothDevice getDevice() {
		return _device;
	}
	
	public DevObjOTA getOTADev() {
		return _dev;
	}
	
	public DevObjHA(DevObjOTA dev, BluetoothDevice device) {
		this(dev, device, true);
	}
	public DevObjHA(DevObjOTA dev, BluetoothDevice device, boolean isInitGetInfo) {
		_dev = dev; _device = device;
		// Registered before init_command so the function-key replies it requests reach
		// notifyFuncKey while init_command is still polling for them.
		_dev.setRxDataListener((data)->this.doRxDataReceived(data));
		
		// With isInitGetInfo false, or when init_command throws (the error is only logged), the
		// IS_PHASE flags stay false and both FunctionKey objects keep their field-initializer
		// state, whose flags are all false.
		if (isInitGetInfo == false) return;
		try {
			init_command();
			Log.d(TAG, "init_command_completed");
		}catch (Exception err) {
			Log.e(TAG, err.getMessage(), err);
		}
	}
	
	public String getGRSEar() throws Exception {
		return _dev.getGRSEar();
	}
	
	/**
	 * Reads the OTA GRS status and maps it to the HA GRS status.
	 * @return the mapped status, or Unknown when it has no HA counterpart
	 * @throws Exception 
	 */
	public GRS_STATUS send_OTA_CMD_GET_GRS_STATUS() throws Exception {
		com.jalbetix.ota.cmd_const.GRS_STATUS grs_status = _dev.send_OTA_CMD_GET_GRS_STATUS();
		GRS_STATUS result = GRS_STATUS.Unknown;
		if (grs_status == com.jalbetix.ota.cmd_const.GRS_STATUS.GRS_L) {
			result = GRS_STATUS.GRS_L;
		}else if (grs_status == com.jalbetix.ota.cmd_const.GRS_STATUS.GRS_R) {
			result = GRS_STATUS.GRS_R;
		}else if (grs_status == com.jalbetix.ota.cmd_const.GRS_STATUS.Standalone_L) {
			result = GRS_STATUS.Standalone_L;
		}else if (grs_status == com.jalbetix.ota.cmd_const.GRS_STATUS.Standalone_R) {
			result = GRS_STATUS.Standalone_R;
		}
		return result;
	}
	private DevObjOTA _dev;
	/**
	 * Set as side effects by isHearTuningON and isMPTestModeON and read together by
	 * isHearTuningMPTestON(); a frame that fails those parsers' checks leaves them as they were.
	 */
	public boolean IS_HA_HEARINGTUNINGMODE_L_ON = false;
	public boolean IS_HA_HEARINGTUNINGMODE_R_ON = false;
	public boolean IS_HA_MPTESTMODE_L_ON = false;
	/**
	 * Set from bit 6 of byte 3 of the connection-status reply; when true, phase checks,
	 * function-key waiting and has_function_* consider both ears.
	 */
	private boolean _is_grs = false;
	/**
	 * Written only by init_command, from firmware versions compared through byte2int.
	 */
	public boolean IS_PHASE3=false, IS_PHASE31=false, IS_PHASE32=false;
	
	/**
	 * Three version bytes per ear, filled by init_command.
	 */
	private final byte[] _fw_version_left = new byte[3];
	private final byte[] _fw_version_right = new byte[3];
	/**
	 * 26 bytes, the block length FunctionKey needs before it decodes anything.
	 */
	private byte[] _sys_function_key_left = new byte[26];
	private byte[] _sys_function_key_right = new byte[26];
	
	/**
	 * Built from the fresh arrays above, so every flag starts false until notifyFuncKey replaces
	 * the object.
	 */
	FunctionKey _function_key_left = new FunctionKey(_sys_function_key_left);
	FunctionKey _function_key_right = new FunctionKey(_sys_function_key_right);
	/**
	 * volatile because notifyFuncKey sets them from the RX listener path while init_command reads
	 * them in its sleep loop.
	 */
	volatile boolean _is_fkey_left_ready = false;
	volatile boolean _is_fkey_right_ready = false;
	
	private void init_command() throws Exception {
		byte[] data = send_HA_Device_command("GET_DEVICE_CONN_STATUS", HA_Commands.GET_DEVICE_CONN_STATUS);
		// Shift binds tighter than &, so this tests bit 6 of byte 3 and the next line tests bit 0;
		// e.g. 0x41 gives is_grs true and is_right true.
		_is_grs = (data[3] >> 6 & (byte)0x01) > 0;
		boolean is_right = (data[3] & (byte)0x01) > 0;
		Log.d(TAG, "is_grs="+_is_grs);
		Log.d(TAG, "is_right="+is_right);
		
		data = send_HA_Device_command("GET_DEVICE_FW_VERSION", HA_Commands.GET_DEVICE_FW_VERSION);
		// The reply carries three bytes per ear, left at offset 3 and right at offset 6, so it
		// must hold at least 9 bytes or arraycopy throws.
		System.arraycopy(data, 3, _fw_version_left, 0, _fw_version_left.length);
		System.arraycopy(data, 6, _fw_version_right, 0, _fw_version_right.length);
		Log.i(TAG, "fw_version_left="+Utils.toVersionText(_fw_version_left));
		Log.i(TAG, "fw_version_right="+Utils.toVersionText(_fw_version_right));
		
		// Thresholds compared with byte2int; e.g. {0,9,21} gives 0*65536 + 9*256 + 21 = 2325.
		int version_phase3 = byte2int(new byte[] { 0, 9, 21 });
		int version_phase31 = byte2int(new byte[] { 0, 9, 24 });
		int version_phase1_3_2 = byte2int(new byte[] { 1, 0, 0 });
		// A GRS pair needs both ears at or above each threshold; a single device is judged on the
		// side it reports. E.g. left {0,9,22} = 2326 and right {0,9,30} = 2334 give IS_PHASE3 true
		// (both at least 2325) but IS_PHASE31 false (2326 is below 2328).
		if (_is_grs) {
			IS_PHASE3 = byte2int(_fw_version_left) >= version_phase3 && byte2int(_fw_version_right) >= version_phase3;
			IS_PHASE31 = byte2int(_fw_version_left) >= version_phase31 && byte2int(_fw_version_right) >= version_phase31;
			IS_PHASE32 = byte2int(_fw_version_left) >= version_phase1_3_2 && byte2int(_fw_version_right) >= version_phase1_3_2;
		}else if (is_right) {
			IS_PHASE3 = byte2int(_fw_version_right) >= version_phase3;
			IS_PHASE31 = byte2int(_fw_version_right) >= version_phase31;
			IS_PHASE32 = byte2int(_fw_version_right) >= version_phase1_3_2;
		}else {
			IS_PHASE3 = byte2int(_fw_version_left) >= version_phase3;
			IS_PHASE31 = byte2int(_fw_version_left) >= version_phase31;
			IS_PHASE32 = byte2int(_fw_version_left) >= version_phase1_3_2;
		}
		
		Log.d(TAG, "IS_PHASE3="+IS_PHASE3);
		Log.d(TAG, "IS_PHASE31="+IS_PHASE31);
		Log.d(TAG, "IS_PHASE32="+IS_PHASE32);
		if (IS_PHASE3) {
			// Sent without a result check; the answers arrive as notifications handled by
			// notifyFuncKey, which sets the ready flags the loop below waits on.
			send_HA_HA_command("GET_HA_SYSTEM_FKEY", false, HA_Commands.GET_HA_SYSTEM_FKEY);
			try {
				long timeBegin = System.currentTimeMillis();
				// Polls every 50 ms for up to 2000 ms; on timeout it carries on without error, and
				// any ear not yet reported keeps its earlier FunctionKey.
				while (System.currentTimeMillis() - timeBegin < 2000) {
					Thread.sleep(50);
					if (_is_grs) {
						if (_is_fkey_left_ready && _is_fkey_right_ready) break;
					}else {
						if (_is_fkey_left_ready) break;
					}
				}//end while
			}catch (Exception err) {
				Log.e(TAG, err.getMessage(), err);
			}
		}
	}
	
	/**
	 * Returns 0 for null or any length other than 3, which falls below all three phase thresholds.
	 */
	int byte2int(byte[] data) {
		if (data == null) return 0;
		if (data.length != 3) return 0;
		// Each byte is taken unsigned, with weights of 256, so versions order byte by byte.
		int result = (data[0] & 0xFF) * 256*256 + (data[1] & 0xFF) * 256 + (data[2] & 0xFF);
		return result; 
	}
	
	/**
	 * @param group_type the command group
	 * @param code the command code
	 * @param data the command payload
	 * @return return the return data
	 */
	public byte[] send_HA_command(String reasonComment, boolean checkResult, byte group_type, byte code, byte... data) throws Exception {
		return _dev.send_HA_command(reasonComment, checkResult, group_type, code, data);
	}
	/**
	 * Each group wrapper delegates to DevObjOTA.send_HA_command with the group byte fixed from
	 * HA_Command_Group.
	 */
	public byte[] send_HA_ZEN_command(String reasonComment, boolean checkResult, byte code, byte... data) throws Exception {
		return _dev.send_HA_command(reasonComment, checkResult, HA_Command_Group.COMMAND_GROUP_ZEN, code, data);
	}
	
	public byte[] send_HA_HA_command(String reasonComment, boolean checkResult, byte code, byte... data) throws Exception {
		return _dev.send_HA_command(reasonComment, checkResult, HA_Command_Group.COMMAND_GROUP_HA, code, data);
	}
	
	public byte[] send_HA_DSP_command(String reasonComment, boolean checkResult, byte code, byte... data) throws Exception {
		return _dev.send_HA_command(reasonComment, checkResult, HA_Command_Group.COMMAND_GROUP_DSP, code, data);
	}
	
	/**
	 * Device-group commands never ask DevObjOTA to check the result.
	 */
	public byte[] send_HA_Device_command(String reasonComment, byte code, byte... data) throws Exception {
		return _dev.send_HA_command(reasonComment, false, HA_Command_Group.COMMAND_GROUP_Device, code, data);
	}
	
	/**
	 * Requires the connected device to be primary and sends the handover MMI command. It then
	 * polls the status up to 12 times at 100 ms and succeeds only once the status has changed to
	 * the other primary value, e.g. GRS_L_Primary to GRS_R_Primary; otherwise it throws.
	 */
	public void doHandover() throws Exception {
		
		GRS_STATUS2 status_before = _dev.send_OTA_CMD_GRS_STATUS2();
		Log.d(TAG, "doHandover,GRS_STATUS1="+status_before);
		if (status_before == GRS_STATUS2.GRS_L_Primary || status_before == GRS_STATUS2.GRS_R_Primary) {
		}else {
			throw new Exception("device_not_primary");
		}
		
		if(_dev.send_MMI_command(MMI_Commands_279.APP_MMI_GRS_HANDOVER) == false) {
			throw new Exception("hand_over_fail_no_response");
		}
		
		for (int i=0; i < 12; i++) {
			
			Thread.sleep(100);
			GRS_STATUS2 status = _dev.send_OTA_CMD_GRS_STATUS2();
			Log.d(TAG, "doHandover,GRS_STATUS2="+status);
			if (status_before != status && 
			(status == GRS_STATUS2.GRS_L_Primary || status == GRS_STATUS2.GRS_R_Primary))
			{/*OK*/ return;}
		}//end for
		throw new Exception("hand_over_fail");
		
	}//end doHandover()
	
	/**
	 * Same precondition and command as doHandover, but polls up to 20 times at 50 ms and succeeds
	 * as soon as the connected device reports itself secondary.
	 */
	public void doHandoverBLE() throws Exception {
		GRS_STATUS2 status_before = _dev.send_OTA_CMD_GRS_STATUS2();
		Log.d(TAG, "doHandover,GRS_STATUS1="+status_before);
		if (status_before == GRS_STATUS2.GRS_L_Primary || status_before == GRS_STATUS2.GRS_R_Primary) {
		}else {
			throw new Exception("device_not_primary");
		}
		
		if(_dev.send_MMI_command(MMI_Commands_279.APP_MMI_GRS_HANDOVER) == false) {
			throw new Exception("hand_over_fail_no_response");
		}
		
		for (int i=0; i < 20; i++) {
			
			Thread.sleep(50);
			GRS_STATUS2 status = _dev.send_OTA_CMD_GRS_STATUS2();
			Log.d(TAG, "doHandover,GRS_STATUS2="+status);
			if (status == GRS_STATUS2.GRS_L_Secondary || status == GRS_STATUS2.GRS_R_Secondary) return;
		}
		throw new Exception("hand_over_fail");
		
	}//end doHandoverBLE()
	
	/**
	 * Reads image and customer versions for the MCU, DSP and DSP2 images one after another under
	 * keys MCU_CODE, DSP_CODE and DHA_CODE; an exception in any read propagates and no map is
	 * returned.
	 */
	public Map<String, ImageVersionInfo> readImageCodeVersion() throws Exception {
		Map<String, ImageVersionInfo> result = new HashMap<String, ImageVersionInfo>();
		
		ImageVersionInfo mcu = new ImageVersionInfo();
		mcu.image_version = _dev.readImageVersion(ImageSignature.MCU_Code);
		mcu.customer_version = _dev.readCustomer_Defined_Version(ImageSignature.MCU_Code);
		result.put("MCU_CODE", mcu);
		
		ImageVersionInfo dsp = new ImageVersionInfo();
		dsp.image_version = _dev.readImageVersion(ImageSignature.DSP_Code);
		dsp.customer_version = _dev.readCustomer_Defined_Version(ImageSignature.DSP_Code);
		result.put("DSP_CODE", dsp);
		
		ImageVersionInfo dha = new ImageVersionInfo();
		dha.image_version = _dev.readImageVersion(ImageSignature.DSP2_Code);
		dha.customer_version = _dev.readCustomer_Defined_Version(ImageSignature.DSP2_Code);
		result.put("DHA_CODE", dha);
		Log.d(TAG, "DHA_CODE"+"==========================customer_version="+dha.customer_version);
		return result;
	}
	
	/**
	 * In GRS mode a feature counts only when both ears report it; otherwise only the left
	 * FunctionKey is read, because notifyFuncKey stores every non-GRS frame on the left. The other
	 * has_function_* methods follow the same rule.
	 */
	public boolean has_function_WNR() {
		if (_is_grs) {
			return _function_key_left.WNR && _function_key_right.WNR;
		}else return _function_key_left.WNR;
	}
	public boolean has_function_ZEN() {
		if (_is_grs) {
			return _function_key_left.Zen_BB1 && _function_key_right.Zen_BB1;
		}else return _function_key_left.Zen_BB1;
	}
	public boolean has_function_AEA() {
		if (_is_grs) {
			return _function_key_left.AEA && _function_key_right.AEA;
		}else return _function_key_left.AEA;
	}
	public boolean has_function_Beamforming() {
		if (_is_grs) {
			return _function_key_left.Beamforming && _function_key_right.Beamforming;
		}else return _function_key_left.Beamforming;
	}
	
	public boolean isHearTuningMPTestON() {
		// Reads only the stored flags, so it reflects the last frames the parsers accepted.
		boolean is_on = IS_HA_HEARINGTUNINGMODE_L_ON || IS_HA_HEARINGTUNINGMODE_R_ON || IS_HA_MPTESTMODE_L_ON;
		return is_on; 
	}
	
	/**
	 * Runs both parsers on the frame, updating whichever flags match its code, and reports whether
	 * either found a mode on.
	 */
	public boolean isHearTuningMPTestON(byte[] data) {
		boolean is_hearing_tuning = this.isHearTuningON(data);
		boolean is_mptest = this.isMPTestModeON(data);
		return is_hearing_tuning || is_mptest;
	}
	
	public boolean isHearTuningON(byte[] data) {
		if (data == null) return false;
		if (data.length < 4) return false;
		
		// Only the low nibble of byte 0 selects the group, so both 0x02 and the notify byte 0x42
		// pass as the HA group.
		byte group = (byte)(data[0] & 0x0f);
		if (group != 0x02) return false;
		if (data[1] != 0x11) return false;
		// Bit 0 of byte 3 is the left ear and bit 1 the right; e.g. 0x03 turns both on.
		IS_HA_HEARINGTUNINGMODE_L_ON = (data[3] & 0x01) > 0;
		IS_HA_HEARINGTUNINGMODE_R_ON = (data[3] & 0x02) > 0;
		
		boolean is_on = IS_HA_HEARINGTUNINGMODE_L_ON || IS_HA_HEARINGTUNINGMODE_R_ON;
		return is_on;
	}
	
	public boolean isMPTestModeON(byte[] data) {
		if (data == null) return false;
		if (data.length < 4) return false;
		
		byte group = (byte)(data[0] & 0x0f);
		if (group != 0x02) return false;
		if (data[1] == 0x12) {
			// Either of the two low bits of byte 3 turns the single MP-test flag on.
			IS_HA_MPTESTMODE_L_ON = (data[3] & 0x03) > 0;
			return IS_HA_MPTESTMODE_L_ON;
		}else {
			return false;
		}
	}
	
	/**
	 * Decodes a function-key notification: code 0x1B, byte 3 the side, and 26 key bytes starting
	 * at byte 4.
	 */
	void notifyFuncKey(byte[] data) {
		if (data == null) return;
		if (data.length < 3) return;
		// only frames with bit 6 of byte 0 set are handled
		if ((data[0] & 0x40) == 0) return;
		
		if (data[1] != 0x1B) return;
		Log.d(TAG, "notifyFuncKey="+Utils.toHexString(data));
		// Frames of 5 to 29 bytes pass this check but make arraycopy throw; the catch below logs
		// the error and leaves keys and ready flags unchanged.
		if (data.length <= 4) return;
		try {
			byte[] sys_function_key = new byte[26];
			System.arraycopy(data, 4, sys_function_key, 0, sys_function_key.length);
			//0:left,1:right
			if (_is_grs && data[3] == 1) {
				// A new array and FunctionKey replace the old ones rather than updating them, so
				// an object already handed out keeps its values.
				_sys_function_key_right = sys_function_key;
				_function_key_right = new FunctionKey(_sys_function_key_right);
				Log.i(TAG, "onNotify_sys_function_key_right="+Utils.toHexString(sys_function_key));
				this._is_fkey_right_ready = true;
			}else {
				_sys_function_key_left = sys_function_key;
				_function_key_left = new FunctionKey(_sys_function_key_left);
				Log.i(TAG, "onNotify_sys_function_key_left="+Utils.toHexString(sys_function_key));
				this._is_fkey_left_ready = true;
			}
			
		}catch (Exception err) {
			Log.e(TAG, err.getMessage(), err);
		}
	}//end notifyFuncKey(byte[] )
	
	/**
	 * Handles each frame in the batch on its own; the per-listener catches keep one failing
	 * callback from stopping the rest of the list.
	 */
	public void doRxDataReceived(List<byte[]> list) {
		try {
			for (byte[] data : list) {
				if (data == null) continue;
				if (data.length < 3) continue;
				
				// wrapped frame: strip the 10-byte header
				if (data[0] == (byte)0x50 && data[1] == (byte)0x49) {
					// Wrapped frames must carry 0x0b in byte 2 and be longer than the 10-byte
					// header; other wrapped frames are dropped.
					if (data[2] != (byte)0x0b) continue;
					if (data.length <= 10) continue;
					byte[] data2 = new byte[data.length-10];
					System.arraycopy(data, 10, data2, 0, data2.length);
					data = data2;
				}
				// Function-key parsing runs on every frame before forwarding, so it does not
				// depend on which listener is set.
				notifyFuncKey(data);
				if (_INotifyListener instanceof INotifyRXListener) {
					System.out.println(TAG+"[NOTIFY_RX]"+Utils.toHexString(data));
					try {
						_INotifyListener.onNotify(data);
					}catch (Exception err) {
						Log.e(TAG, err.getMessage(), err);
					}
					// An RX listener gets every frame, notify or not, and skips the bit-6 filter
					// below.
					continue;
				}
				// only frames with bit 6 of byte 0 set are forwarded
				if ((data[0] & 0x40) == 0) continue;
				
				// Any other listener gets only notify frames, whose group byte has bit 6 set, such
				// as 0x40 and 0x42.
				System.out.println(TAG+"[NOTIFY]"+Utils.toHexString(data));
				try {
					if (_INotifyListener != null) _INotifyListener.onNotify(data);
				}catch (Exception err) {
					Log.e(TAG, err.getMessage(), err);
				}
			}//end for (byte[] data : list)
		}catch (Exception err) {
			Log.e(TAG, err.getMessage(), err);
		}
	}//end doRxDataReceived(List<byte[]> )
	
	
}//end class
