/*
 * Turns a raw byte stream from a device into frames and routes them to waiting requests. Incoming
 * bytes are appended to a shared buffer. They are cut into frames that start with 'P','I' and
 * carry a little-endian length at offset 8. The frames are then checked against registered
 * ResReadInfo matchers, which are notified and dropped when matched or after 20 seconds. Tracer
 * commands go out through the subclass's write and block on their matcher for up to 3 seconds,
 * while their replies may also be gathered as text. When frame counting is on, replies also clear
 * entries from the pending transmit list and OTA frames are counted.
 */
package com.jalbetix.ota;

import com.jalbetix.ota.cmd_const.CommandType;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public abstract class DevObj{
	String TAG = "AW_OTA";
	/**
	 * Bytes received but not yet cut into frames; only fetchNext removes them, always from the
	 * front.
	 */
	protected List<Byte> _listBuf=new ArrayList<Byte>();
	/**
	 * Pending reply matchers; every add and scan of them in this class locks this object.
	 */
	protected List<ResReadInfo> _listRRI = new ArrayList<ResReadInfo>();
	
	private boolean _isTracerCmd = false;
	/**
	 * Gathers tracer reply text while write_tracer_res runs and is null otherwise; it is appended
	 * to only while _isTracerCmd is set.
	 */
	private StringBuilder _sbTracerRes = null;
	
	protected int _id = 0;
	short _transmission = 0;
	public abstract void write(byte[] data, String row) throws Exception;
	public void setRxDataListener(RxDataListener l) {
		_rxDataListener = l;
	}
	protected RxDataListener _rxDataListener = null;
	public interface RxDataListener{
		abstract void onRxDataReceived(List<byte[]> listData);
	}
	/**
	 * Turns on pending-frame removal in getDataReceived and the OTA frame count in checkResReturn.
	 */
	protected boolean _isCountMoreFrame = false;
	protected int _moreFrameCount = 0;
	protected boolean _isLogTxRx = true;
	
	public ResReadInfo addRRI(byte protocol_id, short cmd_id) {
		ResReadInfo rri_ota = new ResReadInfo();
		// match_seq and match_data are parallel: frame index 0 with 'P', 1 with 'I', 2 with 1, 10
		// with the protocol id, and 11 with the command id with its top bit set; e.g. cmd_id 0x05
		// gives 0x85, and the short is cut to its low byte.
		rri_ota.match_seq = new int[]{0, 1, 2, 10, 11};
		rri_ota.match_data = new byte[]{(byte) 'P', (byte) 'I', (byte) 1, protocol_id, (byte) (cmd_id | 0x80)};
		synchronized (this) {
			_listRRI.add(rri_ota);
		}
		return rri_ota;
	}
	public ResReadInfo addRRI(byte protocol_id) {
		ResReadInfo rri_ota = new ResReadInfo();
		// Same pairs without index 11, so a reply to any command of the protocol matches.
		rri_ota.match_seq = new int[]{0, 1, 2, 10};
		rri_ota.match_data = new byte[]{(byte) 'P', (byte) 'I', (byte) 1, protocol_id};
		synchronized (this) {
			_listRRI.add(rri_ota);
		}
		return rri_ota;
	}
	public void addRRI(ResReadInfo resRI_OTA) {
		synchronized (this) {
			_listRRI.add(resRI_OTA);
		}
	}
	public ResReadInfo addRRI_OTA() {
		return addRRI(CommandType.CT_06_OTA);
	}
	public ResReadInfo addRRI_MMI() {
		return addRRI(CommandType.CT_07_MMI);
	}
	public ResReadInfo addRRI_DSP() {
		return addRRI(CommandType.CT_04_CF1);
	}
	public ResReadInfo addRRI_HA() {
		return addRRI(CommandType.CT_0B_HA);
	}
	/**收到data
	 * @return 解析出的完整数据帧，没有则为空列表*/
	public List<byte[]> getDataReceived(byte[] data) {
		if(this._isLogTxRx)
			System.out.println(TAG + "[" + this._id + "][RW]" + Utils.toHexString(data, -1));
		for (byte b : data) {
			_listBuf.add(b);
		}
		List<byte[]> listData = readNext();
		if (listData.size() == 0) {
			return listData;
		}
		// Each reply's sequence byte (index 11, top bit cleared) removes the most recently added
		// pending frame whose byte 3 holds the same value; frames under 13 bytes or without the
		// 'P','I',1 start are skipped.
		if (_isCountMoreFrame) {
			synchronized (_listFrameTrx) {
				for (byte[] r : listData) {
					if (r.length < 13) {
						continue;
					}
					if (r[0] == (byte) 'P' &&
							r[1] == (byte) 'I' && 
							r[2] == (byte) 1) {
						byte seqFromProtocol = (byte) (r[11] & 0x7F);
						for (int i = _listFrameTrx.size() - 1; i >= 0; i--) {
							byte[] t_d = _listFrameTrx.get(i);
							if (t_d[3] == seqFromProtocol) {
								_listFrameTrx.remove(i);
								if(_isLogTxRx)
									System.out.println("remove_trx=" + Utils.toHex(seqFromProtocol ));
								break;
							}
						}
					}
				}	
			}
		}	
		// Waiting matchers are notified and tracer text is gathered before the frames are logged
		// or passed on.
		checkResReturn(listData);
		if(_isLogTxRx)
		{
			for (byte[] da: listData) {
				System.out.println(TAG + "[RX]" + Utils.toHexString(da, -1));
			}
		}
		
		// A failing listener is only printed, so the frames are still returned to the caller.
		try {
			if (_rxDataListener != null) {
				_rxDataListener.onRxDataReceived(listData);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listData;
	}
	public void onDataReceived(byte[] data) {
		getDataReceived(data);
	}
	boolean isOTA(byte[] r) {
		if (r == null) {
			return false;
		}
		if (r.length < 13) {
			return false;
		}
		if (r[0] == (byte) 'P' &&
				r[1] == (byte) 'I' && 
				r[2] == (byte) 1 &&
				r[10] == (byte) 6 // OTA_PROTOCOL
				&& r[12] == 0// OTA_CMD_ID
				) {	
			return true;
		}
		return false;
	}
	boolean isTracerRes(byte[] r) {
		if (r == null) {
			return false;
		}
		if (r.length <= 12) {
			return false;
		}
		if (r[0] == (byte) 'P' &&
				r[1] == (byte) 'I' && 
				r[2] == (byte) 1 &&
				r[10] == 2 // TRACER_PROTOCOL
				) {	
			return true;
		}
		return false;
	}
	/**问题：如果多快同时调用tracer命令，字符串会乱*/
	public String write_tracer_res(String cmd) throws Exception {
		String res="";
		try {
			_isTracerCmd = true;
			_sbTracerRes = new StringBuilder();
			if (write_tracer( cmd) == false) {
				throw new Exception("tracer no response");
			}
			res = _sbTracerRes == null? "" : _sbTracerRes.toString();
			if(_isLogTxRx)
				System.out.println(TAG + " [write_tracer_result]" + res);
		}finally {
			_isTracerCmd = false;
			_sbTracerRes = null;
		}
		
		return res;
	}
	public boolean write_tracer(String cmd) throws Exception {
		// Registered before writing so that a reply arriving during write still finds it; it
		// matches protocol 2 with byte 11 equal to 0x80.
		ResReadInfo rri_tracer = new ResReadInfo();
		rri_tracer.match_seq = new int[]{0, 1, 2, 10, 11};
		rri_tracer.match_data = new byte[]{(byte) 'P', (byte) 'I', (byte) 1, 2, (byte) 0x80};
		addRRI(rri_tracer);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(new byte[]{(byte) 'P', (byte) 'A',
				0x02, 0x00, // protocol
				(byte) 0 // length
		});
		// Each char is cut to its low 8 bits, so chars above 0xFF lose their high bits.
		byte[] bytesOut = new byte[cmd.length()];
		for (int i = 0; i < cmd.length(); i++) {
			bytesOut[i] = (byte) cmd.charAt(i);
		}
		bos.write(bytesOut);
		byte[] data = bos.toByteArray();
		// The length byte counts only the command bytes after the 5-byte prefix; e.g. "ver" gives
		// an 8-byte frame and length 3, and commands over 255 bytes wrap.
		data[4] = (byte) (data.length - 5); //protocol_data_char_len
		write(data, "[write_tracer][" + cmd + "]");
		// IS_OK is checked first, under the monitor that the reply notifies, because the reply can
		// arrive during write; the wait is then skipped, and a reply that never comes ends it
		// after 3 seconds.
		synchronized (rri_tracer) {
			if (rri_tracer.IS_OK == false) {
				rri_tracer.wait(3 * 1000);
			}
		}
		// Payload text starts at index 12 and is only logged here; the method returns just whether
		// a reply came.
		if (rri_tracer.IS_OK && rri_tracer.result != null && rri_tracer.result.length > 11) {
			byte[] d = new byte[rri_tracer.result.length - 12];
			System.arraycopy(rri_tracer.result, 12, d, 0, d.length);
			String result = new String(d, "UTF-8");
			if(_isLogTxRx)
				System.out.println(TAG + " [write_tracer_result]" + result);
		}
		return rri_tracer.IS_OK;
	}
	void checkResReturn(List<byte[]> listData) {
		// Every tracer frame in the batch (protocol 2 at index 10) adds its payload from index 12,
		// not only the frame that matches the request.
		if (_isTracerCmd) {
			for(byte[] r: listData)
			{
				if (isTracerRes(r)) {
					try {
						byte[] d = new byte[r.length - 12];
						System.arraycopy(r, 12, d, 0, d.length);
						String res = new String(d, "UTF-8");
						_sbTracerRes.append(res);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		boolean isCountMoreFrame = _isCountMoreFrame;
		// The size check outside the lock skips locking when nothing waits; notify needs the
		// matcher's own monitor, which write_tracer holds around its wait, and matchers unmatched
		// for 20 seconds from start are dropped without being notified.
		if (_listRRI.size() > 0) {
			synchronized (this) {
				List<ResReadInfo> listRemove = new ArrayList<ResReadInfo>();
				for (ResReadInfo rri_OTA : _listRRI) {
					if (rri_OTA.isOK(listData)) {
						synchronized (rri_OTA) {
							rri_OTA.notify();
							listRemove.add(rri_OTA);
						}
					} else {
						if(System.currentTimeMillis() - rri_OTA.start >= 20 * 1000)
							listRemove.add(rri_OTA);	
					}
				}
				// Removal waits until after the scan because removing inside the for-each loop
				// would throw ConcurrentModificationException.
				for (ResReadInfo r : listRemove) {
					_listRRI.remove(r);
				}	
			}
		}
		// Counts every OTA frame in the batch, whether or not a matcher took it.
		if (isCountMoreFrame) {
			for(byte[] r: listData) {
				if (isOTA(r)) {
					_moreFrameCount++;	
					if(_isLogTxRx)
						System.out.println("RX2_moreFrameCount=" + _moreFrameCount);
				}				
			}
		}
	}
	/**
	 * Frames sent and still awaiting a reply, found by their byte 3; access in this class locks
	 * the list itself.
	 */
	protected final List<byte[]> _listFrameTrx = new ArrayList<byte[]>();
	/**
	 * Cuts as many complete frames as the buffer holds; a partial frame stays buffered for the
	 * next call.
	 */
	private List<byte[]> readNext() {
		List<byte[]> result = new ArrayList<byte[]>();
		while (_listBuf.size() > 0) {
			byte[] d = fetchNext();
			if (d == null) {
				break;
			} else {
				result.add(d);
			}
		}
		return result;
	}
	private byte[] fetchNext() {
		// Ten bytes are needed before the length at offset 8 can be read.
		if (_listBuf.size() < 10) {
			return null;
		}
		//丢弃包头'PI'之前的无效数据
		if (_listBuf.get(0) != (byte) 'P' || _listBuf.get(1) != (byte) 'I') {
			// If no 'P','I' pair is found, i stays at the buffer size and the whole buffer is
			// dropped.
			int i = _listBuf.size();
			int l = _listBuf.size() - 1;
			for (int n = 0; n < l; n++) {
				if (_listBuf.get(n) == (byte) 'P' && _listBuf.get(n + 1) == (byte) 'I') {
					i = n;
					break;
				}
			}
			byte[] error = new byte[i];
			for (int n = 0; n < error.length; n++) {
				error[n] = _listBuf.remove(0).byteValue();
			}
			System.err.println(TAG + "[ERROR1]" + Utils.toHexString(error, -1));
		}
		// Rechecked because dropping leading bytes may leave fewer than 10.
		if (_listBuf.size() < 10) {
			return null;
		}
		// 10字节包头 + 数据长度
		int l = get2byteInt(_listBuf, 8) + 4 + 2 + 2 + 2;
		// Frame size is the payload length plus the 10-byte header, e.g. 0x05,0x00 at offset 8
		// gives 15; until that many bytes are buffered nothing is removed.
		if (_listBuf.size() >= l) {
		} else {
			return null;
		}

		byte[] d = new byte[l];
		for (int i = 0; i < d.length; i++) {
			d[i] = _listBuf.remove(0).byteValue();
		}
		return d;
	}
	/**
	 * Reads two bytes as an unsigned little-endian value from 0 to 65535, e.g. 0x34,0x12 gives
	 * 0x1234; the zero upper bytes keep it from going negative.
	 */
	int get2byteInt(List<Byte> listBuf, int i) {
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.put(listBuf.get(i));
		buf.put(listBuf.get(i + 1));
		buf.put((byte) 0);
		buf.put((byte) 0);
		return buf.getInt(0);
	}
}
