/*
 * Bridges a web front end, through Cordova, to a pair of hearing aids reached over a Bluetooth SPP
 * link. execute() routes JavaScript actions, and processSendCmd() turns each "cmd" object into a
 * device write built from the settings cached in this object's fields. Once a connection is
 * reported, getAllParamsAfterConnected() wraps the SPP link in _dev, reads every setting group
 * into those fields, and answers the stored connect callback with one JSON snapshot. Device
 * notifications (onNotify), disconnects and scan results flow back through callbacks kept open
 * with setKeepCallback. Writes for one ear resend the other ear's cached value, so the cache must
 * be filled by a connect before writes are meaningful.
 */
package com.veldetra.awha;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.jalbetix.connection.CommonDev;
import com.jalbetix.connection.INotifyListener;
import com.jalbetix.connection.ManualConnect;
import com.jalbetix.connection.ha.DevObjHA;
import com.jalbetix.connection.ha.HA_Commands;
import com.jalbetix.connection.spp.AutoConnectSPP;
import com.jalbetix.connection.spp.BitConverter;
import com.jalbetix.connection.spp.DevObjSPP;
import com.jalbetix.connection.spp.IConnectionListener;
import com.jalbetix.ota.util.Utils;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWHAControl extends CordovaPlugin implements IConnectionListener, INotifyListener {
  private static final String TAG = AWHAControl.class.getName();

  String _device_name = null;
  String _bt_address = null;
  boolean _is_spp = false;
  DevObjHA _dev;
  /**
   * User EQ gain table per ear, 18 entries each; writes send left then right as one 36-byte
   * payload, and reads fill it from a response of at least 40 bytes.
   */
  int[] _eq_l = new int[18];
  int[] _eq_r = new int[18];
  /**
   * Set true only after a full parameter report is sent and cleared on disconnect; later connect
   * requests re-read and re-report only while it is true.
   */
  boolean GRSConnected = false;
  boolean _is_ha_switch_on;
  boolean _User_EQ_Switch_L = false;
  boolean _User_EQ_Switch_R = false;
  boolean _is_grs = false;
  String _channel_setting = "";
  String _conn_status = "";
  String _fw_version_left = "";
  String _fw_version_right = "";
  String _battery_level_left = "0";
  String _battery_level_right = "0";
  String _customer_info_left = "";
  String _customer_info_right = "";
  boolean _is_a2dp_mix_on = false;
  boolean _is_ear_detection_switch = false;
  boolean _is_switch_on = false;
  boolean _is_dsp_eq_switch = false;
  /**
   * Music EQ global gain per ear; reported as the first of 11 entries in mEqsL/mEqsR, followed by
   * the 10 band gains.
   */
  byte _global_gain_l = 0;
  byte _global_gain_r = 0;
  /**
   * Ten music EQ band gains per ear; the musicEq command addresses them with 1-based indexes, so
   * index 1 is slot 0.
   */
  byte[] _eq_gain_l = new byte[10];
  byte[] _eq_gain_r = new byte[10];
  boolean _is_support_250_750 = false;
  /**
   * Extra 250 Hz / 750 Hz gains, always sent together in the order L250, L750, R250, R750.
   */
  int _eq_l_250 = 0;
  int _eq_r_250 = 0;
  int _eq_l_750 = 0;
  int _eq_r_750 = 0;
  int _level_count;
  int _mode_count;
  /**
   * Zero-based program index from the device; the front end sees it plus one.
   */
  int _mode_index;
  boolean volumeEnabled = false;
  /**
   * Zero-based volume steps per ear; the volumeNew command subtracts one from the 1-based UI value
   * before storing.
   */
  int volume_l = 0;
  int volume_r = 0;
  int volume_num = 0;
  /**
   * Noise-reduction level from bits 5 to 7 of the mode-table byte, so 0 to 7; reported plus one.
   */
  byte _NR_Level;
  boolean _NR_switch;
  byte _B0 = 0;
  boolean _LowCut_switch_L;
  boolean _LowCut_switch_R;
  boolean _MFA_switch_L;
  boolean _MFA_switch_R;
  boolean _AFC_switch_L;
  boolean _AFC_switch_R;
  boolean _AFC_GR_switch_L;
  boolean _AFC_GR_switch_R;

  /**
   * Callbacks kept open across many results; a null context means the matching results are
   * dropped.
   */
  CallbackContext notifyCallbackContext = null;
  CallbackContext getConnectedAWHACallbackContext = null;
  CallbackContext disconnectedCallbackContext = null;
  CallbackContext collectPossibleAWHACallbackContext = null;
  //for connecting a certain device
  public BluetoothDevice awhaDev = null;
  public String awhaUuid; 
  /**
   * Set when connectDevByUUID had to start a scan; onCollectPossibleAWHAs then finishes the
   * connection and clears it once connected.
   */
  public boolean connectAtCollecting = false;
  
  @Override
  protected  void pluginInitialize(){
    // 监听蓝牙连接状态
    AutoConnectSPP.getDefault().setISPPConnect(this);
  }

  /**
   * Answers with the app's target SDK, the running SDK level and whether night mode is active; an
   * undefined night mode counts as light. If uiMode carries none of the three night values,
   * nothing is sent. The callback is kept open.
   */
  void handleInit(CallbackContext callbackContext) {
    try {
      JSONObject res = new JSONObject();
      int compileConfig = cordova.getContext().getApplicationContext().getApplicationInfo().targetSdkVersion;
      int nightModeFlags = cordova.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
      switch (nightModeFlags) {
          case Configuration.UI_MODE_NIGHT_YES:
            LOG.d("ui_mode","night");
            res.put("COMPILE_SDK_VERSION", compileConfig);
            res.put("SDK_VERSION",Build.VERSION.SDK_INT);
            res.put("dark_mode",true);
             PluginResult  result = new PluginResult(PluginResult.Status.OK, res);
             result.setKeepCallback(true);
             callbackContext.sendPluginResult(result);
              break;
          case Configuration.UI_MODE_NIGHT_NO:
            LOG.d("ui_mode","not night");
            res.put("COMPILE_SDK_VERSION", compileConfig);
            res.put("SDK_VERSION",Build.VERSION.SDK_INT);
            res.put("dark_mode",false);
             PluginResult  result2 = new PluginResult(PluginResult.Status.OK, res);
             result2.setKeepCallback(true);
             callbackContext.sendPluginResult(result2);
              break;
          case Configuration.UI_MODE_NIGHT_UNDEFINED:
            LOG.d("ui_mode","undefined night");
            res.put("COMPILE_SDK_VERSION", compileConfig);
            res.put("SDK_VERSION",Build.VERSION.SDK_INT);
            res.put("dark_mode",false);
             PluginResult  result3 = new PluginResult(PluginResult.Status.OK, res);
             result3.setKeepCallback(true);
             callbackContext.sendPluginResult(result3);
              break;
      }
    }catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
    }
  }
  /**
   * Always returns true, so unknown actions are accepted silently without any callback result.
   * getNotifiedCommand only stores its context, which onNotify later uses for mode and volume
   * changes.
   */
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    //初始化
    if (action.equals("initCommand")) {
      if(callbackContext!=null){
       handleInit(callbackContext);
      }
      return true;
    }
    //销毁
    if (action.equals("destroyCommand")) {
      this.destroy();
      return true;
    }
    // 获取已经连接的助听器数据
    if (action.equals("getConnectedAWHA")) {
      LOG.i(TAG, "getConnectedAWHA!!!");
      // One callback receives both the connected snapshot and a later disconnected status.
      this.getConnectedAWHACallbackContext = callbackContext;
      this.disconnectedCallbackContext = callbackContext;
      this.getConnectedAWHA();
      return true;
    }
    //发送命令
    if (action.equals("sendCmd")) {
      // The command object is the first argument; a missing or non-object argument throws
      // JSONException out of execute.
      JSONObject jsonObj = args.getJSONObject(0);
      this.processSendCmd(jsonObj,callbackContext);
      return true;
    }
    // 监听助听器状态
    if (action.equals("getNotifiedCommand")) {
        //从这个对象开始收助听器传过来的消息
        this.notifyCallbackContext = callbackContext;
    }
    return true;
  }

  @Override
  public void onDestroy(){
     // Stops the background device checking and then closes the SPP link when the host tears down
     // the plugin.
     AutoConnectSPP.getDefault().stopChecking();
     AutoConnectSPP.closeSPP();
  }

  /**
   * Every branch that writes to the device uses _dev, which is only set by
   * getAllParamsAfterConnected; before that, the resulting exception is caught and printed by the
   * outer handlers, like any JSON error.
   */
  public void processSendCmd(JSONObject jsonObject, CallbackContext callbackContext){
    try {
        String cmd = jsonObject.getString("cmd");//命令值
        //接受参数 左 或 右
        String channel = "";
        // The channel field is optional; when it is missing the channel stays empty, which the
        // left/else branches treat as right, and left-only commands then send nothing.
        try{
            channel = jsonObject.getString("channel");
        }catch(Exception e){

        }
        //停止连接
        if(cmd.equals("stopConnectingAWHADev")){
            // Clearing the callbacks first stops any result that arrives after this from reaching
            // the front end.
            getConnectedAWHACallbackContext = null;
            disconnectedCallbackContext = null;
            collectPossibleAWHACallbackContext = null;
            AutoConnectSPP.getDefault().findingAwDevicesFlag = true;

            // The stop call runs on a background executor so the plugin thread is not held by
            // Bluetooth work.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    AutoConnectSPP.getDefault().stopChecking();
                }
            });


        }
        //停止收集
        else if(cmd.equals("stopCollectPossibleAWHADevs")){
            
            collectPossibleAWHACallbackContext = null;
            AutoConnectSPP.getDefault().findingAwDevicesFlag = true;

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    AutoConnectSPP.getDefault().stopChecking();
                }
            });

        }
        // 去获取可能连上手机的AWHA设备
        else if(cmd.equals("collectPossibleAWHADevs")){
          // The list of found devices is streamed to this callback through
          // sendbackPossibleConnectedAWHAs each time onCollectPossibleAWHAs fires.
          this.collectPossibleAWHACallbackContext = callbackContext;
          AutoConnectSPP.getDefault().findingAwDevicesFlag = true;
          AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                AutoConnectSPP.getDefault().startScanning();
            }
          });
        }
        //连接某个AWHA设备
        else if(cmd.equals("connectDevByUUID")){
          try {
            this.getConnectedAWHACallbackContext = callbackContext;
            this.disconnectedCallbackContext = callbackContext;
            awhaUuid = jsonObject.getString("uuid");
            // The device is looked up by awhaUuid in the found-device map; the lookup can throw
            // JSONException, which is swallowed so awhaDev stays null and a new scan starts
            // instead.
            AutoConnectSPP.getDefault().collectConnectedDevice();
            awhaDev = null;
            try{
               awhaDev = (BluetoothDevice) AutoConnectSPP.getDefault().foundAwDevices.get(awhaUuid);
            }catch(JSONException e){}
            //连接一个指定的AWHA
            if(awhaDev!=null){
              AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    AutoConnectSPP.getDefault().connectAWHADev(awhaDev);
                    //获取所有参数值
                    if (GRSConnected) {
                      Log.i(TAG, "-------------------------AWHA.getAllParamsAfterConnected() only one-------------------------");
                      AWHAControl.this.getAllParamsAfterConnected();
                    }
                }
              });
            }
            //当前没有这个AWHA,开始新的扫描
            else{
              // onCollectPossibleAWHAs picks up this flag and connects as soon as the scan finds
              // the device.
              connectAtCollecting = true;
              AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    AutoConnectSPP.getDefault().startScanning();
                }
              });
            }
          } catch (JSONException e) {
            e.printStackTrace();
            } catch (Exception e) {
            e.printStackTrace();
          }
        }
        else if(cmd.equals("haOn")){
            if (channel.equals("left")){
              // A val of 1 sends byte 1 and any other value sends 0.
              boolean on = 1 == jsonObject.getInt("val");
              _dev.send_HA_HA_command("SET_HA_SWITCH", true, HA_Commands.HA_SWITCH, on ? (byte) 1 : (byte) 0);
            }
        }
        //开关 MusicEq
        else if(cmd.equals("musicEqOn")){
            if (channel.equals("left")){
              Integer val = jsonObject.getInt("val");
              boolean on = 1 == val;// 1:开启  0:关闭
              _dev.send_HA_DSP_command("SET_DSP_EQ_STANDALONE_ONOFF", true, HA_Commands.DSP_EQ_STANDALONE_ONOFF, on ? (byte) 1 : (byte) 0);
              // On IS_PHASE31 devices a second DSP switch is written as well, matching the read
              // side where mEqOn is reported only when both switches are on.
              if (_dev.IS_PHASE31) {
                _dev.send_HA_DSP_command("SET_DSP_EQ_SWITCH", true, HA_Commands.DSP_EQ_SWITCH, on ? (byte) 1 : (byte) 0);
              }
            }
        }
        else if(cmd.equals("a2dpMixOn")){
            if (channel.equals("left")){
              Integer val = jsonObject.getInt("val");
              byte on = 1 == val ? (byte) 1 : (byte) 0;// 1:开启  0:关闭
              // Nine-byte payload: the switch in byte 0 and zeros in the rest.
              ArrayList<Byte> appendList = new ArrayList<Byte>();
              Utils.append(appendList, new byte[]{on, 0, 0});
              Utils.append(appendList, new byte[]{0, 0, 0});
              Utils.append(appendList, new byte[]{0, 0, 0});
              byte[] mode = Utils.toArray(appendList);

              _dev.send_HA_HA_command("SET_HA_MIXMODE_TOTALSETTING", true, HA_Commands.HA_MIXMODE_TOTALSETTING, mode);
            }
        }
        else if(cmd.equals("earDetectOn")){
            if (channel.equals("left")){
              Integer val = jsonObject.getInt("val");
              // The low byte of val is sent as is, but the cache is true only for exactly 1; a val
              // of 2 sends 2 and caches false.
              byte on = val.byteValue();// 1:开启  0:关闭
              _dev.send_HA_HA_command("SET_EAR_DETECTION_SWITCH", true, HA_Commands.EAR_DETECTION_SWITCH, on);
              _is_ear_detection_switch = 1 == val;// 1:开启  0:关闭
            }
        }
        else if(cmd.equals("program")){
            if (channel.equals("left")){
              // The UI numbers programs from 1; val 3 sends index 2, and the read path adds one
              // back.
              byte index = (byte) (jsonObject.getInt("val") - 1);
              _dev.send_HA_HA_command("SET_HA_MODE_INDEX", true, HA_Commands.HA_MODE_INDEX,index);
            }
        }
        else if(cmd.equals("volume")){
            Integer val = jsonObject.getInt("val");
            // Mask 3 sets bit 0 (left) and bit 1 (right), the same bits getEqVals decodes from the
            // switch response.
            byte[] f5 = new byte[]{3};//左右耳均开启
            _dev.send_HA_HA_command("SET_HA_USEREQ_SWITCH", true, HA_Commands.HA_USEREQ_SWITCH, f5);
            if(channel.equals("left")){
              // Only entry 0 of the chosen ear's table changes; the whole cached table of both
              // ears is then resent, each int cut to its low byte.
              _eq_l[0] = val;
            }else{
              _eq_r[0] = val;
            }
            byte[] bytes = new byte[_eq_l.length + _eq_r.length];
            for(int i=0; i<_eq_l.length; i++){
               bytes[i] = (byte)_eq_l[i];
            }
            for(int i=0; i<_eq_r.length; i++){
              bytes[_eq_l.length+i] = (byte)_eq_r[i];
            }
            _dev.send_HA_HA_command("SET_HA_USEREQ_GAIN", true, HA_Commands.HA_USEREQ_GAIN, bytes);
        }
        else if(cmd.equals("volumeNew")){
            try {
              int val = jsonObject.getInt("val") - 1;
              Log.d(TAG, "send_command_volume_index:" + val);
              if(channel.equals("left")){
                volume_l = val;
              }else{
                volume_r = val;
              }
              // Both ears are sent together, so the ear not named keeps its cached step; for
              // example left val 4 with cached right 1 sends {3, 1}.
              byte[] bytes = new byte[]{(byte)volume_l, (byte)volume_r};
              _dev.send_HA_HA_command("SET_HA_VOLUME_INDEX", true, HA_Commands.HA_VOLUME_INDEX, bytes);
            } catch (Exception e) {
              Log.e(TAG,e.getMessage(), e);
            }
        }
        else if(cmd.equals("feedback")){
            Integer val = jsonObject.getInt("val");
            if(channel.equals("left")){
              _AFC_switch_L = 1 == val;
            }else {
              _AFC_switch_R = 1 == val;
            }
            // Bit 0 AFC left, bit 1 AFC right, bit 2 AFC GR left, bit 3 AFC GR right; left on,
            // right off and GR left on gives 1 | 4 = 5. getAFC decodes the same layout.
            int mode = (_AFC_switch_L ? 1 : 0) | (_AFC_switch_R ? 1 << 1 : 0) | (_AFC_GR_switch_L ? 1 << 2 : 0) | (_AFC_GR_switch_R ? 1 << 3 : 0);
            _dev.send_HA_HA_command("SET_HA_AFC_CONFIG", true, HA_Commands.HA_AFC_CONFIG,(byte)mode);
        }
        else if(cmd.equals("musicOverallEq")){
            Integer val = jsonObject.getInt("val");
            // Two-byte payload of left then right global gain, using the cached value for the ear
            // not named.
            byte[] bytes = new byte[2];
            if(channel.equals("left")){
              _global_gain_l = (byte)val.intValue();
            }else {
              _global_gain_r = (byte)val.intValue();
            }
            bytes[0] = _global_gain_l;
            bytes[1] = _global_gain_r;
            _dev.send_HA_DSP_command("Set_DSP_EQ_SA_GLOBAL_GAIN", true, HA_Commands.DSP_EQ_SA_GLOBAL_GAIN, bytes);
        }
        else if(cmd.equals("band")){
            Integer val = jsonObject.getInt("val");
            // Indexes are 0-based into the 18-entry table; an index outside 0 to 17 throws after
            // the switch write is sent and before the gain write.
            JSONArray indexs = jsonObject.getJSONArray("indexs");
            byte[] f5 = new byte[]{3};//左右耳均开启
            _dev.send_HA_HA_command("SET_HA_USEREQ_SWITCH", true, HA_Commands.HA_USEREQ_SWITCH, f5);
            if(channel.equals("left")){
              for(int i=0;i<indexs.length();i++){
                _eq_l[indexs.getInt(i)] = val;
              }
            }else {
              for(int i=0;i<indexs.length();i++){
                _eq_r[indexs.getInt(i)] = val;
              }
            }
            byte[] bytes = new byte[_eq_l.length + _eq_r.length];
            for(int i=0; i<_eq_l.length; i++){
              bytes[i] = (byte)_eq_l[i];
            }
            for(int i=0; i<_eq_r.length; i++){
              bytes[_eq_l.length+i] = (byte)_eq_r[i];
            }
            _dev.send_HA_HA_command("SET_HA_USEREQ_GAIN", true, HA_Commands.HA_USEREQ_GAIN,bytes);
        }
        else if(cmd.equals("eq250")){
            Integer val = jsonObject.getInt("val");
            if(channel.equals("left")){
              _eq_l_250 = val;
            }else {
              _eq_r_250 = val;
            }
            // Payload order is left 250, left 750, right 250, right 750, with cached values for
            // the three gains not changed.
            byte[] bytes = new byte[]{(byte)_eq_l_250,(byte)_eq_l_750,(byte)_eq_r_250,(byte)_eq_r_750};
            _dev.send_HA_HA_command("SET_HA_USER_PEQ_GAIN", true, HA_Commands.HA_USER_PEQ_GAIN,bytes);
        }
        else if(cmd.equals("eq750")){
            Integer val = jsonObject.getInt("val");
            if(channel.equals("left")){
              _eq_l_750 = val;
            }else {
              _eq_r_750 = val;
            }
            byte[] bytes = new byte[]{(byte)_eq_l_250,(byte)_eq_l_750,(byte)_eq_r_250,(byte)_eq_r_750};
            _dev.send_HA_HA_command("SET_HA_USER_PEQ_GAIN", true, HA_Commands.HA_USER_PEQ_GAIN,bytes);
        }
        else if(cmd.equals("musicEq")){
            Integer val = jsonObject.getInt("val");
            JSONArray indexs = jsonObject.getJSONArray("indexs");
            if(channel.equals("left")){
              for(int i=0;i<indexs.length();i++){
                // Indexes are 1-based, so index 1 writes slot 0 and index 10 writes slot 9; the
                // payload is 20 bytes, left bands then right bands.
                _eq_gain_l[indexs.getInt(i)-1] = val.byteValue();
              }
            }else {
              for(int i=0;i<indexs.length();i++){
                _eq_gain_r[indexs.getInt(i)-1] = val.byteValue();
              }
            }
            ArrayList<Byte> appendGain = new ArrayList<Byte>();
            Utils.append(appendGain, _eq_gain_l);
            Utils.append(appendGain, _eq_gain_r);
            byte[] bytes = Utils.toArray(appendGain);
            _dev.send_HA_DSP_command("Set_DSP_EQ_STANDALONE_GAIN", true, HA_Commands.DSP_EQ_STANDALONE_GAIN, bytes);
        }
        else if(cmd.equals("playPureTone")){
            Integer freq = jsonObject.getInt("freq");
            Integer level = jsonObject.getInt("level");
            // Channel byte 1 is left and 2 is right; any other or missing channel gives right.
            byte channelPure = channel.equals("left")? (byte)1:(byte)2;// 1:left 2:right
            byte[] freqBytes = BitConverter.GetBytes(freq.intValue());
            byte[] levelBytes = BitConverter.GetBytes(level.intValue());
            // Seven-byte layout: the channel byte, then two frequency bytes and one level byte,
            // with those same three bytes repeated.
            byte[] bytes = new byte[]{channelPure, freqBytes[0], freqBytes[1], levelBytes[0], freqBytes[0], freqBytes[1], levelBytes[0]};
            _dev.send_HA_HA_command("SET_HA_PURETONE_GENERATOR", true, HA_Commands.HA_PURETONE_GENERATOR, bytes);
        }
        else if(cmd.equals("stopPureTone")){
            // Same seven-byte layout with every byte zero, which getAllParamsAfterConnected also
            // sends on each connect.
            byte[] bytes = new byte[]{0,0,0,0,0,0,0};
            _dev.send_HA_HA_command("SET_HA_PURETONE_GENERATOR", true, HA_Commands.HA_PURETONE_GENERATOR, bytes);
        }
    } catch (JSONException e) {
        e.printStackTrace();
    } catch (Exception e) {
          e.printStackTrace();
    }
  }

  /**
   * Does nothing without a stored address or a live activity; if the shared device reports itself
   * connected right after ManualConnect is built, connected() runs at once.
   */
  void connectSPP() {
    if (_bt_address == null || _bt_address.length() == 0){
      return;
    }
    final Activity activity = cordova.getActivity();
    if(activity==null){
      return;
    }
    try {
      new ManualConnect(activity,true, _bt_address);
      if (CommonDev.getCommonDev().isConnected())
      {
        this.connected();
      }
    } catch (Exception e) {
        Log.e(TAG,e.getMessage(), e);
    }
  }

  //获得已经连接的AWHA的设备
  public void getConnectedAWHA(){
      AsyncTask.execute(new Runnable() {
          @Override
          public void run() {
              AutoConnectSPP.getDefault().startChecking();
              //获取所有参数值
              if (GRSConnected) {
                  Log.i(TAG, "-------------------------AWHA.getAllParamsAfterConnected() only one-------------------------");
                  AWHAControl.this.getAllParamsAfterConnected();
              }
          }
      });
  }

  @Override
  public void connected(){
    Log.i(TAG, "-------------------------AWHA.connected()-------------------------");

    final Activity activity = cordova.getActivity();
    if(activity==null){
      return;
    }
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
          getAllParamsAfterConnected();
      }
    });
  }

  @Override
  public void disConnected(String uuid){
    Log.i(TAG, "-------------------------AWHA.disconnected()-------------------------");

    final Activity activity = cordova.getActivity();
    if(activity==null){
      return;
    }
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        if (uuid.equals(awhaUuid)){
          onDisconnected();
        }
      }
    });
  }
  public void onDisconnected(){
      // Cleared before the null check, so the connected state resets even when no callback is
      // waiting.
      GRSConnected = false;
      JSONObject res = new JSONObject();
      try{
          res.put("status", "disconnected");
      } catch (JSONException e) {
          e.printStackTrace();
      }
      if (disconnectedCallbackContext == null) {
          return;
      }
      PluginResult  result = new PluginResult(PluginResult.Status.OK, res);
      result.setKeepCallback(true);
      disconnectedCallbackContext.sendPluginResult(result);
  }

  /**
   * A no-op without a collect callback; otherwise the map is sent under the key "aw_devs" with the
   * callback kept open.
   */
  public void sendbackPossibleConnectedAWHAs(JSONObject awDevs){
      if(collectPossibleAWHACallbackContext!=null){
        JSONObject res = new JSONObject();
        try{
          res.put("aw_devs", awDevs);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        PluginResult  result = new PluginResult(PluginResult.Status.OK, res);
        result.setKeepCallback(true);
        collectPossibleAWHACallbackContext.sendPluginResult(result);
      }
  }

  public void getAllParamsAfterConnected(){
          
          try {
          // Waits 500 ms, then proceeds only if the link is up and matches awhaUuid, waits a
          // further 200 ms, and only then starts sending commands.
          Thread.sleep(500);
      } catch (InterruptedException e) {
          e.printStackTrace();
      }
      if(AutoConnectSPP.isConnected() && AutoConnectSPP.isUUIDMatched(awhaUuid)){

          try {
              Thread.sleep(200);
      } catch (InterruptedException e) {
          e.printStackTrace();
      }

          JSONObject res;
          JSONObject param;
          try {
              //获取spp连接
              DevObjSPP objSPP = AutoConnectSPP.getDevObjSPP();
              BluetoothDevice device = objSPP.getDevice();

              // A fresh wrapper is built on every connect and registered for notifications, so
              // onNotify receives this link's messages. Each getter below catches its own
              // exceptions, so a failed group leaves its fields at their earlier or default
              // values.
              this._dev = new DevObjHA(objSPP, device);
              this._dev.setINotifyListener(this);
              this.getHAInfo();
              this.getEqVals();
              this.getMusicEqVals();
              this.getA2dpMixMode();
              this.getModeInfo();
              this.getNR();
              this.getAFC();
              this.getEarDetect();

              res = new JSONObject();
              param = new JSONObject();
          } catch (Exception e) {
              e.printStackTrace();
              // A failure while building the wrapper ends the method without any report and
              // without setting GRSConnected.
              return;
          }

          // 参数读取出错时仍上报已连接
          try {
              //停止纯音播放
              byte[] bytes = new byte[]{0,0,0,0,0,0,0};
              _dev.send_HA_HA_command("SET_HA_PURETONE_GENERATOR", true, HA_Commands.HA_PURETONE_GENERATOR, bytes);

            // 默认HA打开
              if (!_is_ha_switch_on) {
                  _is_ha_switch_on = true;
                  _dev.send_HA_HA_command("SET_HA_SWITCH", true, HA_Commands.HA_SWITCH, (byte) 1);
              }
              
              //返回所有参数值
              res.put("name", _dev.getDevice().getName().toUpperCase());
              res.put("status", "connected");
              res.put("channel", "awha");
              res.put("powerOn",_is_ha_switch_on);// 开启
              res.put("leftBatteryLevel",Integer.valueOf(_battery_level_left));// 左耳电量值
              res.put("rightBatteryLevel",Integer.valueOf(_battery_level_right));// 右耳电量值
      
              // For a standalone right ear, getHAInfo stores the right battery in the left field,
              // so the report moves it to rightBatteryLevel and sends 0 for left.
              if(_conn_status.equals("Standalone_Right")){
                res.put("leftBatteryLevel",0);
                res.put("rightBatteryLevel",Integer.valueOf(_battery_level_left));
              }
              // Integer average of the two stored strings; for example 81 and 60 give 141 / 2 =
              // 70.
              res.put("batteryLevel",(Integer.valueOf(_battery_level_left)+Integer.valueOf(_battery_level_right))/2);// 两耳平均电量值

              JSONArray eqsL = new JSONArray();
              JSONArray eqsR = new JSONArray();
              for(int i=0;i<_eq_l.length;i++){
                eqsL.put(_eq_l[i]);
              }
              for(int i=0;i<_eq_r.length;i++){
                eqsR.put(_eq_r[i]);
              }

              JSONArray mEqsL = new JSONArray();
              JSONArray mEqsR = new JSONArray();
              // Global gain goes first and the ten band gains follow, 11 entries per ear.
              mEqsL.put(_global_gain_l);
              for(int i=0;i<_eq_gain_l.length;i++){
                mEqsL.put(_eq_gain_l[i]);
              }
              mEqsR.put(_global_gain_r);
              for(int i=0;i<_eq_gain_r.length;i++){
                mEqsR.put(_eq_gain_r[i]);
              }


              param.put("volumeEnabled",volumeEnabled);// 是否接受音量
              param.put("volumeL",volume_l);// 设置左耳volume值
              param.put("volumeR",volume_r);// 设置右耳volume值
              param.put("volumeNum",volume_num);// 可增加音量档
              param.put("programIndex",_mode_index + 1);// 当前模式
              param.put("programNum",_mode_count);// 可调节的程序项
              param.put("eqsL",eqsL);// firmware EQ左耳值
              param.put("eqsR",eqsR);// firmware EQ右耳值
              param.put("eqOnL",_User_EQ_Switch_L);// firmware EQ左耳开关
              param.put("eqOnR",_User_EQ_Switch_R);// firmware EQ右耳开关
              param.put("nrOn",_NR_switch);// NR开关
              param.put("nrVal",_NR_Level + 1);// NR当前等级
              param.put("mEqsL",mEqsL);// dsp EQ左耳值
              param.put("mEqsR",mEqsR);// dsp EQ右耳值
              if(_dev.IS_PHASE31){
                  // On IS_PHASE31 devices music EQ counts as on only when both the standalone
                  // switch and the DSP EQ switch read as on.
                  param.put("mEqOn",_is_switch_on && _is_dsp_eq_switch);// dsp EQ开关
              }else{
                  param.put("mEqOn",_is_switch_on);// dsp EQ开关
              }

              param.put("afcOnL",_AFC_switch_L);// AFC左耳开关
              param.put("afcOnR",_AFC_switch_R);// AFC右耳开关
              param.put("a2dpMixOn",_is_a2dp_mix_on);// a2dp开关
              param.put("earDetectOn",_is_ear_detection_switch);// 入耳检测开关
              param.put("eq2Avaliable",_is_support_250_750);// 是否支持250/750频段
              param.put("eqL250hz",_eq_l_250);//250频段 左耳
              param.put("eqL750hz",_eq_l_750);//750频段 左耳
              param.put("eqR250hz",_eq_r_250);//250频段 右耳
              param.put("eqR750hz",_eq_r_750);//750频段 右耳

              res.put("params", param);

              Log.e(TAG, "8888888888888888888888888");
              Log.e(TAG, String.valueOf(res));
          } catch (JSONException e) {
              e.printStackTrace();
          } catch (Exception e) {
              e.printStackTrace();
          }

          try {
              //以上获得的参数值需要发送给客户，告诉它已经连接了手机
              GRSConnected = true;
              if(getConnectedAWHACallbackContext!=null){
                  PluginResult  result = new PluginResult(PluginResult.Status.OK, res);
                  result.setKeepCallback(true);
                  getConnectedAWHACallbackContext.sendPluginResult(result);
              }
              Log.e(TAG, "-----end--------------");
          } catch (Exception e) {
              e.printStackTrace();
          }
      }

  }



    /**
     * HA responses carry their payload from byte 4. At least 40 bytes are required, that is 4 plus
     * 18 left plus 18 right gains, and the byte values are sign-extended into the int tables.
     */
    public void getEqVals() {
        byte[] mode;
        try {
            mode = _dev.send_HA_HA_command("GET_HA_USEREQ_GAIN", false, HA_Commands.HA_USEREQ_GAIN);
            Log.i(TAG, "Get_User_EQ_Table=" + Utils.toHexString(mode, -1));
            Log.i(TAG, "Get_User_EQ_Table_length=" + mode.length);
            if (mode.length < 40) {
                throw new Exception("Response Data Error");
            }
            StringBuilder left = new StringBuilder();
            left.append("_eq_l=");
            for (int i = 0; i < _eq_l.length; i++) {
                _eq_l[i] = mode[i + 4];//response[4]开始
                left.append(_eq_l[i]);
                left.append(",");
            }
            StringBuilder right = new StringBuilder();
            right.append("_eq_r=");
            for (int i = 0; i < _eq_r.length; i++) {
                _eq_r[i] = mode[i + 16 + 2 + 4];//response[22]开始
                right.append(_eq_r[i]);
                right.append(",");
            }
            Log.i(TAG, left.toString());
            Log.i(TAG, right.toString());

            byte[] eqSwitch = _dev.send_HA_HA_command("GET_HA_USEREQ_SWITCH", false, HA_Commands.HA_USEREQ_SWITCH);
            // Bit 0 of the switch byte is the left user EQ and bit 1 is the right.
            _User_EQ_Switch_L = (eqSwitch[4] & 1) > 0;
            _User_EQ_Switch_R = (eqSwitch[4] & 2) > 0;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        //读取250/750频段增益
        try {
            // Reset first so the flag ends false when the device rejects the read or the response
            // is too short; any exception after the first assignment can leave some of the four
            // gains updated.
            _is_support_250_750 =false;
            byte[] response = _dev.send_HA_HA_command("GET_HA_USER_PEQ_GAIN", false, HA_Commands.HA_USER_PEQ_GAIN);
            _eq_l_250 = response[4];
            _eq_l_750 = response[4+1];
            _eq_r_250 = response[4+2];
            _eq_r_750 = response[4+3];
            _is_support_250_750 = true;
        }catch(Exception e){
            if( e.getMessage()!=null && e.getMessage().contains("Not Support")){
                Log.d(TAG, "Get_HA_USER_PEQ_GAIN reply Disallow");
            }
        }
    }

    public void getMusicEqVals() {
        byte[] b;
        try {
            //========Music EQ
            b = _dev.send_HA_DSP_command("Get_DSP_EQ_STANDALONE_ONOFF", false, HA_Commands.DSP_EQ_STANDALONE_ONOFF);
            _is_switch_on = b[3] == 1;

            //獲取Music EQ_Switch
            if (_dev.IS_PHASE31){
                b = _dev.send_HA_DSP_command("GET_DSP_EQ_SWITCH", false, HA_Commands.DSP_EQ_SWITCH);
                _is_dsp_eq_switch = b[3] == 1;
            }

            //Get_Global_Gain
            b = _dev.send_HA_DSP_command("Get_DSP_EQ_SA_GLOBAL_GAIN", false, HA_Commands.DSP_EQ_SA_GLOBAL_GAIN);
             _global_gain_l = b[3];
             _global_gain_r = b[4];
            //Get_EQ_Table_Gain 10 Band Equalizer Gains
            b = _dev.send_HA_DSP_command("Get_DSP_EQ_STANDALONE_GAIN", false, HA_Commands.DSP_EQ_STANDALONE_GAIN);
            // Left bands come from bytes 3 to 12 and right bands from bytes 13 to 22 of the same
            // response.
            System.arraycopy(b, 3, _eq_gain_l, 0, _eq_gain_l.length);
            System.arraycopy(b, 3+10, _eq_gain_r, 0, _eq_gain_r.length);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
    
    public void getA2dpMixMode() {
        byte[] b;
        try {
            b = _dev.send_HA_HA_command("GET_HA_MIXMODE_TOTALSETTING", false, HA_Commands.HA_MIXMODE_TOTALSETTING);
            // Only bit 0 of the first mix-mode payload byte is read as the A2DP mix switch.
            _is_a2dp_mix_on = (b[4] & 1) > 0;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void getEarDetect() {
        byte[] b;
        try {
            b = _dev.send_HA_HA_command("GET_EAR_DETECTION_SWITCH", false, HA_Commands.EAR_DETECTION_SWITCH);
            // Only a value of exactly 1 counts as on.
            _is_ear_detection_switch = b[4] == 1;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    void getModeInfo(){
        try {
            byte[] response = _dev.send_HA_HA_command("GET_HA_LEVEL_MODE_MAXCOUNT", false, HA_Commands.GET_HA_LEVEL_MODE_MAXCOUNT);
            Log.i(TAG, "Get_Level_Mode_Count=" + Utils.toHexString(response, -1));
            _level_count = response[4];
            _mode_count = response[5];
            // The volume step count is optional in this response; when it is shorter than 7 bytes,
            // volume_num keeps its earlier value.
            if(response.length>=7){
                volume_num = response[6];
            }
            response = _dev.send_HA_HA_command("GET_HA_MODE_INDEX", false, HA_Commands.HA_MODE_INDEX);
            Log.i(TAG, "Get_Mode_Index=" + Utils.toHexString(response, -1));
            _mode_index = response[4];

            // Only IS_PHASE3 devices report per-ear volume steps; otherwise the front end is told
            // that volume control is disabled.
            if(_dev.IS_PHASE3){
                byte[] volumes = _dev.send_HA_HA_command("GET_HA_VOLUME_INDEX", false, HA_Commands.HA_VOLUME_INDEX);
                volume_l = volumes[4];
                volume_r = volumes[5];
                volumeEnabled = true;
            }else{
                volumeEnabled = false;
            }
            Log.i(TAG, "_level_count=" + _level_count);
            Log.i(TAG, "_mode_count=" + _mode_count);
            Log.i(TAG, "_mode_index=" + _mode_index);
        }catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    void getNR(){
        byte[] response;
        try {
            // Mode table 0 is requested, and its first payload byte packs several switches.
            response = _dev.send_HA_HA_command("GET_HA_SPECIFIC_MODE_TABLE", false, HA_Commands.HA_SPECIFIC_MODE_TABLE, (byte) 0);
            Log.i(TAG, "Get_Specific_Mode_Table=" + Utils.toHexString(response, -1));
            if (response.length < 5) {
                throw new Exception("Response Data Error");
            }
            byte b0 = response[4];

            _MFA_switch_L = (b0 & 1) > 0;
            _MFA_switch_R = (b0 & 2) > 0;
            _LowCut_switch_L = (b0 & 4) > 0;
            _LowCut_switch_R = (b0 & 8) > 0;
            _NR_switch = (b0 & 0x10) > 0;
            // b0 is a signed byte, so the mask after the shift removes the sign bits; 0x35 gives
            // MFA left, low cut left, NR on and level (0x35 >> 5) & 7 = 1, reported as 2.
            _NR_Level = (byte) ((b0 >> 5) & 7);
            _B0 =b0;

            Log.i(TAG, "_MFA_switch_L=" + _MFA_switch_L);
            Log.i(TAG, "_MFA_switch_R=" + _MFA_switch_R);
            Log.i(TAG, "_LowCut_switch_L=" + _LowCut_switch_L);
            Log.i(TAG, "_LowCut_switch_R=" + _LowCut_switch_R);
            Log.i(TAG, "_NR_switch=" + _NR_switch);
            Log.i(TAG, "_NR_Level=" + _NR_Level);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    void getAFC(){
        byte[] response;
        try {
            response = _dev.send_HA_HA_command("GET_HA_AFC_CONFIG", false, HA_Commands.HA_AFC_CONFIG);
            Log.i(TAG, "Get_AFC_Config=" + Utils.toHexString(response, -1));
            if (response.length < 5) {
                throw new Exception("Response Data Error");
            }
            // Decoded with the same bit layout that the feedback command builds.
            byte b0 = response[4];

            _AFC_switch_L = (b0 & 1) > 0;
            _AFC_switch_R = (b0 & 2) > 0;
            _AFC_GR_switch_L = (b0 & 4) > 0;
            _AFC_GR_switch_R = (b0 & 8) > 0;

            Log.i(TAG, "_AFC_switch_L=" + _AFC_switch_L);
            Log.i(TAG, "_AFC_switch_R=" + _AFC_switch_R);
            Log.i(TAG, "_AFC_GR_switch_L=" + _AFC_GR_switch_L);
            Log.i(TAG, "_AFC_GR_switch_R=" + _AFC_GR_switch_R);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

  /**
   * Device commands return their payload from byte 3. All reads share one try block, so the first
   * failure skips every later read and those fields keep their earlier values.
   */
  public void getHAInfo() {
      byte[] r;
              try {
                  //GET_DEVICE_CHANNEL_SETTINGS
                  r = _dev.send_HA_Device_command("GET_DEVICE_CHANNEL_SETTINGS", HA_Commands.GET_DEVICE_CHANNEL_SETTINGS);
                  // A first byte of 1 means GRS, and the second byte then picks Right (1) or Left;
                  // any other first byte gives "Stereo".
                  _channel_setting = (r[3] == 1) ? "GRS_" : "Stereo";
                  if (r[3] == 1) _channel_setting += (r[4] == 1) ? "Right" : "Left";
                  Log.i(TAG, "channel_setting=" + _channel_setting);
                  
                //GET_DEVICE_CONN_STATUS: bit6 表示GRS, bit0 表示右耳
                  r = _dev.send_HA_Device_command("GET_DEVICE_CONN_STATUS", HA_Commands.GET_DEVICE_CONN_STATUS);
                  // Bit 6 marks GRS and bit 0 marks the connected ear as right; for example 0x41
                  // gives "GRS_Right".
                  _is_grs = (r[3] >> 6 & 1) > 0;
                  boolean serverIsRight = (r[3] & 0x01) > 0;
                  _conn_status = _is_grs ? "GRS_" : "Standalone_";
                  _conn_status += (serverIsRight ? "Right" : "Left");
                  Log.i(TAG, "conn_status=" + _conn_status);
                
                //GET_DEVICE_FW_VERSION
                  r = _dev.send_HA_Device_command("GET_DEVICE_FW_VERSION", HA_Commands.GET_DEVICE_FW_VERSION);
                  byte[] parResult = new byte[3];
                  System.arraycopy(r, 3, parResult, 0, parResult.length);
                  _fw_version_left = Utils.toVersionText(parResult);
                  Log.i(TAG, "fw_version_left=" + _fw_version_left);
                  // In GRS both versions are present, left at bytes 3 to 5 and right at 6 to 8;
                  // for a standalone right ear, bytes 6 to 8 replace the left field instead.
                  if (_is_grs) {
                      System.arraycopy(r, 6, parResult, 0, parResult.length);
                      _fw_version_right = Utils.toVersionText(parResult);
                      Log.i(TAG, "fw_version_left=" + _fw_version_right);
                  } else if (serverIsRight) {
                      System.arraycopy(r, 6, parResult, 0, parResult.length);
                      _fw_version_left = Utils.toVersionText(parResult);
                  }
                
                //GET_DEVICE_BATTERY_LEVEL          0x05 Get Device Battery Level
                  r = _dev.send_HA_Device_command("GET_DEVICE_BATTERY_LEVEL", HA_Commands.GET_DEVICE_BATTERY_LEVEL);
                  // Same pattern as the versions: byte 4 is the right battery in GRS, but for a
                  // standalone right ear it overwrites the left field, which the report later
                  // moves to the right.
                  _battery_level_left = String.valueOf(r[3]);
                  if (_is_grs) {
                      _battery_level_right = String.valueOf(r[4]);
                  } else if (serverIsRight) {
                      _battery_level_left = String.valueOf(r[4]);
                  }
                  Log.i(TAG, "battery_level_left=" + _battery_level_left);
                  Log.i(TAG, "battery_level_right=" + _battery_level_right);
                
                  r = _dev.send_HA_HA_command("GET_HA_SWITCH", false, HA_Commands.HA_SWITCH);
                  Log.i(TAG, "Get_HA_SWITCH=" + Utils.toHexString(r, -1));
                  _is_ha_switch_on = r[4] > 0;
                
                  // The customer-info response is not stored in any field.
                  _dev.send_HA_HA_command("GET_HA_CUSTOMER_INFO", false, HA_Commands.GET_HA_CUSTOMER_INFO);
                
              } catch (Exception ex) {
                  Log.e(TAG, ex.getMessage(), ex);
              }
}

  // 监听到消息
  public void onNotify(byte[] response) {
      try {
          //mp test開啟時直接中斷連接
          if (_dev.isHearTuningMPTestON(response)) {
              disConnected(_dev.getDevice().getAddress());
              return;
          }
          //大部分回傳內容
          if (response!=null && response.length >= 4){//1:命令 3:内容
              // Byte 1 is the command id; ids 0x06 and 0x07 carry the new program index in byte 3,
              // which is sent to the front end plus one.
              boolean is_moded_change = response[1] == 0x07 || response[1] == 0x06;
              if (is_moded_change) {
                  _mode_index = response[3];
                  Log.i(TAG, "onNotify_mode_index=" + _mode_index);
                  if (notifyCallbackContext != null){
                    JSONObject res = new JSONObject();
                    
                    res.put("action", "modeChanged");
                    res.put("programIndex",_mode_index + 1);
                    PluginResult  result = new PluginResult(PluginResult.Status.OK, res);
                    result.setKeepCallback(true);
                    notifyCallbackContext.sendPluginResult(result);
                  }
              }else if(response[1] == 0x1D){
                  volume_l = response[3];
                  volume_r = response[4];
                  Log.i(TAG, "onNotify_volume_index_l=" + volume_l);
                  Log.i(TAG, "onNotify_volume_index_r=" + volume_r);
                  if (notifyCallbackContext != null) {
                      JSONObject res = new JSONObject();
                      
                      res.put("action", "volumeChanged");
                      res.put("volumeL", volume_l);
                      res.put("volumeR", volume_r);
                      
                      PluginResult result = new PluginResult(PluginResult.Status.OK, res);
                      result.setKeepCallback(true);
                      notifyCallbackContext.sendPluginResult(result);
                  }
              }else{
                  String notifyText = "onNotify=" + Utils.toHexString(response, -1);
              }
          }
      } catch (Exception e) {
          Log.e(TAG, e.getMessage(), e);
      }
  }

  // 监听到搜索到了可以连接的蓝牙设备
  public void onCollectPossibleAWHAs(JSONObject awDevs) {
      
        //连接设备 未连接 && 正在连接
        boolean conn = false;
        // Acts only while a connect request is pending; conn stays false when the link is down or
        // the address check throws.
        if(getConnectedAWHACallbackContext != null){
            if (AutoConnectSPP.isConnected()){
                try{
                    conn = AutoConnectSPP.getDevObjSPP().getDevice().getAddress().equals(awhaUuid);
                }catch(Exception e){}
            }
            // Connects only if the wanted device is not already the linked one and
            // connectDevByUUID asked for a scan-time connect.
            if(!conn && connectAtCollecting){
                try {
                    awhaDev = (BluetoothDevice) AutoConnectSPP.getDefault().foundAwDevices.get(awhaUuid);
                    if(awhaDev!=null){
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                AutoConnectSPP.getDefault().connectAWHADev(awhaDev);
                                //获取所有参数值
                                if (AutoConnectSPP.isConnected()) {
                                    AWHAControl.this.getAllParamsAfterConnected();
                                    // The flag is cleared only after a successful link, so a
                                    // failed attempt is retried on the next scan result.
                                    AWHAControl.this.connectAtCollecting = false;
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(TAG,e.getMessage(), e);
                }
            }

        }



        // The found-device list is forwarded on every call, whether or not a connection was
        // attempted.
        sendbackPossibleConnectedAWHAs(awDevs);
  }

  /**
   * Called by the destroyCommand action and has no body, so that action changes no state.
   */
  public void destroy(){
  }
}
