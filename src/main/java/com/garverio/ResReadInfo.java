/*
 * Records one awaited response: the byte positions and values a frame must have, the frame that
 * matched, and a flag. The sending thread blocks in isOK(int), while the reader thread calls
 * isOK(List) on incoming frames and notifies this object on a match.
 */
package com.garverio;

import java.util.List;

public class ResReadInfo {
	public Boolean IS_OK=false,RES_OK=false;
	public long start=System.currentTimeMillis();
	public int[] match_seq=new int[0];
	public byte[] match_data=new byte[0];
	public byte[] result=new byte[0];
	public ResReadInfo() {
	}
	private void wait_ack(int timeOut){
		// IS_OK is checked under the lock, so a reply matched earlier skips the wait; otherwise
		// the wait ends on notify or after timeOut ms.
		synchronized(this){
			if(!IS_OK){
				try {wait(timeOut);} catch (Exception e) { e.printStackTrace(); }
			}
		}
	}

	public boolean isOK(int timeOut) {
		wait_ack(timeOut);
		return IS_OK;
	}
	public boolean isOK(List<byte[]> rdlist){
		if(match_seq==null)return false;
		if(match_data==null)return false;
		if(match_seq.length==0)return false;
		if(match_data.length==0)return false;
		if(match_seq.length!=match_data.length)return false;
		int max_idex=0;
		for(int idx_seq:match_seq)if(idx_seq>max_idex)max_idex=idx_seq;
		for(byte[] rd:rdlist){
			// Frames too short to hold the highest match position are skipped. The first frame
			// that matches at every position is kept as result; for example, positions {0,1} with
			// bytes {0x82,0x10} match 82 10 01 00.
			if(rd==null||rd.length<=max_idex)continue;
			boolean isOk=true;
			for(int i=0;i<match_seq.length;i++){
				int idx=match_seq[i];
				byte match_b=match_data[i];
				if(rd[idx]!=match_b){isOk=false;}
			}
			if(isOk){
				result=rd;
				IS_OK=true;
				break;
			}
		}
		return IS_OK;
	}
}
