/*
 * Describes one expected reply: match_seq lists byte positions and match_data the byte each must
 * hold, and isOK(List) scans received frames for the first that fits and keeps it in result.
 * isOK(int) lets a caller wait on this object's monitor until IS_OK is set.
 */
package com.jalbetix.connection.ha;

import java.util.List;

public class ResReadInfo {
    public long start=System.currentTimeMillis();
    public Boolean IS_OK;
    /**
     * Chained assignment: IS_OK is set false first, then RES_OK takes that same false.
     */
    public Boolean RES_OK=IS_OK=false;
    public int[] match_seq=new int[0];
    public byte[] match_data=new byte[0];
    public byte[] result=new byte[0];
    private void wait_ack(int timous) {
        synchronized (this) {
            if(!IS_OK)
                try {
                    this.wait(timous);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }
    public boolean isOK(int timous) {
        wait_ack(timous);
        return this.IS_OK;
    }
    public boolean isOK(List<byte[]> rx)
    {
        if(match_seq==null)
            return false;
        if(match_data==null)
            return false;
        if(match_seq.length==0)
            return false;
        if(match_data.length==0)
            return false;
        if(match_seq.length!=match_data.length)
            return false;
        int maxseq=0;
        for(int n:match_seq)
            if(n>maxseq)
                maxseq=n;
        boolean matched;
        for(byte[] rx_data:rx)
        {
            if(rx_data==null)
                continue;
            // Frames no longer than the largest position are skipped so indexing stays in bounds;
            // with match_seq {0,2}, a 2-byte frame is skipped and a 3-byte frame is compared.
            if(rx_data.length<=maxseq)
                continue;
            matched=true;
            for(int i=0;i<match_seq.length;i++)
            {
                if(rx_data[match_seq[i]]!=match_data[i])
                    matched=false;

            }
            if(matched)
            {
                result=rx_data;
                IS_OK=true;
                return this.IS_OK;
            }
        }
        return this.IS_OK;
    }
}
