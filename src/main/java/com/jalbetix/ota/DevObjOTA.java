/*
 * Drives a device over a request/response byte protocol. Each send_ method registers a ResReadInfo
 * response matcher through the inherited addRRI variants, calls write, blocks on the matcher with
 * a timeout, then parses fields from its result, many of them starting at byte 13. A firmware
 * image is written per image by entering OTA mode, erasing the load region, declaring the length,
 * streaming blocks through loadMore, comparing a local CRC16 or CRC32 with the device's, and
 * finally issuing the update command. Chip ID, GRS status and the file system table are cached in
 * fields and cleared by clearCacheData. Flash and register reads send a storage request and then
 * poll more-frame replies until enough bytes have arrived.
 */
package com.jalbetix.ota;

import com.jalbetix.ota.cmd_const.CommandType;
import com.jalbetix.ota.cmd_const.GRS_STATUS;
import com.jalbetix.ota.cmd_const.GRS_STATUS2;
import com.jalbetix.ota.cmd_const.ImageSignature;
import com.jalbetix.ota.cmd_const.MMI_Commands_267;
import com.jalbetix.ota.cmd_const.MMI_Commands_279;
import com.jalbetix.ota.cmd_const.OPCODE;
import com.jalbetix.ota.cmd_const.OTA_Commands;
import com.jalbetix.ota.enum_struct.FileSystemTable;
import com.jalbetix.ota.enum_struct.ImageInfo;
import com.jalbetix.ota.enum_struct.RSSI;
import com.jalbetix.ota.util.AWException;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Crc16;
import com.jalbetix.ota.util.Crc32;
import com.jalbetix.ota.util.Utils;
import com.jalbetix.ota.util.VersionCheckUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds on DevObj for write, the addRRI matcher factories and state used here but declared there,
 * such as _transmission, _isLogTxRx, _moreFrameCount, _isCountMoreFrame and _listFrameTrx.
 */
public abstract class DevObjOTA extends DevObj {
	
	/**
	 * Counts bytes sent for the image currently being streamed. It is reset to 0 at the start of
	 * each image and each loadMore call, and set to the full image length once all blocks are out.
	 */
	private int _loadMoreCount = 0;
	/**
	 * Sum of the lengths of images already finished in writeFlashOTA2. Together with
	 * _loadMoreCount it gives overall progress.
	 */
	private int _loadedCount = 0;
	/**
	 * Collects one "Retry_<name>=<message>" entry per image that needed a second attempt, with
	 * entries separated by CRLF.
	 */
	private StringBuilder _sbRetryException = new StringBuilder();
	
	/**
	 * Holds the exception that triggered the unbuffered retry in writeFlashOTA2_try_crc, returned
	 * by getSpecialException.
	 */
	Exception _exception;
	
	/**
	 * Prefix for console log lines.
	 */
	String TAG = "";
	
	/**
	 * Forgets the cached table, chip ID and GRS status, so the next getChipID, isPrimary or
	 * getGRS_STATUS call queries the device again. writeFlashOTA2(ReadImageFile) calls this first
	 * so that its chip checks read fresh values.
	 */
	public void clearCacheData() {
		_fst = null;
		_chip_id = 0;
		_grss = GRS_STATUS2.Unknow;
	}
	
	/**
	 * Cached result of the most recent send_OTA_CMD_GET_FILESYSTEM_TABLE call.
	 */
	FileSystemTable _fst;

	/**
	 * Stamps a rolling sequence number into byte 3 of frames that begin with 'P','A' and hold at
	 * least 5 bytes, changing the array in place. The counter increments before use and wraps at
	 * 128. If _transmission is 127, it becomes 128, is reset to 0, and 0 is written. The sequence
	 * therefore runs 1..127, 0, 1 and so on.
	 */
	protected void setTransmission(byte[] data) {
		if (data.length >= 5 && (data[0] == 'P' && data[1] == 'A'))
		{
			_transmission++;
			
			if (_transmission >= 128) {
				_transmission = 0;
			}
			
			data[3] = (byte)_transmission;
		}
	}

	/**
	 * Sends the table ID as a DSP config-write command and waits up to 2 s for the DSP
	 * acknowledgement. It returns false rather than throwing when none arrives.
	 */
	public boolean send_DSP_CMD_CONFIG_WRITE_TBL(int tbl_id) throws Exception {
        ResReadInfo rri = addRRI_DSP();
        
        ArrayList<Byte> list = new ArrayList<Byte>();
        Utils.append(list, new byte[] {});
        Utils.append(list, BitConverter.GetBytes(tbl_id));
        write(Utils.toArray(list), "[DSP_CMD_CONFIG_WRITE_TBL]");
        
        return rri.isDSPCmdOK(2000);
	}
	
	/**
	 * Splits table entries into chunks of 8 and sends each through the _imp method, where offset
	 * counts entries rather than bytes. For 19 entries it sends chunks at offsets 0 and 8 with 8
	 * entries each, then offset 16 with 3. A failed chunk throws and stops the rest. An empty list
	 * sends nothing and returns true.
	 */
	public boolean send_DSP_CMD_WRITE_TBL(List<byte[]> listData) throws Exception {
		List<byte[]> listSend = new ArrayList<byte[]>();
		
		int offset = 0;
		for (byte[] data : listData) {
			listSend.add(data);
			
			if (listSend.size() == 8) {
				boolean res = send_DSP_CMD_WRITE_TBL_imp(listSend, offset);
				if (!res) {
					throw new Exception("");
				}
				listSend.clear();
				offset+=8;
			}
		}
		
		if (listSend.size() > 0) {
			boolean res = send_DSP_CMD_WRITE_TBL_imp(listSend, offset);
			if (!res) {
				throw new Exception("");
			}
			listSend.clear();
		}
		
        return true;
	}
	
	/**
	 * Builds one chunk frame: a sub-command length (entry count plus 2), the entry offset, this
	 * chunk's entry count (not the whole table's), then the raw entries. It waits up to 5 s for
	 * the DSP acknowledgement.
	 */
	public boolean send_DSP_CMD_WRITE_TBL_imp(List<byte[]> listData, int offset) throws Exception {
        ResReadInfo rri = addRRI_DSP();
        
        byte subcmd_length = (byte)(listData.size() + 2);
        int total_length = listData.size();
        
        List<Byte> list = new ArrayList<Byte>();
        Utils.append(list, new byte[] {});
        list.add(subcmd_length);
        Utils.append(list, BitConverter.GetBytes(offset));
        Utils.append(list, BitConverter.GetBytes(total_length));
        for (byte[] data : listData) {
            Utils.append(list, data);
        }
        
        byte[] cmd = Utils.toArray(list);
        // Byte 4 carries the payload length, meaning everything after the 5-byte prefix. The byte
        // cast keeps only the low 8 bits of that length.
        cmd[4] = (byte)(cmd.length - 5);
        
        write(cmd, "[" + "" + "]");
        
        boolean result = rri.isDSPCmdOK(5000);
        
        return result;
	}

	/**
	 * Sends the IIR EQ update DSP command and waits up to 3 s for its acknowledgement.
	 */
	public boolean send_DSP_CMD_UPDATE_IIR_EQ() throws Exception {
        ResReadInfo rri = addRRI_DSP();

        write(new byte[] {}, "");
        
        return rri.isDSPCmdOK(3000);
	}

	/**
	 * Sets how many LOAD_MORE frames loadMore may send ahead of acknowledgements in buffered mode.
	 * A value of 0 or less makes loadMore wait for every frame's acknowledgement.
	 */
	public void setPreSendCount(int v) {
		_pre_sent_count = v;
	}

	// primary
	public boolean isPrimary() throws Exception {
		// send_OTA_CMD_GRS_STATUS2 updates _grss itself, so its return value is not needed here.
		// If the device reply is missing or unrecognised, _grss stays Unknow, this returns false,
		// and the next call queries again.
		if (_grss == GRS_STATUS2.Unknow) {
			send_OTA_CMD_GRS_STATUS2();
		}
		
		return (_grss == GRS_STATUS2.GRS_L_Primary || _grss == GRS_STATUS2.GRS_R_Primary);
	}
	
