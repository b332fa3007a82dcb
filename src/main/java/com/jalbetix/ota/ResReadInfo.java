/*
 * Holds the state of one request awaiting a response frame: the expected match pattern, the
 * matched frame in result, and the IS_OK and RES_OK flags. isOK(List) scans incoming frames and
 * stores the first one that matches. Each other is*OK method first blocks in wait_ack up to a
 * timeout, then reads a status at a fixed offset of result for its command family.
 */
package com.jalbetix.ota;

import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

import java.util.List;

public class ResReadInfo
{
    /**
     * Creation time in milliseconds since the epoch.
     */
    public long start = System.currentTimeMillis();
    public Boolean IS_OK = false;
    public Boolean RES_OK = false;

    /**
     * Parallel arrays: match_seq[i] is an index into a frame, and match_data[i] is the byte
     * expected there.
     */
    public int[] match_seq = new int[0];
    public byte[] match_data = new byte[0];
    public byte[] result = new byte[0];

    public boolean isHA_OK(int timeout)
    {
        // Returns whether any frame arrived. RES_OK records whether byte 12 is zero, and is left
        // unchanged for a frame shorter than 13 bytes.
        wait_ack(timeout);
        if(!IS_OK)return false;
        if(result.length >= 13)
        {
            RES_OK = result[12] == 0;
        }
        return true;
    }

    public boolean isHA_event_OK(int timeout)
    {
        wait_ack(timeout);
        if(!IS_OK)return false;
        if(result.length >= 14)
        {
            RES_OK = result[13] == 0;
        }
        return true;
    }

    public boolean isDSPCmdOK(int timeout) throws Exception
    {
        wait_ack(timeout);
        if(!IS_OK)throw new Exception("No Response");
        if(result.length < 16)return false;
        // The status is the 32-bit value at bytes 12-15. A frame under 16 bytes counts as failure,
        // and no frame at all throws.
        int state = BitConverter.ToInt32(result, 12);
        return state == 0;
    }

    public boolean isCT03DebugOK(byte cmd_id, int timeout)
    {
        wait_ack(timeout);
        if(!IS_OK)return false;

        if(result.length < 14)return false;

        // Byte 10 must be 3 and byte 12 must echo cmd_id before byte 13 is read as the status.
        if(result[10] != 3)return false;

        if(result[12] != cmd_id)return false;

        return result[13] == 0;

    }

    public boolean isMMICmdOK(int timeout) throws Exception
    {
        wait_ack(timeout);
        if(!IS_OK)throw new Exception("no_response");
        if(result.length < 15)throw new Exception("no_response_length_not_enough");
        return result[14] == 0;
    }

    public boolean isOTACmdOK(int timeout, boolean show_error) throws Exception
    {
        wait_ack(timeout);
        if(!IS_OK)
        {
            return false;
        }

        if(result.length < 13)
        {
            return false;
        }

        // Status 0 and 1 both pass. Any other value fails, and throws with the code in hex when
        // show_error is set.
        if(result[12] != 0 && result[12] != 1)
        {
            if(show_error)
            {
                throw new Exception("Response Fail ("+ Utils.toHex(result[12])+")");
            }

            return false;
        }

        RES_OK = true;
        return true;
    }

    public boolean isOTACmdOK(int timeout)
    {
        wait_ack(timeout);
        if(!IS_OK)
        {
            return false;
        }

        if(result.length < 13)
        {
            return false;
        }

        if(result[12] != 0 && result[12] != 1)
        {
            return false;
        }

        RES_OK = true;
        return true;
    }

    private void wait_ack(int timeout)
    {
        // Waits on this object's monitor only while IS_OK is false, so a stored response returns
        // at once. Object.wait(0) waits with no limit, and an interrupt is printed and swallowed,
        // leaving IS_OK unchanged.
        synchronized(this)
        {
            if (!IS_OK)
            {
                try {
                    this.wait(timeout);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }



    public boolean isOK(int timeout)
    {
        wait_ack(timeout);
        return this.IS_OK;
    }

    public boolean isOK(List<byte[]> list_data)
    {

        // A null, empty or unequal-length pattern never matches.
        if(this.match_seq == null)return false;
        if(this.match_data == null)return false;
        if(this.match_seq.length == 0)return false;
        if(this.match_data.length == 0)return false;

        if(match_seq.length != match_data.length)return false;

        // Frames no longer than the highest index are skipped, keeping the comparisons below in
        // bounds; match_seq {10, 12} needs at least 13 bytes.
        int max_index = 0;

        for (int i : match_seq)
        {
            if(i > max_index)
            {
                max_index = i;
            }
        }


        for (byte[] buf : list_data)
        {

            if(buf == null)continue;
            if(buf.length <= max_index)continue;

            // Every position is compared, and the first frame in list order where all agree
            // becomes result. If none match, the earlier IS_OK is returned unchanged.
            boolean all_match = true;
            for (int i = 0; i < match_seq.length; i++)
            {
                int index = match_seq[i];
                byte v = match_data[i];
                if (buf[index] != v)
                {
                    all_match = false;
                }
            }


            if (all_match)
            {
                this.result = buf;
                this.IS_OK = true;
                break;
            }
        }

        return IS_OK;
    }
}
