/*
 * Splits a byte stream into frames made of a 3-byte header (group byte, code, body length) plus
 * the body, and wakes waiters for matching replies. getDataReceived appends bytes to a buffer and
 * cuts off each complete frame; a partial frame stays buffered for the next call. Each non-empty
 * batch is offered to the ResReadInfo waiters registered by addRRI_HA.
 */
package com.jalbetix.connection.ha;

import com.jalbetix.ota.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class DevObjHAParser {
	public static final byte COMMAND_GROUP_Device = 0x00;
	public static final byte COMMAND_GROUP_Device_NOTIFY = 0x40;
	public static final byte COMMAND_GROUP_DSP_SET = (byte)0x81;
	public static final byte COMMAND_GROUP_DSP = 0x01;
	public static final byte COMMAND_GROUP_HA_SET = (byte)0x82;
	public static final byte COMMAND_GROUP_HA = 0x02;
	public static final byte COMMAND_GROUP_NOTIFY = 0x42;
	static String TAG = "AW_HA";
	public boolean _isLogTxRx = true;
	
	/**
	 * Bytes not yet consumed as frames; clearBuf drops them.
	 */
	protected List<Byte> _listBuf = new ArrayList<Byte>();
	
	public void clearBuf() {
		_listBuf.clear();
	}
	
	/**
	 * Pending reply waiters, guarded by this object's monitor in addRRI_HA and checkResReturn.
	 */
	protected List<ResReadInfo> _listRRI = new ArrayList<ResReadInfo>();
	
	public List<byte[]> getDataReceived(byte[] data) {
		if (_isLogTxRx) System.out.println(TAG+"[RW]"+Utils.toHexString(data, -1));
		for (byte b : data) _listBuf.add(b);
		
		List<byte[]> list = readNext();
		if (list.size() == 0) return new ArrayList<byte[]>();
		checkResReturn(list);
		if (_isLogTxRx) {for (byte[] b : list) System.out.println(TAG+"[RX]"+Utils.toHexString(b, -1));}
		return list;
	}
	
	void checkResReturn(List<byte[]> data) {
		// Matched waiters are notified while their own monitor is held, as Object.notify requires,
		// and then removed; unmatched ones older than 20000 ms are dropped without notification.
		if (_listRRI.size() > 0) synchronized(this) {
			List<ResReadInfo> removeItems = new ArrayList<ResReadInfo>();
			for (ResReadInfo item : _listRRI) {
				if (item.isOK(data)) {
					synchronized (item) {
					item.notify();
					removeItems.add(item);
					}//end synchronized
				}else if (System.currentTimeMillis() - item.start >= 20000) {
					removeItems.add(item);
				}
			}//end for
			
			for (ResReadInfo item : removeItems) _listRRI.remove(item);
		}//end synchronized
	}//end checkResReturn(List<byte[]> )
	
	/**
	 * Registers a waiter keyed on group and subgroup at frame positions 0 and 1; checkResReturn
	 * notifies it once isOK accepts a batch.
	 */
	public ResReadInfo addRRI_HA(byte group, byte subgroup) {
		ResReadInfo result = new ResReadInfo();
		result.match_seq = new int[] { 0, 1 };
		result.match_data = new byte[] { group, subgroup };
		synchronized (this) {
			_listRRI.add(result);
		}
		return result;
	}
	
	private List<byte[]> readNext() {
		List<byte[]> list = new ArrayList<byte[]>();
		while (_listBuf.size() > 0) {
			byte[] a = fetchNext();
			if (a == null) break;
			list.add(a);
		}
		return list;
	}
	
	private byte[] fetchNext() {
		if (_listBuf.size() < 3) return null;
		//check first item
		byte first_byte = _listBuf.get(0);
		// Bytes before the next valid group byte are discarded and logged, and if none is valid
		// the whole buffer goes. E.g. 55 02 11 01 03 drops 0x55, then byte 2 is 0x01, giving the
		// 4-byte frame 02 11 01 03.
		if (isFirstByte(first_byte) == false) {
			int idx_first_byte = _listBuf.size();
		for (int i=0; i < _listBuf.size(); i++) {
			first_byte = _listBuf.get(i);
			if (isFirstByte(first_byte)) {
				idx_first_byte = i;
				break;
			}
		}//end for
			byte[] a = new byte[idx_first_byte];
			for (int i=0; i < a.length; i++) a[i] = _listBuf.remove(0);
			System.err.println(TAG+"[ERROR1]"+Utils.toHexString(a, -1));
		}
		if (_listBuf.size() < 3) return null;
		
		// byte 2 holds the body length after the 3-byte header
		int length_total = (_listBuf.get(2) & 0xFF) + 3;
		// An incomplete frame stays buffered, and null ends readNext's loop.
		if (_listBuf.size() < length_total) return null;
		
		byte[] result = new byte[length_total];
		for (int i=0; i < result.length; i++) {
			result[i] = _listBuf.remove(0);
		}
		return result;
	}
	
	public static boolean isFirstByte(byte b) {
		return b == (byte)0x00 || b == (byte)0x40 || b == (byte)0x01 || b == (byte)0x81 || b == (byte)0x02 || b == (byte)0x82 || b == (byte)0x42;
	}
}
