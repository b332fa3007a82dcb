/*
 * Represents one BLE device for OTA. Outgoing frames pass through write, which records them when
 * frame counting is on and splits them into MTU-sized pieces for the ICommander. Incoming bytes
 * arrive through onBleDataReceived and go to the inherited onDataReceived.
 */
package com.jalbetix.ota.ble;

import com.jalbetix.ota.DevObjOTA;
import com.jalbetix.ota.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class DeviceObjBLE extends DevObjOTA implements ICmdResponseListener {
    private static final String TAG = "AW_OTA";

    public void onBleDataReceived(byte[] value)
    {
        onDataReceived(value);
    }

    public void write(byte[] value, String cmdname)throws Exception
    {
        if (_ic == null)
            throw new Exception("No commander");

        // setTransmission sees the whole frame before it is split.
        setTransmission(value);

        if (_isCountMoreFrame) {
            // The frame list is locked because the receive side may read it on another thread.
            synchronized (_listFrameTrx) {
                _listFrameTrx.add(value);
            }
        }

        // Splitting example: with an MTU of 20, a 50-byte frame goes out as writes of 20, 20 and
        // 10 bytes, all with the same cmdname and id.
        if (value.length <= _MTU_Size)
        {
            _ic.write(value,cmdname, _id);
        }
        else
        {
            // split into MTU-sized chunks
            List<Byte> txList = new ArrayList<Byte>();

            for (byte val:value)
            {
                txList.add(val);

                if (txList.size() == _MTU_Size)
                {
                    _ic.write(Utils.toArray(txList),cmdname, _id);
                    txList.clear();
                }
            }
            if (txList.size() > 0)
            {
                _ic.write(Utils.toArray(txList),cmdname, _id);
            }


        }
    }

    /**
     * Sets the inherited defaults for BLE: buffered sending, a pre-send count of 2, logging, and a
     * block size of 236.
     */
    public DeviceObjBLE(ICommander ic, int id)
    {
        _ic = ic;
        _id = id;
        _is_using_buffer = true;
        _pre_sent_count = 2;
        _isLogTxRx = true;
        _block_size = 236;
    }

    public int getId()
    {
        return _id;
    }
    public ICommander getICommander()
    {
        return _ic;
    }
    ICommander _ic;

    /**
     * Frames of up to this many bytes go out in one ICommander write. Larger frames are split.
     */
    public int _MTU_Size = 20;
    public String Address = "";
    public String Name = "";
    public int RSSI = -100;
}