	/**
	 * Cached GRS status. Unknow means not yet learned. It is only changed by
	 * send_OTA_CMD_GRS_STATUS2, getGRS_STATUS and clearCacheData.
	 */
	GRS_STATUS2 _grss = GRS_STATUS2.Unknow;
	
	/**
	 * Works like isPrimary's lazy query but swallows any exception, returning Unknow when the
	 * device could not be asked.
	 */
	public GRS_STATUS2 getGRS_STATUS() {
		
		if (_grss == GRS_STATUS2.Unknow) {
			try {
				_grss = send_OTA_CMD_GRS_STATUS2();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return _grss;
	}
	
	/**
	 * Picks the register or unregister frame from blEnable and waits up to ms_delay for a CT03
	 * debug reply matching code -3 (0xFD).
	 */
	public boolean registerMMI(boolean blEnable, int ms_delay) throws Exception {
		byte[] cmd = new byte[] {}; 
		byte[] cmd2 = new byte[] {};
		
		byte[] register_cmd = blEnable ? cmd : cmd2;
		
		String log = blEnable ? "RegisterMMI" : "UnRegisterMMI";
		
		ResReadInfo rri = addRRI(CommandType.CT_03_DEBUG);		
		write(register_cmd, log);
		return rri.isCT03DebugOK((byte) -3, ms_delay);
	}

	/**
	 * 
	 * @param logTag
	 * @param byteCommand
	 *            payload appended after the command header
	 */
    public void send_HA_raw_command(String logTag, byte[] byteCommand) throws Exception{
        // Fire-and-forget: no matcher is registered, so nothing confirms delivery. A null or empty
        // payload sends the header bytes alone.
        List<Byte> list = new ArrayList<Byte>();
        Utils.append(list, new byte[] {});
        list.add((byte) 0x0b);
        list.add((byte) 0x00);
        list.add((byte) 0x00);

        if(byteCommand != null && byteCommand.length > 0)
        {
            Utils.append(list, byteCommand);
        }

        byte[] command = Utils.toArray(list);
        // Patches the one-byte payload length after the 5-byte prefix, keeping only its low 8
        // bits.
        command[4] = (byte) (command.length - 5);

        write(command, "[" + logTag + "]");
        	   
    }

	/**
	 * 
	 * @param logTag
	 * @param ha_enable_disable
	 * @param opcode_A
	 * @param resource_id
	 * @param resource_data
	 * @return
	 * @throws Exception
	 */
	public byte[] send_HA_command(String logTag, boolean ha_enable_disable, byte opcode_A, byte resource_id, byte... resource_data) throws Exception {		
		// Bit 7 of opcode_B carries the enable flag and the lower bits carry opcode_A. For
		// example, enable true with opcode_A 0x02 gives 0x80 | 0x02 = 0x82.
		byte transmit_record = (byte) (((ha_enable_disable) ? (byte) 0x01 : (byte) 0x00) << 7);
		// The data length travels as a single byte, so only its low 8 bits are sent.
		byte resource_data_length = (resource_data != null) ? ((byte) resource_data.length) : (byte) 0;
		byte opcode_B = (byte) (transmit_record | opcode_A);
		
		List<Byte> list = new ArrayList<Byte>();
		Utils.append(list, new byte[] {(byte) 0x50, (byte) 0x41});
		list.add((byte) 0x0B);
		list.add((byte) 0x00);
		list.add((byte) 0x00);  // should be updated after array to byte sent
		// [OpCode_B][resource_id][dataLength][data]
		list.add(opcode_B);
		list.add(resource_id);
		list.add(resource_data_length);

		if (resource_data != null && resource_data.length > 0) {
			Utils.append(list, resource_data);
		}

		byte[] command = Utils.toArray(list);
		command[4] = (byte) (command.length - 5);
		
		//register rri
		ResReadInfo ResRI = addRRI_HA();
		
		//register rri_event
        ResReadInfo rri_event = new ResReadInfo();
        // A second matcher waits for the event frame: match_seq lists byte positions and
        // match_data the values required there. Positions 0, 1, 2 and 0x0B must hold 'P', 'I',
        // 0x0B and this resource_id. Both matchers are registered before the write.
        rri_event.match_seq = new int[]{0x0, 0x1, 0x2, 0x0B};
        rri_event.match_data = new byte[]{0x50, 0x49, (byte) 0x0B, resource_id};
        addRRI(rri_event);
        
		write(command, "[" + logTag + "]");

        // Both the direct acknowledgement and the event must arrive, each within 2 s, or the call
        // throws with the log tag.
        boolean b = ResRI.isHA_OK(2000);
        if(!b)
        	throw new Exception("No response : " + logTag);
        
        b = rri_event.isHA_event_OK(2000);
        if(!b)
        	throw new Exception("No event response (" + logTag + ")");
                
        // Returns the event bytes after its first 10.
        byte[] result = new byte[rri_event.result.length - 10];
        System.arraycopy(rri_event.result, 10, result, 0, result.length);
        
        // Only opcode 0x02 replies have their status byte checked. Other opcodes return the
        // stripped event as it is.
        if (0x02 == opcode_A) {
        	result = checkHAReturnCode(logTag, result);
        }
        
        return result;
	}
	
	/**
	 * Treats byte 3 of the stripped event as a status. Status 0 returns the data unchanged.
	 * 0x01–0x05 and 0xFF map to named errors, and any other value throws a generic error. Null or
	 * fewer than 4 bytes throws with a hex dump.
	 */
	protected byte[] checkHAReturnCode(String logTag, byte[] data) throws Exception {
		if (data == null || data.length < 4) {
			throw new Exception("Response Error : Data = " +  Utils.toHexString(data));
		}
		else if (data[3] == 0x00) {
			return data;
		}
		else {
			if (data[3] == 0x01) {
				throw new Exception(logTag + " Response Error : Not Support(0x01)");
			}
			else if (data[3] == 0x02) {
				throw new Exception(logTag + " Response Error : Disallow(0x02)");
			}
			else if (data[3] == 0x03) {
				throw new Exception(logTag + " Response Error : No Resource(0x03)");
			}
			else if (data[3] == 0x04) {
				throw new Exception(logTag + " Response Error : Format Error(0x04)");
			}
			else if (data[3] == 0x05) {
				throw new Exception(logTag + " Response Error : Parameter Error(0x05)");
			}
			else if (data[3] == (byte) 0xFF) {
				throw new Exception(logTag + " Response Error : Fail(0xFF)");
			}
			else {
				throw new Exception(logTag + " Response Error : 0x" + String.format("", data[3]));
			}
		}
	}
	
	/*
	CT prefix = 0x50 0x41
	CT Type = 0x04
	dsp_cmd follows the header, then the parameter count and the parameters
	*/
	public boolean send_DSP_Command(String tag, byte dsp_cmd, int... parameters) throws Exception {
        // Builds a 9-byte header, then a parameter count byte, then each parameter's BitConverter
        // bytes. With no parameters the frame is 10 bytes and byte 4 becomes 5. A null parameter
        // array is sent as a count of 0.
        ResReadInfo rri = addRRI_DSP();

        int[] tmpParameters = parameters;

        byte[] command_header = new byte[] { (byte)0x50, (byte)0x41, (byte)0x04, (byte)0x00, (byte)0x00, 
        										dsp_cmd, (byte)0x00, (byte)0x00, (byte)0x00};
        // The count is a single byte, so only the low 8 bits of the parameter count are sent.
        byte parameters_length = (tmpParameters == null) ? 0 : (byte) tmpParameters.length;
        
        List<Byte> list = new ArrayList<Byte>();
        Utils.append(list, command_header);
        
        list.add(parameters_length);
        
        if(tmpParameters != null)
        {
            for (int word : tmpParameters) {
            	Utils.append(list, BitConverter.GetBytes(word));
            }
        }
        byte[] cmd = Utils.toArray(list);
        cmd[4] = (byte) (cmd.length - 5);
        write(cmd, "[" + tag + "]");  
        
        return rri.isDSPCmdOK(2000);
	}
	
	/***
	 * 
	 * send mmi command
	 */
	public boolean send_MMI_command(byte opcode, byte... opt) throws Exception {
		// Appends opt and rewrites the length byte only when opt is non-empty; otherwise the frame
		// is sent as built. It waits up to 2 s for the MMI acknowledgement.
		byte[] data = new byte[] {};
		if (opt != null && opt.length > 0) {
			data = Utils.concat(data, opt);
			data[4] = (byte)(data.length - 5);
		}
		
		ResReadInfo rri = addRRI_MMI();
		
		write(data, " [CMD_SENT][" + Utils.toHex(opcode) + "]");
		
		return rri.isMMICmdOK(2000);
	}
	
	/**
	 * 檢查Image Version, 版本不一樣會dump exception
	 * 
	 * @param listImageInfo
	 * @throws Exception 版本不一樣會dump exception
	 */
	public void checkImageVersionMatch(List<ImageInfo> listImageInfo) throws Exception {
		// Does nothing unless ReadImageFile.IS_CPA is set. Otherwise it reads the MCU code version
		// from the device and lets ReadImageFile decide whether it matches.
		if (!ReadImageFile.IS_CPA) {
			return;
		}
		
		String dut_version = readImageVersion(ImageSignature.MCU_Code);
		ReadImageFile.checkImageVersionMatch(dut_version, listImageInfo);
	}
	
	/**
	 * Reads the chip ID fresh through readChipID rather than the cached getChipID value, and
	 * passes it with the part number to the image file's own check.
	 */
	public void checkImageVersionMatch(ReadImageFile imageFile) throws Exception {
		if (!ReadImageFile.IS_CPA) {
			return;
		}
		
		imageFile.checkImageVersionMatch(getPartNo(), readChipID());
	}
	
	/**
	 * @param offset
	 * @param len
	 * @param timeout_ms
	 * @return
	 * @throws Exception
	 */
	public List<Byte> readFlash(int offset, int len, int timeout_ms) throws Exception {
		// The storage read is sent blocking. MORE_FRAME replies are then appended whole until at
		// least len bytes have been collected, so the result can be longer than len. Storage
		// requests also round len up to a multiple of 4.
		if (!send_OTA_CMD_STORAGE_READ(offset, len))
			throw new Exception("OTA_CMD_STORAGE_READ fail");
		
		List<Byte> result = new ArrayList<Byte>();
		long start_time = System.currentTimeMillis();
		// Clears any earlier abort so it cannot cancel this new read.
		IsAbortReadFlash = false;
		
		// Stays true only while the polling loop runs. The finally block clears it on both return
		// and throw.
		_isMoreFrameRunning = true;
		try {
			// consecutive empty frames
			int fail_count = 0;
			while (true) {
				byte[] dataRead = send_OTA_CMD_MORE_FRAME();
				
				for (byte b : Utils.toList(dataRead)) {
					result.add(b);
				}
				
				if (result.size() >= len) {
					return result;
				}
				
				// The timeout is checked after each poll, and a poll can itself wait up to 5 s, so
				// the total time can exceed timeout_ms.
				if (System.currentTimeMillis() - start_time > timeout_ms) {
	        		throw new Exception("read flash timeout");
	        	}
				
				if (IsAbortReadFlash) {
	        		throw new Exception("User Abort");
	        	}
				
				// Counts consecutive empty frames, and any non-empty frame resets the count. The
				// sequence empty, empty, data, empty leaves the count at 1, so only three empties
				// in a row abort.
				if (dataRead.length != 0) {
					fail_count = 0;
				}
				else if (++fail_count >= 3) {
					throw new Exception("read data length not enough, " + result.size() + ""+ len);
				}
			} 
		}
		finally {
			_isMoreFrameRunning = false;
		}
	}

	/**
	 * Parses the whole reply into a FileSystemTable and caches it in _fst. It throws if no
	 * acknowledgement arrives within 3 s.
	 */
	public FileSystemTable send_OTA_CMD_GET_FILESYSTEM_TABLE() throws Exception {
		ResReadInfo rri = addRRI_OTA();
		write(new byte[] {}, "[OTA_CMD_GET_FILESYSTEM_TABLE]");
		
		if (!rri.isOTACmdOK(3000)) {
			throw new Exception("No response");
		}
		
		_fst = new FileSystemTable(rri.result);
		return _fst;
	}

	/**
	 * Data shorter than echo_max_size goes out in one echo. Otherwise it is cut into chunks of
	 * exactly echo_max_size plus a final remainder: 10 bytes with a maximum of 4 give chunks of 4,
	 * 4 and 2. A false echo result in the chunked path becomes an exception.
	 */
	public boolean send_OTA_CMD_ECHO(byte[] data, int echo_max_size) throws Exception {
		if (data.length < echo_max_size) {
			return send_OTA_CMD_ECHOimp(data);
		}
		else {
			List<Byte> list = new ArrayList<Byte>();
			
			for (byte d : data) {
				list.add(d);
				
				if (list.size() == echo_max_size) {
					if (!send_OTA_CMD_ECHOimp(Utils.toArray(list))) {
						throw new Exception("ECHO fail");
					}
					
					list.clear();
				}
			}
			
			if (list.size() > 0) {
				if (!send_OTA_CMD_ECHOimp(Utils.toArray(list))) {
					throw new Exception("ECHO fail");
				}
			}
			
			return true;
		}
	}
	
	/**
	 * Places data after the command bytes and writes data.length + 1 as a 16-bit value into bytes
	 * 4–5. The reply payload from byte 13 on must equal the sent data byte for byte. A mismatch
	 * prints both sides and returns false, while no reply throws.
	 */
	private boolean send_OTA_CMD_ECHOimp(byte[] data) throws Exception {
		ResReadInfo rri = addRRI_OTA();
		
		byte[] cmd = {};
		byte[] releaseBytes = new byte[cmd.length + data.length];
		System.arraycopy(cmd, 0, releaseBytes, 0, cmd.length);
		System.arraycopy(data, 0, releaseBytes, cmd.length, data.length);
		
		byte[] lBytes = BitConverter.GetBytes((short)(data.length + 1));
		releaseBytes[4] = lBytes[0];
		releaseBytes[5] = lBytes[1];
		
		write(releaseBytes, "[OTA_CMD_ECHO]");
		
		if (!rri.isOTACmdOK(3000)) {
			throw new Exception("No response");
		}
		else {
			byte[] result = new byte[rri.result.length - 13];
			System.arraycopy(rri.result, 13, result, 0, result.length);
			boolean blValid = Utils.isSame(data, result);
			
			System.out.println("ECHO_result_OK=" + blValid);
			if (!blValid) {
				System.out.println("ECHO_send_=" + Utils.toHexString(data, -1));
				System.out.println("ECHO_reply=" + Utils.toHexString(result, -1));
			}
			
			return blValid;
		}
	}

	/**
	 * 
	 * return battery value, -1 when there is no valid response
	 */
	public int send_OTA_CMD_GET_BATTERY() throws Exception {
        // Needs a reply of at least 15 bytes to read the 16-bit value at byte 13. A shorter reply
        // or no reply returns -1.
        ResReadInfo rri = send_OTA_CMD(OTA_Commands.CMD_GET_BATTERY, "GET_BATTERY");
        if (rri.isOTACmdOK(3000))
            if (rri.result.length >= 15)
                return BitConverter.ToInt16(rri.result, 13);

		return -1;
	}
	
	/**
	 * Copies four signed RSSI bytes from reply positions 13–16. A reply shorter than 17 bytes or
	 * no reply leaves the RSSI object's fields at their defaults.
	 */
	public RSSI send_OTA_CMD_GET_RSSI() throws Exception {
		ResReadInfo rri = send_OTA_CMD(OTA_Commands.CMD_GET_RSSI, "GET_RSSI");
		
		RSSI rssi = new RSSI();
		if (rri.isOTACmdOK(3000)) {
			if (rri.result.length >= 17) {
				rssi.Left_AP_RSSI = rri.result[13];
				rssi.Right_AP_RSSI = rri.result[14];
				rssi.Left_PTP_RSSI = rri.result[15];
				rssi.Right_PTP_RSSI = rri.result[16];
			}
		}
		
		return rssi;
	}
	
	/**
	 * 279 and 281 chips are read through the CT03 debug register command. Other chips use a 4-byte
	 * storage read, taking the int from its first four bytes and throwing if fewer arrive.
	 */
	public int common_read_register(int address, int timeout_ms) throws Exception {
		int chip_id  = getChipID();
		
		if (VersionCheckUtil.is279(chip_id) || VersionCheckUtil.is281(chip_id)) {
			return send_ReadReg(address, timeout_ms);
		}
		else {
			List<Byte> list = readRegister(address, 4, timeout_ms);
			if (list.size() < 4) {
				throw new Exception("Read fail");
			}
			return BitConverter.ToInt32(Utils.toArray(list), 0);
		}
	}
	
	/**
	 * bit 0x8000 of register 0x4001CEF0
	 * @return is CPT
	 * 
	 */
	public boolean isCPT() throws Exception {
		// The two chip families keep the flag in different registers: 0x4001CEF0 on 279 and
		// 0x4001CEF8 on 281. Any other chip reports false without reading.
		if (VersionCheckUtil.is279(getChipID())) {
			int v = common_read_register(0x4001CEF0, 2000);
			return (v & 0x8000) > 0;
		}
		else if (VersionCheckUtil.is281(getChipID())) {
			int v = common_read_register(0x4001CEF8, 2000);
			return (v & 0x8000) > 0;
		}
		
		return false;
	}
	
	/**
	 * Cached chip ID, where 0 means not read yet. A device whose register reads 0 is therefore
	 * queried on every getChipID call.
	 */
	private int _chip_id = 0;
	
	/**
	 * 
	 * @return ChipID
	 * @throws Exception
	 */
	public int getChipID() throws Exception {
		if (_chip_id == 0) {
			_chip_id = readChipID();
		}
		
		return _chip_id;
	}
	
	/**
	 * @return ChipID
	 */
	public int readChipID() throws Exception {
		// Always reads the chip ID register, 4 bytes within 3 s, and throws if fewer bytes come
		// back.
		List<Byte> list = readRegister(0x4001E688, 4, 3000);
		if (list.size() < 4) {
			throw new Exception("Read fail");
		}
		return BitConverter.ToInt32(Utils.toArray(list), 0);
	}
	
	/**
	 * A null or empty readCmd returns an empty string without contacting the device. Otherwise
	 * readCmd must hold at least two bytes, because the request copies readCmd[0] and readCmd[1].
	 * The reply bytes from 13 on are turned into text by Utils.toVersionText.
	 */
	public String readCustomer_Defined_Version(byte[] readCmd) throws Exception {
		if (readCmd == null || readCmd.length == 0) {
			return "";
		}
		
		ResReadInfo rri = send_OTA_CMD_GET_IMAGE_VERSION(OPCODE.Customer_Defined_Version, readCmd);
        
        if (!rri.IS_OK) {
        	throw new Exception("read_image_version_fail");
        }
        else {
        	List<Byte> list = new ArrayList<Byte>();
        	for (int i = 13; i < rri.result.length; i++) {
        		list.add(rri.result[i]);
        	}
        	
        	byte[] ver_byte = Utils.toArray(list);
        	return Utils.toVersionText(ver_byte);
        }
	}
	
	/**
	 * Each reply byte from 13 on is widened with a zero high byte and written in decimal, joined
	 * by dots, so bytes 1, 2 and 3 give "1.2.3". It has the same two-byte readCmd precondition as
	 * the customer version read.
	 */
	public String readImageVersion(byte[] readCmd) throws Exception {
		if (readCmd == null || readCmd.length == 0) {
			return "";
		}
		
		ResReadInfo rri = send_OTA_CMD_GET_IMAGE_VERSION(OPCODE.Image_version, readCmd);
        
        if (!rri.IS_OK) {
        	throw new Exception("read_image_version_fail");
        }
        else {
        	StringBuilder sb = new StringBuilder();
        	for (int i = 13; i < rri.result.length; i++) {
        		if (sb.length() > 0) {
        			sb.append(".");
        		}
        		
        		int v = BitConverter.ToInt16(new byte[] {rri.result[i], 0}, 0); 
        		sb.append(v);
        	}
        	
        	return sb.toString();
        }
	}
	
	/**
	 * The frame is 'P','A', type 6, then a little-endian length of 4 covering the 0x34
	 * sub-command, the action value and two readCmd bytes. The matcher is returned whether or not
	 * the 5 s wait succeeded, so callers check IS_OK.
	 */
	private ResReadInfo send_OTA_CMD_GET_IMAGE_VERSION(OPCODE action, byte[] readCmd) throws Exception {
		if (_isLogTxRx)
			System.out.println(TAG + " send_OTA_CMD_GET_IMAGE_VERSION=" + new String(readCmd));
        byte[] bytes = {
        		80, 65, 
        		6, 0, 
        		4, 0, 
        		0x34, (byte)action.getValue(), readCmd[0], readCmd[1]
        };
        
        ResReadInfo rri = addRRI_OTA();
        write(bytes, "[OTA_CMD_GET_IMAGE_VERSION]");
        rri.isOTACmdOK(5000);
        return rri;
	}
	
	/**
	 * 281 chips take the part number from a different register and bit layout than 279 and 267
	 * chips.
	 */
	public int getPartNo() throws Exception {
		if (VersionCheckUtil.is281(getChipID())) {
			return getPartNo_281();
		}
		else {
			return getPartNo_279_267();
		}
	}
	
	/**
	 * Keeps only the low byte of the register. 0x12345678 yields 0x78.
	 */
	private int getPartNo_281() throws Exception {
		int v = common_read_register(0x4001CEEC);
		byte[] b = new byte[4];
		b[0] = (byte) (v & 0xFF);
		return BitConverter.ToInt32(b, 0);
	}
	
	/**
	 * Unlike the public overload, this does not check how many bytes came back before converting.
	 */
	private int common_read_register(int address) throws Exception {
		List<Byte> list = readRegister(address, 4, 3000);
		return BitConverter.ToInt32(Utils.toArray(list), 0);
	}

	/**
	 * The part number sits in bits 5–12. A register value of 0x1FE0 gives (0x1FE0 >> 5) & 0xFF =
	 * 0xFF.
	 */
	private int getPartNo_279_267() throws Exception {
		int v = common_read_register(0x4001CEE0);
		return (v >> 5) & 0xFF;
	}
	
	/**
	 * Sends CT03 debug sub-code 0x0A followed by the 4-byte address. The reply must be exactly 18
	 * bytes, and the value is read from bytes 14–17. No reply or another length throws.
	 */
	public int send_ReadReg(int address, int timeout_ms) throws Exception {
		List<Byte> list = new ArrayList<Byte>();
		Utils.append(list, new byte[] {});
		list.add((byte)0x03);
		list.add((byte)0x00);
		list.add((byte)0x00);
		list.add((byte)0x0A);
		Utils.append(list, BitConverter.GetBytes(address));
		
		byte[] command = Utils.toArray(list);
		command[4] = (byte)(command.length - 5);
		ResReadInfo rri = addRRI(CommandType.CT_03_DEBUG);
		write(command, "[DEBUG_0A_Read][" + Utils.toHex(address) + "]");
		
		if (!rri.isCT03DebugOK((byte)0x0A, timeout_ms)) {
			// No Response
			throw new Exception("no_response");
		}
		else {
			if (rri.result.length != 18) {
				throw new Exception("response_length_not_enough\r\b" + BitConverter.ToString(rri.result));
			}
			else {
				return BitConverter.ToInt32(rri.result, 14);
			}
		}
	}
	
	/**
	 * @param offset
	 * @param len
	 * @param timeout_ms
	 * @return
	 * @throws Exception
	 */
	public List<Byte> readRegister(int offset, int len, long timeout_ms) throws Exception {
        
		// The storage request is sent non-blocking. The loop then polls MORE_FRAME until len bytes
		// or the timeout, with no limit on empty frames and no abort flag, unlike readFlash.
		if (!send_OTA_CMD_STORAGE(offset, len, false, false))
			throw new Exception("OTA_CMD_STORAGE_READ fail");
		
		List<Byte> result = new ArrayList<Byte>();
		long start_time = System.currentTimeMillis();
		
		while (true) {
			byte[] dataRead = send_OTA_CMD_MORE_FRAME();
			
			for (int i = 0; i < dataRead.length; i++) {
				result.add(dataRead[i]);
			}
			
			if (result.size() >= len) {
				break;
			}
			
			if (System.currentTimeMillis() - start_time > timeout_ms) {
        		throw new Exception("read register timeout");
        	}
		} 
		
		return result;
	}

	/**
	 * Returns the reply bytes after the 13-byte prefix, which is an empty array when the reply
	 * carries no payload. No acknowledgement within 5 s throws.
	 */
	private byte[] send_OTA_CMD_MORE_FRAME() throws Exception {

		ResReadInfo rri = addRRI_OTA();
        
        write(new byte[] {}, "[CMD_MORE_FRAME][READ]");
        
        if (!rri.isOTACmdOK(5000)) { // No response
            throw new Exception("CMD_MORE_FRAME_READ fail");
        }
        else {
            byte[] result = new byte[rri.result.length - 13];
            
            for (int i = 13; i < rri.result.length; i++) {
                result[i - 13] = rri.result[i];
            }
            
            return result;
        }
    }
	
    private boolean send_OTA_CMD_STORAGE_READ(int offset, int len) throws Exception {
        return send_OTA_CMD_STORAGE(offset, len, false, true);
    } 
    
    private boolean send_OTA_CMD_STORAGE_WRITE(int offset, int len) throws Exception {
    	return send_OTA_CMD_STORAGE(offset, len, true, true);
    }
    
    /**
     * Code 34 writes and 35 reads. An offset that is not a multiple of 4 throws before anything is
     * sent. The length is rounded up to a multiple of 4, so 6 becomes 8 and 8 stays 8. The 10
     * declared payload bytes are the code, the blocking flag, the offset and the length.
     */
    private boolean send_OTA_CMD_STORAGE(int offset, int len, boolean blIsWrite, boolean is_wait_for_response) throws Exception {
        int command_code = blIsWrite ? 34 : 35;
        String log = (blIsWrite ? "OTA_CMD_STORAGE_WRITE" : "OTA_CMD_STORAGE_READ") + ",len=" + len;
        
        if (offset % 4 != 0)
        	throw new Exception("address must be multiple of 4");
        
        int framelength = len;
        if (len % 4 != 0)
            framelength += 4 - (len % 4);

        byte blIsBlocking = is_wait_for_response ? (byte)0x01: (byte)0x00;
        ResReadInfo rri = addRRI_OTA();
        
        byte[] cmd = {
        		80, 65, 
        		6, 0, 
        		10, 0, 
        		(byte)command_code, blIsBlocking
        };

        ByteArrayOutputStream tmpByteArr = new ByteArrayOutputStream();
        tmpByteArr.write(cmd);
        tmpByteArr.write(BitConverter.GetBytes(offset));
        tmpByteArr.write(BitConverter.GetBytes(framelength));
        
        write(tmpByteArr.toByteArray(), log);
        
        boolean blRet = rri.isOTACmdOK(5000);
        
        return blRet;
    }

	/**
	 * Chooses the 279 or 267 power-off opcode by chip family. Any failure is printed and never
	 * propagated.
	 */
	public void POWER_OFF() throws Exception {
		try {
			if (VersionCheckUtil.is279(getChipID()) || VersionCheckUtil.is281(getChipID())) {
				send_MMI_command(MMI_Commands_279.USR_USER_POWER_OFF);
			}
			else {
				send_MMI_command(MMI_Commands_267.USR_USER_POWER_OFF);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Waits up to 3 s for the OTA acknowledgement of the reboot frame.
     */
    public boolean send_OTA_CMD_REBOOT(byte parameter) throws Exception {
        ResReadInfo rri = addRRI_OTA();
        byte[] cmd = {};
        
        write(cmd, "[OTA_CMD_REBOOT]");
        
    	return rri.isOTACmdOK(3000);
    }

    /**
     * Sends the reboot frame and allows up to 5 s for the acknowledgement.
     */
    public boolean send_OTA_CMD_REBOOT_AND_POWERON(byte parameter) throws Exception {
        ResReadInfo rri = addRRI_OTA();
        byte[] cmd = {};
        
        write(cmd, "[OTA_CMD_REBOOT]");
        
    	return rri.isOTACmdOK(5000);
    }
    
    /**
     * 
     * retries once when the device reports a non-zero status
     * @return
     * @throws Exception
     */
    public boolean send_OTA_CMD_HANDOVER(int timeout_ms) throws Exception {   
        // Success needs a 12-byte reply whose status byte 11 is 0. A non-zero status triggers
        // exactly one more attempt. No reply, or a reply of another length, returns false without
        // retrying.
        ResReadInfo rri =  send_OTA_CMD_HANDOVER_imp(timeout_ms);
        
    	if (rri.IS_OK && rri.result.length == 12 && rri.result[11] == (byte)0x00) {
    		return true;
    	}
    	else if (rri.IS_OK && rri.result.length == 12 && rri.result[11] != (byte)0x00) {
    		System.out.println(TAG + "retry_handover");
    		rri =  send_OTA_CMD_HANDOVER_imp(timeout_ms);
    		if (rri.IS_OK && rri.result.length == 12 && rri.result[11] == (byte)0x00) {
        		return true;
        	}
    	}
    	
    	return false;
    }
    
    /**
     * Matches replies on positions 0, 1, 2 and 0x0A and waits up to timeout_ms. The matcher is
     * returned whatever the outcome so the caller can inspect it.
     */
    private ResReadInfo send_OTA_CMD_HANDOVER_imp(int timeout_ms) throws Exception {
    	
    	ResReadInfo rri = new ResReadInfo();
      	rri.match_seq = new int[] { 0, 1, 2, 0x0A };
      	rri.match_data = new byte[] {};
      	
      	addRRI(rri);
        
        byte[] cmd = {};
        
        write(cmd, "[OTA_CMD_HANDOVER]");
        
        rri.isOK(timeout_ms);
        
        return rri;
    }

	
	/**
	 * Resets both progress counters and starts a new retry log.
	 */
	public void resetCount() {
		_loadMoreCount = 0;
		_loadedCount = 0;
		_sbRetryException = new StringBuilder();
	}

	/**
	 * Reports the lengths of finished images plus the bytes sent of the current one. A finished
	 * 1000-byte image plus 472 bytes sent of the next gives 1472.
	 */
	public int LoadedCount() {
		return _loadMoreCount + _loadedCount;
	}
	
	public String getRetryException() {
		return _sbRetryException.toString();
	}
	
	/**
	 * Clears cached device data, runs the CPA version check, and on 279 chips refuses the whole
	 * set if any image is flagged CPT while the device is not. Only then does it write the images.
	 */
	public void writeFlashOTA2(ReadImageFile imageFile) throws Exception {
		clearCacheData();
		
		checkImageVersionMatch(imageFile);
		
		if (VersionCheckUtil.is279(getChipID())) {
			System.out.println("check_CPT" );
			boolean isCPT = isCPT();
			System.out.println("" + isCPT);
			
			for (ImageInfo ii : imageFile.getListImageInfo()) {
				System.out.println("check_CPT, name=" + ii.name + "" + ii.isCPT());
				if (ii.isCPT() && !isCPT) {
					throw new Exception("DUT not support CPT function");
				}
			}
		}
		
		writeFlashOTA2(imageFile.getListImageInfo());
	}

	/**
	 * A version mismatch reported as AWException is only printed here. Each image that throws is
	 * logged to _sbRetryException and written once more; a second failure propagates and the
	 * remaining images are skipped. After each image its length is added to _loadedCount.
	 */
	public void writeFlashOTA2(List<ImageInfo> listImageInfo) throws Exception {
		_loadedCount = 0;
		_loadMoreCount = 0;
		
		ReadImageFile imageFile = new ReadImageFile();
		String dut_version = readImageVersion(ImageSignature.MCU_Code);
		try {
			imageFile.checkImageVersionMatch(0, dut_version, listImageInfo);
		} catch (AWException e) {
			e.printStackTrace();
		}
		
		for (ImageInfo ii : listImageInfo) {
			try {
				System.out.println(TAG + "[writeFlashOTA2]"+ ii.name.toString() + "=" + ii.data.length);
				writeFlashOTA2(ii.data);
				
			}
			catch (Exception ex) {
				ex.printStackTrace();
				if (_sbRetryException.length() > 0) {
					_sbRetryException.append("\r\n");
				}
				_sbRetryException.append("Retry_" + ii.name + "=" + ex.getMessage());
				
				System.out.println(TAG + "[writeFlashOTA2_retry]"+ ii.name.toString() + "=" + ii.data.length);
				writeFlashOTA2(ii.data);
			}
			_loadMoreCount = 0;
			_loadedCount += ii.data.length;
		}
	}
	
	/**
	 * Writes one image in order: OTA mode, erase, load info, blocks, CRC check, then an update
	 * command that must be acknowledged within 20 s. The result of send_OTA_MODE is not checked.
	 */
	private void writeFlashOTA2(byte[] data) throws Exception {
		_loadMoreCount = 0;
		send_OTA_MODE(true);
		
		writeFlashOTA2_imp(data);
		
		if (!send_OTA_CMD_UPDATE((byte)0x00))
		  	throw new Exception("OTA_CMD_UPDATE fail");
	}
	
	public Exception getSpecialException() {
		return _exception;
	}
	/**
	 * Failures whose message passes the prefix test are recorded and retried once with buffered
	 * sending disabled, restoring _is_using_buffer to true only after the retry succeeds. Other
	 * failures are rethrown. If the retry throws, buffering stays off.
	 */
	public void writeFlashOTA2_try_crc(byte[] data) throws Exception {
		try {
			writeFlashOTA2_imp(data);
			_loadMoreCount = 0;
			_loadedCount += data.length;
		}
		catch(Exception ex) {
			if (ex.getMessage() != null && (ex.getMessage().startsWith("") || ex.getMessage().startsWith("more_frame_ack_not_enough"))) {
				_exception = ex;
				System.out.println(TAG + " retry_when_1########################################################################################################################");
				System.out.println(TAG + " retry_when_2########################################################################################################################");
				System.out.println(TAG + " retry_when_3########################################################################################################################");
				System.out.println(TAG + " retry_when_4########################################################################################################################");
				System.out.println(TAG + " retry_when_5########################################################################################################################");
				System.out.println(TAG + " retry_when_6########################################################################################################################");
				System.out.println(TAG + " retry_when_" + ex.getMessage());
				
				_is_using_buffer = false;
				writeFlashOTA2_imp(data);
				_loadMoreCount = 0;
				_loadedCount += data.length;
				_is_using_buffer = true;
			}
			else {
				throw ex;
			}
		}
	}
	
	/**
	 * The erase is allowed 10 s. The declared length is the raw image length, and the CRC is
	 * checked over that same length after all blocks are sent.
	 */
	public void writeFlashOTA2_imp(byte[] data) throws Exception {
		_loadMoreCount = 0;
		if (!send_OTA_CMD_ERASE_LOAD_REGION()) {
        	throw new Exception("Erase load region fail");
        }
    	
        int length = data.length;
    	if (!send_OTA_CMD_SET_LOAD_INFO((byte)0, length)) {
	  		throw new Exception("CMD_SET_LOAD_INFO fail");
	  	}

    	loadMore(data);
    	
    	int chipID = getChipID();
    	// 279 and 281 chips verify with CRC32 (MPEG-2 variant) computed over the whole image.
    	// Other chips verify with CRC16. A mismatch throws.
    	if (VersionCheckUtil.is279(chipID) || VersionCheckUtil.is281(chipID)) {
    	 	int crc32_send = Crc32.crc32_mpeg2(data);
    	 	int crc32_reply = send_OTA_CMD_CALC_LOAD_REGION_CRC32(length);
    	 	
    	 	System.out.println("" + BitConverter.ToString(crc32_send));
    	 	System.out.println("" + BitConverter.ToString(crc32_reply));
          	if (crc32_reply != crc32_send) {
          		throw new Exception("CRC32 Error");
          	}
    	 }
    	 else {
    	 	short crc16 = Crc16.ComputeCRC16(data);
    	 	short ra_crc16 = send_OTA_CMD_CALC_LOAD_REGION_CRC(length);
    	 	
    	 	System.out.println(TAG + "" + BitConverter.ToString(BitConverter.GetBytes(crc16)));
    	 	System.out.println(TAG + "" + BitConverter.ToString(BitConverter.GetBytes(ra_crc16)));
         	if (crc16 != ra_crc16)
         		throw new Exception("CRC Error");
         }
    			    	
	}
	
    /**
     * Needs at least 15 reply bytes to read the device's 16-bit CRC at byte 13. A shorter reply
     * throws "CRC response empty" and no reply throws "No CRC response".
     */
    private short send_OTA_CMD_CALC_LOAD_REGION_CRC(int length) throws Exception {
        ResReadInfo rri = addRRI_OTA();
        
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        byte[] cmd = {};
        bytesOut.write(cmd);
        bytesOut.write(BitConverter.GetBytes(length));
        
        write(bytesOut.toByteArray(), "[CMD_CALC_LOAD_REGION_CRC]");
        
        if (!rri.isOTACmdOK(5000))
            throw new Exception("No CRC response");
        else
        {
            if (rri.result.length >= 15)
            {
                return BitConverter.ToInt16(rri.result, 13);
            }
            else
                throw new Exception("CRC response empty");
        }

    }
    
    /**
     * Needs at least 17 reply bytes to read the device's 32-bit CRC at byte 13. A shorter reply or
     * no reply throws.
     */
    private int send_OTA_CMD_CALC_LOAD_REGION_CRC32(int length) throws Exception {
        ResReadInfo rri = addRRI_OTA();
        
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        byte[] cmd = {};
        bytesOut.write(cmd);
        bytesOut.write(BitConverter.GetBytes(length));
        
        write(bytesOut.toByteArray(), "[CMD_CALC_LOAD_REGION_CRC32]");
        
        if (!rri.isOTACmdOK(5000) || (rri.result.length < 17))
            throw new Exception("No CRC response");
        else
            return BitConverter.ToInt32(rri.result, 13);
    }

    /**
     * Uses its own matcher on positions 0, 1, 2, 10 and 11 instead of the OTA matcher.
     */
    public boolean send_OTA_CMD_UPDATE(byte params) throws Exception {
        ResReadInfo rri = new ResReadInfo();
      	
      	rri.match_seq = new int[] { 0, 1, 2, 10, 11 };
      	rri.match_data = new byte[] {};
      	
      	addRRI(rri);
      	
        byte[] cmd = {};
      	
        write(cmd, "[OTA_CMD_UPDATE]");
        
        // Waits on the matcher's monitor only if IS_OK is not already set, so an early reply is
        // not waited for again. Without a notify the wait ends after 20 s and the current IS_OK is
        // returned.
        synchronized (rri) {
        	if (!rri.IS_OK) {
        		rri.wait(20000);
        	}
        }
        
        return rri.IS_OK;
    }
    
    /**
     * Splits the image into _block_size frames. In buffered mode with a positive window, frames
     * are sent ahead of acknowledgements while _moreFrameCount, which counts acknowledged frames,
     * is tracked. Otherwise every frame waits for its own acknowledgement.
     */
    private void loadMore(byte[] data) throws Exception {
    	_loadMoreCount = 0;
    	
    	// Emptied so that the frames printed after a failed buffered load belong to this load
    	// only.
    	_listFrameTrx.clear();
    	
    	System.out.println(TAG + " block_size=" + _block_size);
    	System.out.println ("_pre_sent_count=" + _pre_sent_count + ",_is_using_buffer=" + _is_using_buffer);
    	try {
    		List<byte[]> listBatch = Utils.formBatch(data, _block_size, true);
    		
    		if (_is_using_buffer && _pre_sent_count > 0) {
    			_moreFrameCount = 0;
    			_isCountMoreFrame = true;
    			
    			for (int i = 0; i < listBatch.size(); i++) {

    				boolean need_ack = false;
    				
    				if (i >= _pre_sent_count) {
    					need_ack = true;
    				}
    				
    				// Before frame i, the send waits while i - _moreFrameCount exceeds the window,
    				// checking every 100 ms, and throws after 3 s. With a window of 2, frame 5
    				// with 2 acknowledgements has a delta of 3 and waits until the count reaches
    				// 3.
    				int delta_count = i - _moreFrameCount;
    				
    				if (_isLogTxRx)
        				System.out.println(TAG + " deltaCount=" + delta_count);
    				
    				long t1 = System.currentTimeMillis();
    				while (delta_count - _pre_sent_count > 0) {
    					if (_isLogTxRx)
    	    				System.out.println(TAG + " wait_moreFrameCount...###############################################");
    					Thread.sleep(100);
    					
    					delta_count = i - _moreFrameCount;
    					
    					if (System.currentTimeMillis() - t1 > 3000) {
    						throw new Exception("OTA_CMD_LOAD_MORE timeout");
    					}
    				}
    				
    				// After the wait, delta is at most the window, so an acknowledgement is
    				// requested only when the window is exactly full. Frame 5 with 3
    				// acknowledgements (delta 2) asks for one; with 4 acknowledgements (delta 1)
    				// it does not.
    				if (delta_count < _pre_sent_count) {
    					need_ack = false;
    				}
    				
    				byte[] frame = listBatch.get(i);
    				
    				if (_isLogTxRx)
    					System.out.println(TAG + " TX_count=" + (i + 1) + "" + need_ack);
    			
    				
    				send_OTA_CMD_LOAD_MORE(frame, need_ack);
    				
    				_loadMoreCount += frame.length;
    				
    			}
    			
    			_loadMoreCount = data.length;
    			
    			// Allows about 4 s (200 × 20 ms) for acknowledgements of every frame. If they do
    			// not arrive, it compares CRC32 values instead and accepts the load when they
    			// match.
    			for (int k =0; k<200; k++) {
    				if (_moreFrameCount >= listBatch.size()) {
    					if (_isLogTxRx)
    						System.out.println(TAG + "OK._moreFrameCount=" + _moreFrameCount + " ,listBatch=" + listBatch.size() + "" + k);
    					return;
    				}
    				
    				Thread.sleep(20);
    			}

				try {
    				_isCountMoreFrame = false;
    				// try crc32
    				int crc32 = Crc32.crc32_mpeg2(data);
    				int ResponseCRC32 = send_OTA_CMD_CALC_LOAD_REGION_CRC32(data.length);
    				
    				System.out.println ("load_more_crc32_send=0x" + BitConverter.ToString(crc32));
    				System.out.println ("load_more_crc32_resp=0x" + BitConverter.ToString(ResponseCRC32));
    				for (int i =0; i<_listFrameTrx.size(); i++) {
    					System.out.println ("_listFrameTrx_remain=" + BitConverter.ToString(_listFrameTrx.get(i)));
    				}
    				
    				if (crc32 == ResponseCRC32) {
    					return;
    				}
    				
    				// A CRC mismatch or any failure during the fallback is reported as
    				// "more_frame_ack_not_enough", which is the message writeFlashOTA2_try_crc
    				// checks for.
    				throw new Exception("more_frame_ack_not_enough, _moreFrameCount=" + _moreFrameCount + " ,listBatch.Count=" + listBatch.size());
    			}
    			catch(Exception ex) {
    				ex.printStackTrace();
    				throw new Exception("more_frame_ack_not_enough, _moreFrameCount=" + _moreFrameCount + " ,listBatch.Count=" + listBatch.size());
    			}
    		}
    		else {
    			for (byte[] frame : listBatch) {
    				send_OTA_CMD_LOAD_MORE(frame, true);
    				_loadMoreCount += frame.length;
    			}
    			
    			_loadMoreCount = data.length;	
    		}
    	}
    	finally {
			// Stops acknowledgement counting on every exit path.
			_isCountMoreFrame = false;
		}
	}
	
	/**
	 * Sends full blocks one at a time, each acknowledged. The final partial block is padded, while
	 * _loadMoreCount counts only real bytes. 500 bytes with a 236-byte block go out as 236, 236,
	 * then 28 bytes plus 208 padding bytes.
	 */
	private void loadMore2(byte[] data) throws Exception {
		_loadMoreCount = 0;
		
		System.out.println(TAG + "block_size=" + _block_size);
    	List<Byte> listBuff = new ArrayList<Byte>();
        
        for (byte d : data) {
        	listBuff.add(d);
        	
            if (listBuff.size() == _block_size)
            {
            	send_OTA_CMD_LOAD_MORE(Utils.toArray(listBuff), true);
                _loadMoreCount += listBuff.size();
                listBuff.clear();
            }
        }
        
        // pad the last block with 0xFF up to the block size
        if (listBuff.size() > 0)
        {
        	_loadMoreCount += listBuff.size();
            int numofzerotoadd = (listBuff.size() < _block_size) ? (_block_size - listBuff.size()) : 0;
            
            for (int i = 0; i < numofzerotoadd; i++) {
            	listBuff.add((byte)0xFF);
            }
            
            send_OTA_CMD_LOAD_MORE(listBuff);
        }
	}
	

	/**
	 * Converts the list and always waits for an acknowledgement.
	 */
	private void send_OTA_CMD_LOAD_MORE(List<Byte> data) throws Exception {
		send_OTA_CMD_LOAD_MORE(Utils.toArray(data), true);
	}
	
	/**
	 * Writes data.length + 1 as a 16-bit value into bytes 4–5. The 5 s acknowledgement wait
	 * happens only when needAck is set, and a missing acknowledgement then throws. Frames without
	 * needAck return straight after the write.
	 */
	private void send_OTA_CMD_LOAD_MORE(byte[] data, boolean needAck) throws Exception {
        ResReadInfo rri = addRRI_OTA(); 
        
        byte[] cmd = {};
        
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        bOut.write(cmd);
        bOut.write(data);
        
        cmd = bOut.toByteArray();
		
        byte[] lBytes = BitConverter.GetBytes((short)(data.length + 1));
        cmd[4] = lBytes[0];
        cmd[5] = lBytes[1];
        
        write(cmd, "[CMD_LOAD_MORE]");
        
        boolean blOK = true;
    	if (needAck) {
    		long t1 = System.currentTimeMillis();
    		blOK = rri.isOTACmdOK(5000);
    		long t2 = System.currentTimeMillis();
    		
    		if (!blOK) {
    			throw new Exception("OTA_CMD_LOAD_MORE fail");
    		}
    	}
	}
	
	/**
	 * Sends the frame, waits up to 5 s, and returns the matcher. Callers then call isOTACmdOK
	 * again with their own timeout and read result.
	 */
	private ResReadInfo send_OTA_CMD(byte cmd, String logTag) throws Exception {
		byte[] bytes = new byte[]{};

        ResReadInfo rri = addRRI_OTA();
        
        write (bytes, "[" + logTag + "]");
        
        rri.isOTACmdOK(5000);
        
        return rri;
	}
	
    /**
     * Accepts the erase if the acknowledgement check succeeds within 10 s.
     */
    private boolean send_OTA_CMD_ERASE_LOAD_REGION() throws Exception {
        ResReadInfo rri = send_OTA_CMD(OTA_Commands.CMD_ERASE_LOAD_REGION, "ERASE_LOAD_REGION");
        
        return rri.isOTACmdOK(10000);
    }
    
    /**
     * Appends the value byte and the 4-byte length after the command bytes, then waits up to 5 s.
     */
    private boolean send_OTA_CMD_SET_LOAD_INFO(byte value, int length) throws Exception {
        ResReadInfo rri = addRRI_OTA();
        
        byte[] param = new byte[1];
        param[0] = value;
        
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        bOut.write(new byte[]{});
        bOut.write(value);
        bOut.write(BitConverter.GetBytes(length));
        
        write (bOut.toByteArray(), "[CMD_SET_LOAD_INFO][len=" + length + "]");
        
        boolean blValid = rri.isOTACmdOK(5000);        
        
        return blValid;
    }
    
    /**
     * Registers the OTA matcher and a second matcher on positions 0, 1, 2 and 0x0A before writing.
     * It returns false if the OTA acknowledgement misses its 1 s wait. Otherwise it waits up to 1
     * s more for the second frame, ignores that outcome and returns true.
     */
    public boolean send_OTA_MODE(boolean switch_mode) throws Exception {
        byte[] bytes = new byte[] {};
      	
        ResReadInfo rri = addRRI_OTA();
        ResReadInfo rri_backup = new ResReadInfo();
        
        rri_backup.match_seq = new int[] { 0, 1, 2, 0x0A };
  		rri_backup.match_data = new byte[] {};
  		
  		addRRI(rri_backup);
        
        write (bytes, "" + switch_mode);
        
        if (!rri.isOTACmdOK(1000))
            return false;
        else {
    		rri_backup.isOK(1000);
            return true;
        }
    }
    
	/**
	 * Maps the low two bits of byte 13 to four statuses. A short reply or no reply gives Unknow.
	 * The _grss cache is not touched.
	 */
	public GRS_STATUS send_OTA_CMD_GET_GRS_STATUS() throws Exception {
		ResReadInfo rri = addRRI_OTA();
		
		write(new byte[] {}, "[CMD_GET_GRS_STATUS]");
		
		if (rri.isOTACmdOK(2000) && rri.result.length >= 14) {
			byte status = (byte)(rri.result[13] & 0x03);
			if (status == 0x00) {
				return GRS_STATUS.Standalone_L;
			}
			else if (status == 0x01) {
				return GRS_STATUS.Standalone_R;
			}
			else if (status == 0x02) {
				return GRS_STATUS.GRS_L;
			}
			else if (status == 0x03) {
				return GRS_STATUS.GRS_R;
			}
		}
		
		return GRS_STATUS.Unknow;
	}
	
	
	/**
	 * Uses the whole byte 13, so 0x06 gives GRS_L_Secondary and 0x07 gives GRS_R_Secondary. Values
	 * outside 0, 1, 2, 3, 6 and 7, or no reply, leave _grss unchanged, and the cached value is
	 * returned.
	 */
	public GRS_STATUS2 send_OTA_CMD_GRS_STATUS2() throws Exception {
		ResReadInfo rri = send_OTA_CMD(OTA_Commands.CMD_GET_GRS_STATUS, "CMD_GRS_STATUS");
				
		if (rri.isOTACmdOK(2000) && rri.result.length >= 14) {			
			byte status = rri.result[13];
					
			if (status == 0x00) 
				_grss = GRS_STATUS2.Standalone_L;
			else if (status == 0x01) {
				_grss = GRS_STATUS2.Standalone_R;
			}
			else if (status == 0x02) {
				_grss = GRS_STATUS2.GRS_L_Primary;
			}
			else if (status == 0x06) {
				_grss = GRS_STATUS2.GRS_L_Secondary;
			}
			else if (status == 0x03) {
				_grss = GRS_STATUS2.GRS_R_Primary;
			}
			else if (status == 0x07) {
				_grss = GRS_STATUS2.GRS_R_Secondary;
			}
		}
		
		return _grss;
	}
	
	/**
	 * The length field is data.length + 2. A failed check with IS_OK still set throws "Response
	 * fail"; otherwise a failure throws "Write MP data fail".
	 */
	public void send_OTA_CMD_WRITE_MP_DATA(byte id, byte[] data) throws Exception {
		ResReadInfo rri = addRRI_OTA();
		
		byte[] sb_cmd = new byte[] {};
				
		ArrayList<Byte> list = new ArrayList<Byte>();
	    Utils.append(list, sb_cmd);
	    Utils.append(list, data);
			
		byte[] cmdBytes = Utils.toArray(list);
		byte[] length = BitConverter.GetBytes((short) (data.length + 2));
		cmdBytes[4] = length[0];
		cmdBytes[5] = length[1];		
		
		write(cmdBytes, "[CMD_WRITE_MP_DATA_BY_ID]");
		
		if (rri.isOTACmdOK(5000)) {
			return;
		}
		else if(rri.IS_OK) {
			throw new Exception("Response fail");
		}
		else
		{
			throw new Exception("Write MP data fail");	
		}
	}
	
	/**
	 * Returns the reply bytes after the 13-byte prefix. It raises the same two failure messages as
	 * the write, with "No response" for the missing case.
	 */
	public byte[] send_OTA_CMD_READ_MP_DATA(byte id) throws Exception {
		ResReadInfo rri = addRRI_OTA();
		
		byte[] sb_cmd = new byte[] {};
		
		ArrayList<Byte> list = new ArrayList<Byte>();
	    Utils.append(list, sb_cmd);
			
		byte[] cmdBytes = Utils.toArray(list);		
		
		write(cmdBytes, "[CMD_READ_MP_DATA_BY_ID]");
		
		if (rri.isOTACmdOK(3000)) {			
			byte[] result = new byte[rri.result.length - 13];
    		System.arraycopy(rri.result, 13, result, 0, result.length);
    		return result;
		}
		else if(rri.IS_OK) {
			throw new Exception("Response fail");
		}
		else
		{
			throw new Exception("No response");	
		}
	}
	
	/**
	 * Bit 0 clear means Stereo. Otherwise bit 1 clear means Left, and both set means Right: 0x01
	 * gives Left and 0x03 gives Right. The reply payload must hold at least one byte.
	 */
	public String getGRSEar() throws Exception {
		byte[] custInfo = send_OTA_CMD_READ_CUST_INFO((byte)15);
		if ((custInfo[0] & 0x01) == 0) {
			return "Stereo";
		}
		else if ((custInfo[0] & 0x02) == 0) {
			return "Left";
		}
		else
		{
			return "Right";
		}
	}
	
	/**
	 * Tests the same bit 0 as getGRSEar, but an empty payload returns false instead of failing.
	 */
	public boolean get_IS_Stereo() throws Exception {
		boolean isStreo = false;
		
		byte[] custInfo = send_OTA_CMD_READ_CUST_INFO((byte)15);
		if (custInfo.length > 0) {
			if ((custInfo[0] & 0x01) == 0) {
				isStreo = true;
			}
		}
		
		return isStreo;
	}
	
	/**
	 * Uses the two-argument isOTACmdOK with true. The payload after byte 13 is returned, and no
	 * reply throws.
	 */
	public byte[] send_OTA_CMD_READ_CUST_INFO(byte value) throws Exception {
		ResReadInfo rri = addRRI_OTA();
		
		byte[] sb_cmd = new byte[] {};
		
		ArrayList<Byte> list = new ArrayList<Byte>();
	    Utils.append(list, sb_cmd);
			
		byte[] cmdBytes = Utils.toArray(list);		
		
		write(cmdBytes, "[CMD_READ_CUST_INFO]");
		
		if (rri.isOTACmdOK(3000, true)) {			
			byte[] result = new byte[rri.result.length - 13];
    		System.arraycopy(rri.result, 13, result, 0, result.length);
    		return result;
		}
		else {
			throw new Exception("No response");	
		}
	}
	
	/**
	 * Bytes per LOAD_MORE frame used when splitting an image.
	 */
	protected int _block_size = 236;
	
	/**
	 * Buffered sending is off by default. writeFlashOTA2_try_crc turns it off for its retry and on
	 * after that retry succeeds.
	 */
	protected boolean _is_using_buffer = false;
	/**
	 * Default number of frames loadMore may send ahead of acknowledgements.
	 */
	protected int _pre_sent_count = 2;
	
	/**
	 * Set by another caller to stop readFlash. It is checked once per poll and cleared when each
	 * readFlash call starts.
	 */
	public boolean IsAbortReadFlash = false;
	/**
	 * True only while readFlash's polling loop runs.
	 */
	private boolean _isMoreFrameRunning = false;
}
