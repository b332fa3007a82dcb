/*
 * Talks to a device over a Bluetooth RFCOMM socket in frames made of a header, a command, a
 * payload length and the payload. A background thread reads the socket and gathers the bytes in
 * _listBuf. It cuts out complete frames, passes notify frames (header 0x42) to the
 * INotifyListener, and matches every frame against the pending ResReadInfo entries in _listRRI.
 * send_HA_command registers such an entry, writes its frame and blocks until the reader finds the
 * reply or 2 s pass. _listBuf is guarded by its own monitor, and _listRRI by this object.
 */
package com.garverio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.jalbetix.ota.DevObjOTA;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DevObjSPP extends DevObjOTA implements Runnable {
	String SPP_UUID = "000007E3-0000-1000-8000-00805f9b34fb";
	ISPPConnect _sppc;
	private InputStream _is;
	private OutputStream _os;

	private BluetoothSocket _socket;
	private BluetoothDevice _device;
	/**
	 * Cleared by close() or by a failed read; from then on the reader loop stops and isScoket
	 * reports false.
	 */
	private boolean _isReading = true;

	protected boolean _isLogTxRx=true;
	/**
	 * Holds received bytes not yet cut into frames, which may include a partial frame between
	 * reads.
	 */
	protected List<Byte> _listBuf = new ArrayList<Byte>();
	/**
	 * Holds awaited responses; an entry leaves when it is matched or once it is 20 s old.
	 */
	protected List<ResReadInfo> _listRRI = new ArrayList<ResReadInfo>();

	static String TAG = "AW_HA";
	final byte COMMAND_GROUP_Device = 0x0;
	final byte COMMAND_GROUP_DSP = 0x01;
	final byte COMMAND_GROUP_DSP_SET = (byte) 0x81;
	final byte COMMAND_GROUP_HA = 0x02;
	final byte COMMAND_GROUP_HA_SET = (byte) 0x82;
	final byte COMMAND_GROUP_NOTIFY = 0x42;

	/**
	 * The socket connects before its streams are opened. The reader thread starts before
	 * connected() is called, so a command sent from that callback can get its reply. Any failure
	 * closes the socket and rethrows as one Exception, on which AutoConnectSPP moves on to the
	 * next device.
	 */
	public DevObjSPP(BluetoothAdapter adapter, BluetoothDevice device,
					 ISPPConnect sppc) throws Exception {
		try {
			_device = device;
			this._sppc = sppc;
			UUID uuid = UUID.fromString(SPP_UUID);
			Log.i(TAG, "UUID_get=" + uuid.toString());
			_socket = device.createRfcommSocketToServiceRecord(uuid);
			Log.i(TAG, "socket created");
			_socket.connect();
			Log.i(TAG, "socket connect");
			_is = _socket.getInputStream();
			_os = _socket.getOutputStream();
			Log.i(TAG, "socket open stream ok");
			new Thread(this).start();
			try {
				// An exception from the callback is only logged, so the connection stays open.
				if (_sppc != null) _sppc.connected();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			if (_socket != null) _socket.close();
			throw new Exception("Connect Fail :"+ex.getMessage());
		}
	}

	private INotifyListener _INotifyListener;
	public void setINotifyListener(INotifyListener i) {
		_INotifyListener = i;
	}

	public ResReadInfo addRRI_HA(byte group, byte command) {
		ResReadInfo rri = new ResReadInfo();
		// A reply matches when its byte 0 equals the sent header and its byte 1 the command.
		rri.match_seq = new int[]{0, 1};
		rri.match_data = new byte[]{group, command};
		synchronized (this) {
			_listRRI.add(rri);
		}
		return rri;
	}

	@Override
	public byte[] send_HA_command(String funcName, boolean isSet, byte group, byte command,
								  byte... value) throws Exception {
		// The set flag goes in the top bit of the header. Example: isSet true, group 0x02, command
		// 0x10 and value {0x05} give HH 0x82 and the frame 82 10 01 05.
		int high = isSet ? 1 : 0;
		byte HH = (byte) ((high << 7) | group);
		// The length field is a single byte, so the payload must stay within 255 bytes.
		byte len = (byte) (value != null ? value.length : 0);
		List<Byte> lb = new ArrayList<Byte>();
		lb.add(HH);
		lb.add(command);
		lb.add(len);
		if (value != null && value.length > 0) Utils.append(lb, value);
		byte[] frame = Utils.toArray(lb);
		// Registered before writing, so a reply that arrives at once still finds its entry.
		ResReadInfo rri = addRRI_HA(HH, command);
		synchronized (_listBuf) {
			// Drops leftover bytes so that stale partial data cannot be joined to the reply.
			_listBuf.clear();
		}
		write(frame, funcName);
		// Waits up to 2000 ms; an entry left unmatched stays in _listRRI until checkResReturn
		// drops it at 20 s.
		boolean isok = rri.isOK(2000);
		if (!isok) throw new Exception("No response : " + funcName);
		// Replies for groups 0 and 1 are returned as received. Other groups carry a status in byte
		// 3, the first payload byte: 0 means success, and any other value is thrown with its name
		// or hex code.
		if (group == 0) {
			return rri.result;
		} else if (1 == group) {
			return rri.result;
		} else {
			if (rri.result[3] == 0) return rri.result;
			if (rri.result[3] == 0x1) throw new Exception(funcName + " Response Error : Not Support(0x01)");
			if (rri.result[3] == 0x2) throw new Exception(funcName + " Response Error : Disallow(0x02)");
			if (rri.result[3] == 0x3) throw new Exception(funcName + " Response Error : No Resource(0x03)");
			if (rri.result[3] == 0x4) throw new Exception(funcName + " Response Error : Format Error(0x04)");
			if (rri.result[3] == 0x5) throw new Exception(funcName + " Response Error : Parameter Error(0x05)");
			if (rri.result[3] == (byte) 0xFF)
				throw new Exception(funcName + " Response Error : Fail(0xFF)");
			throw new Exception(funcName + " Response Error : 0x" + String.format("%02x", rri.result[3]));
		}
	}

	public byte[] send_HA_HA_command(String funcName, boolean isSet, byte command, byte... value) throws Exception {
		return send_HA_command(funcName, isSet, COMMAND_GROUP_HA, command, value);
	}

	public byte[] send_HA_DSP_command(String funcName, boolean isSet, byte command, byte... value) throws Exception {
		return send_HA_command(funcName, isSet, COMMAND_GROUP_DSP, command, value);

	}

	public byte[] send_HA_Device_command(String funcName, byte command, byte... value) throws Exception {
		return send_HA_command(funcName, false, COMMAND_GROUP_Device, command, value);
	}

	public BluetoothDevice getDevice() {
		return _device;
	}

	public boolean isScoket() {
		if (_socket == null) return false;
		try {
			// True only while the reader loop runs and the socket reports connected.
			return _isReading && _socket.isConnected();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	public void write(byte[] buf, String comment) throws Exception {
		// Writes the bytes exactly as given, so framing is the caller's job.
		_os.write(buf);
		if(_isLogTxRx) System.out.println(TAG + "[TX]" + Utils.toHexString(buf, -1) + "[" + comment + "]");
	}


	public void close() throws Exception {
		// The flag is cleared first so the reader loop exits; a read blocked on the closed socket
		// then fails with an IOException, which runs the disconnect callbacks.
		_isReading = false;
		if (_socket != null) {
			_socket.close();
			_socket = null;
			Log.i(TAG, "SPP socket closed");
		}
	}

	@Override
	public void onDataReceived(byte[] rowdata) {
		if(_isLogTxRx) System.out.println(TAG + "[RW]" + Utils.toHexString(rowdata,-1));
		List<byte[]> ret;
		// Frames are appended and cut under the same _listBuf lock that send_HA_command takes to
		// clear the buffer.
		synchronized (_listBuf) {
			for (byte b : rowdata) _listBuf.add(b);
			ret = readNext();
		}
		if (ret.size() == 0) return;
		checkResReturn(ret);
		if(_isLogTxRx) for (byte[] rd : ret) System.out.println(TAG + "[RX]" + Utils.toHexString(rd,-1));
	}

	private List<byte[]> readNext() {
		List<byte[]> ret = new ArrayList<byte[]>();
		// Collects every complete frame in the buffer; a trailing partial frame stays for the next
		// read.
		while (_listBuf.size() > 0) {
			byte[] rd = fetchNext();
			if (rd == null) break;
			ret.add(rd);
		}
		return ret;
	}

	private byte[] fetchNext() {
		if (_listBuf.size() < 3) return null;
		// Resynchronises on bad input: bytes before the next valid header are removed and logged,
		// and if no valid header exists the whole buffer is discarded.
		if (!isFirstByte(_listBuf.get(0))) {
			int error_idx = _listBuf.size();
			for (int i = 0, len = _listBuf.size(); i < len; i++) {
				if (isFirstByte(_listBuf.get(i))) {
					error_idx = i;
					break;
				}
			}
			byte[] er = new byte[error_idx];
			for (int i = 0; i < error_idx; i++) er[i] = _listBuf.remove(0);
			System.err.println(TAG + "[ERROR1]" + Utils.toHexString(er,-1));
		}
		if (_listBuf.size() < 3) return null;
		// Example: buffered 02 10 02 00 05 gives a length of 3 + 2 = 5, a whole frame; with only
		// 02 10 02 00 buffered the method waits for more.
		int len = 3 + (_listBuf.get(2) & 0xFF);
		if (_listBuf.size() < len) return null;
		byte[] rd = new byte[len];
		for (int i = 0; i < rd.length; i++) rd[i] = _listBuf.remove(0);
		// Notify frames go to the listener and are also returned, so they take part in response
		// matching as well.
		if (rd[0] == COMMAND_GROUP_NOTIFY) {
			System.out.println(TAG + "[NOTIFY]" + Utils.toHexString(rd,-1));
			try {
				if (_INotifyListener != null) _INotifyListener.onNotify(rd);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
		}
		return rd;
	}

	void checkResReturn(List<byte[]> ret) {
		// Unmatched entries older than 20 s are dropped because their senders have already timed
		// out. Removal waits until after the scan so the list is not changed while it is iterated.
		if (_listRRI.size() > 0) {
			synchronized (this) {
				List<ResReadInfo> list = new ArrayList<ResReadInfo>();
				for (ResReadInfo rri : _listRRI) {
					if (rri.isOK(ret)) {
						synchronized (rri) {
							// Wakes the sender waiting in ResReadInfo.isOK(int).
							rri.notify();
						}
						list.add(rri);
					} else if (System.currentTimeMillis() - rri.start >= 20000) {
						list.add(rri);
					}
				}
				for (ResReadInfo rri : list) _listRRI.remove(rri);
			}
		}
	}

	@Override
	public void run() {
		byte[] buf = new byte[256];
		while (_isReading) {
			try {
				int cnt = _is.read(buf);
				// The end of the stream is a lost connection too.
				if (cnt < 0) throw new IOException("end of stream");
				// Only the cnt bytes actually read are passed on.
				byte[] rowdata = Arrays.copyOf(buf, cnt);
				onDataReceived(rowdata);
			} catch (IOException ex) {
				Log.e(TAG, "DevObjSPP run() read " + ex.getMessage());
				// A read failure ends the thread for good; both listeners are told once, and
				// errors they throw are only logged.
				_isReading = false;
				try {
					if (_sppc != null)
						_sppc.disConnected();
				} catch (Exception ex2) {
					Log.e(TAG, ex2.getMessage(), ex2);
				}
				try {
					if (_INotifyListener != null)
						_INotifyListener.disConnected();
				} catch (Exception ex2) {
					Log.e(TAG, ex2.getMessage(), ex2);
				}
				return;
			}
		}
	}

	private boolean isFirstByte(byte b) {
		// The valid headers are groups 0x00, 0x01 and 0x02, their set forms 0x81 and 0x82, and
		// notify 0x42.
		return b == 0 || b == 1 || (byte) b == (byte) 0x81
				|| b == 2 || (byte) b == (byte) 0x82
				|| b == 0x42;
	}
	public boolean IS_HA_HEARINGTUNINGMODE_L_ON=false;
	public boolean IS_HA_HEARINGTUNINGMODE_R_ON=false;
	public boolean IS_HA_MPTESTMODE_L_ON=false;

	/**
	 * Uses the flags last stored by isHearTuningON and isMPTestModeON rather than making a fresh
	 * query.
	 */
	public boolean isHearTuningMPTestON(){
		return  IS_HA_HEARINGTUNINGMODE_L_ON
				|| IS_HA_HEARINGTUNINGMODE_R_ON
				|| IS_HA_MPTESTMODE_L_ON
				;
	}
	public boolean isHearTuningMPTestON(byte[] notify){
		// At most one of the two checks can match, since they require different values in byte 1.
		return isHearTuningON(notify)||isMPTestModeON(notify);
	}
	public boolean isHearTuningON(byte[] notify){
		if(notify==null||notify.length<4)return false;
		if(notify[1]!=0x11)return false;
		// Bit 0 of byte 3 is the L flag and bit 1 the R flag. Example: 0x02 sets L false and R
		// true, so the method returns true.
		IS_HA_HEARINGTUNINGMODE_L_ON=(notify[3]&0x01)>0;
		IS_HA_HEARINGTUNINGMODE_R_ON=(notify[3]&0x02)>0;
		return IS_HA_HEARINGTUNINGMODE_L_ON||IS_HA_HEARINGTUNINGMODE_R_ON;
	}
	public boolean isMPTestModeON(byte[] notify){
		if(notify==null||notify.length<4)return false;
		if(notify[1]!=0x12)return false;
		// Either of the two low bits of byte 3 sets the flag.
		IS_HA_MPTESTMODE_L_ON=(notify[3]&0x03)>0;
		return IS_HA_MPTESTMODE_L_ON;
	}
	@Override
	public List<byte[]> getDataReceived(byte[] rowdata) {
		// Uses the same framing as onDataReceived but takes no _listBuf lock, and it returns the
		// frames and passes them to _rxDataListener.
		if (_isLogTxRx)System.out.println(TAG + "[" + _id + "][RW]" + com.jalbetix.ota.util.Utils.toHexString(rowdata,-1));
		for (byte b : rowdata) _listBuf.add(b);
		List<byte[]> ret=readNext();
		if (ret.size() == 0) return ret;
		{
			if(_isCountMoreFrame){
				synchronized (_listFrameTrx) {
					for (byte[] rd : ret) {
						// For frames that start 50 49 01 and are at least 13 bytes long, the low 7
						// bits of byte 11 give a sequence number. The newest entry in
						// _listFrameTrx whose byte 3 equals that number is removed.
						if (rd.length >= 0x0D && rd[0] == 0x50 && rd[1] == 0x49 && rd[2] == 0x01) {
							int frameControl=rd[11];
							byte cmdSeq=(byte)(frameControl&0x7F);
							for(int i=_listFrameTrx.size()-1;i>=0;i--){
								byte[] frame=(byte[]) _listFrameTrx.get(i);
								if( frame[3]==cmdSeq){
									_listFrameTrx.remove(i);
									if(_isLogTxRx)System.out.println("remove_trx=" + com.jalbetix.ota.util.Utils.toHex(cmdSeq));
									break;
								}
							}
						}
					}
				}
			}
		}

		checkResReturn(ret);
		if(_isLogTxRx)
			for (byte[] rd : ret) System.out.println(TAG + "[RX]" + com.jalbetix.ota.util.Utils.toHexString(rd,-1));

		// Read event
		try{
			// Listener errors are printed and do not stop the frames from being returned.
			if(_rxDataListener!=null)_rxDataListener.onRxDataReceived(ret);
		}catch(Exception ex){ex.printStackTrace();}
		return ret;
	}

}
