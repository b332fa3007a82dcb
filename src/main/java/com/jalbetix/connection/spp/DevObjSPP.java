/*
 * Opens an RFCOMM socket to one device and reads it on a thread started per connect, passing each
 * chunk to onDataReceived. The constructor flag picks both the service UUID and the protocol: in
 * one mode sends and receives go to the inherited DevObjOTA handling, in the other commands are
 * framed here and their replies matched through DevObjHAParser. A read failure or end of stream
 * stops the reader and tells both listeners the device address was lost.
 */
package com.jalbetix.connection.spp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.jalbetix.connection.INotifyListener;
import com.jalbetix.connection.ha.DevObjHAParser;
import com.jalbetix.connection.ha.ResReadInfo;
import com.jalbetix.ota.DevObjOTA;
import com.jalbetix.ota.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DevObjSPP extends DevObjOTA implements Runnable {
    static String TAG = "AW_SPP";
    /**
     * The standard Serial Port Profile UUID, used when _is_aw_spp is true; the other UUID is used
     * otherwise.
     */
    static final String SPP_UUID_AW = "00001101-0000-1000-8000-00805f9b34fb";
    static final String SPP_UUID_HA = "000007E3-0000-1000-8000-00805f9b34fb";
    private BluetoothSocket _socket;
    private InputStream _is;
    private OutputStream _os;
    private BluetoothDevice _device;
    boolean _is_aw_spp=false;
    IConnectionListener _sppc;
    DevObjHAParser _parser=new DevObjHAParser();

    /**
     * Connects at once; on failure it closes the socket and rethrows, so no half-opened object is
     * returned.
     */
    public DevObjSPP(BluetoothDevice dev, IConnectionListener s,boolean is_check_spp) throws Exception {
        try {
            _is_aw_spp = is_check_spp;
            _device = dev;
            _sppc = s;
            connect();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            close();
            throw new Exception("Connect Fail :" + e.getMessage());
        }
    }
    public DevObjSPP(BluetoothDevice dev, IConnectionListener s) throws Exception {
        this(dev,s,false);
    }

    /**
     * close sets _isReading false, so it is set true again before the reader thread starts, or the
     * loop would exit at once.
     */
    private void connect() throws Exception{
        close();
        Log.d(TAG,"_is_aw_spp="+_is_aw_spp);
        UUID sppUuid = UUID.fromString(_is_aw_spp? SPP_UUID_AW:SPP_UUID_HA);
        Log.i(TAG,"UUID_get="+ sppUuid.toString());
        _socket = _device.createRfcommSocketToServiceRecord(sppUuid);
        Log.i(TAG,"socket created");
        _socket.connect();
        Log.i(TAG,"socket connect");
        _isReading=true;
		_is = _socket.getInputStream();
        _os=_socket.getOutputStream();
		Log.i(TAG,"socket open stream ok");
        new Thread(this).start();
    }
    public void setINotifyListener(INotifyListener i)
    {
        this._INotifyListener=i;
    }
    protected INotifyListener _INotifyListener;

    @Override
    public byte[] send_HA_command(String command_name,boolean bSetCmd,byte hi_cmd, byte low_cmd, byte... params) throws Exception
    {
        if(_is_aw_spp)
            return super.send_HA_command( command_name, bSetCmd, hi_cmd, low_cmd,params);
        else
            return  send_HA_command_imp( command_name, bSetCmd, hi_cmd, low_cmd,params);
    }
    /**
     * Frame is [hi_byte, low_cmd, length, params...]; a set command with hi_cmd 0x01, low_cmd 0x15
     * and param 0x01 becomes {0x81, 0x15, 0x01, 0x01}. The length is one byte, so params beyond
     * 255 bytes wrap.
     */
    private byte[] send_HA_command_imp(String command_name,boolean bSetCmd,byte hi_cmd, byte low_cmd, byte... params) throws Exception
    {
        // the top bit of the first byte marks a set command
        byte hi_byte = (byte)((bSetCmd?1:0)<<7 | hi_cmd);
        byte params_len = params!=null?(byte) params.length:(byte) 0;

        List<Byte> lstCmd = new ArrayList<Byte>();
        lstCmd.add(hi_byte);
        lstCmd.add(low_cmd);
        lstCmd.add(params_len);
        if (params!=null && params.length >0) Utils.append(lstCmd, params);
        byte[] cmd = Utils.toArray(lstCmd);
        // The reply entry is registered and the buffer cleared before writing, so a reply the
        // reader thread gets right after the write has something to match.
        ResReadInfo _res= _parser.addRRI_HA(hi_byte, low_cmd);
        _parser.clearBuf();
        write(cmd,command_name);
        // Blocks up to 2000 ms for the reply.
        if(!_res.isOK(2000))
            throw new Exception("No response : "+command_name);
        // For hi_cmd 0 or 1 the raw reply is returned; any other goes through checkHAReturnCode.
        if(hi_cmd==0)
            return _res.result;
        if(hi_cmd==1)
            return _res.result;
        else
            return checkHAReturnCode(command_name,_res.result);
    }

    public BluetoothDevice getDevice()
    {
        return	_device;
    }
    public   boolean  isScoket(){
        if(this._socket==null)return false;
        try
        {
            return _isReading && this._socket.isConnected();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void write(byte[] cmd,String info) throws Exception
    {
        setTransmission(cmd);
        _os.write(cmd);
        if(_parser._isLogTxRx)
        System.out.println(TAG+"[TX]"+ Utils.toHexString(cmd,-1)+"["+info+"]");
    }
    /**
     * Closing the socket makes a blocked read in run throw, so the reader exits and reports
     * disConnected even for a deliberate close.
     */
    public void close() throws Exception{
        this._isReading=false;
        if(this._socket!=null)
        {
            this._socket.close();
            this._socket=null;
            Log.i(TAG,"SPP socket closed");
        }
    }
    private boolean _isReading=true;
    /**
     * In HA mode the parser splits the bytes into frames and the list goes to _rxDataListener, if
     * one is set.
     */
    @Override
    public void onDataReceived(byte[] buff)
    {
        if(_is_aw_spp) {
            getDataReceived(buff);
        }else
        {
            List<byte[]> lst=_parser.getDataReceived(buff);
            if (_rxDataListener !=null)
            {
                _rxDataListener.onRxDataReceived(lst);
            }
        }
    }
    @Override
    public void run() {
        byte[] buffer = new byte[256];  // buffer store for the stream
        // Keep listening to the InputStream until an exception occurs
        while (_isReading) {
            try {
                // Read from the InputStream; its end is a lost connection too
                int count = _is.read(buffer);
                if (count < 0) throw new IOException("end of stream");
                // Copies only the count bytes read, as the 256-byte buffer is reused for every
                // read.
                onDataReceived(Arrays.copyOf(buffer, count));
            } catch (IOException e) {
                Log.e(TAG, "DevObjSPP run() read "+ e.getMessage());
                _isReading = false;
                // a read error means the connection is lost
                try {
                    if (this._sppc != null)
                        _sppc.disConnected(_device.getAddress());
                } catch (Exception mainex) {
                    Log.e(TAG, mainex.getMessage(),mainex);
                }

                try {
                    if (this._INotifyListener != null)
                        this._INotifyListener.disConnected(_device.getAddress());
                } catch (Exception mainex) {
                    Log.e(TAG, mainex.getMessage(),mainex);
                }

                break;
            }
        }

    }
}
