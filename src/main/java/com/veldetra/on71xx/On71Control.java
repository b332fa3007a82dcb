/*
 * Cordova plugin that drives wireless devices through the SDK imported from com.ark, keyed by a
 * device uuid that every action passes as its first argument. execute hands each action to a
 * thread-pool AsyncTask, which calls the matching method; results go back through CallbackContext
 * objects kept alive with setKeepCallback. State for each device (SDK adaptor, wireless control,
 * product model, status, cache flags and stored callbacks) lives in one JSONObject inside devMap,
 * created on demand by getDeviceObj. A single thread started in pluginInitialize drains SDK events
 * and turns connection, volume and memory events into results on those stored callbacks. connect
 * must run first for a uuid, because nearly every other method reads the comAdaptor and
 * wirelessCtrl it stores. Parameter reads and writes all pass through initProduct, readParameters
 * and writeParameters, which report progress and keep the per-program cache flags.
 */
package com.veldetra.on71xx;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ark.ArkException;
import com.ark.AsyncResult;
import com.ark.CommunicationAdaptor;
import com.ark.DeviceInfo;
import com.ark.Event;
import com.ark.EventHandler;
import com.ark.EventType;
import com.ark.Manufacturing;
import com.ark.Parameter;
import com.ark.ParameterMemory;
import com.ark.ParameterMemoryList;
import com.ark.ParameterSpace;
import com.ark.Product;
import com.ark.ProductManager;
import com.ark.WirelessControl;
import com.veldetra.on71xx.Utils.SDKSUtils;
import com.melnobex.androidble.BleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One plugin instance serves every action thread and the event thread at once. Only getDeviceObj,
 * setProgram and setVolume are synchronized, on this instance, so the per-device objects in devMap
 * are read and written from several threads without one shared lock.
 */
public class On71Control extends CordovaPlugin {
    private static final String TAG = On71Control.class.getName();


    /**
     * Pause taken after each NVM read or write in the read and save flows. A save of four programs
     * that must first read every slot sleeps 16 seconds in these pauses alone, and 4 more when
     * envClassifier is set and system NVM was not read yet.
     */
    private static final int LONG_WAIT_MS = 2000;

    /**
     * Assigned once in pluginInitialize and drained only by the thread that startRunnable creates;
     * static, so every instance of the plugin shares it.
     */
    public static EventHandler eventHandler;

    /**
     * Fetched from SDKSUtils in pluginInitialize; connect, getManufacturing and the event setup
     * all take their SDK objects from it.
     */
    private static ProductManager productManager;

    /**
     * uuid to device object. Keys used in this class: comAdaptor, wirelessCtrl, product,
     * manufacturing, deviceStatus, curMemIndex (0-based program), inited, systemNvmRead,
     * paramNvmRead0 to paramNvmRead3, asyncRes, cachedActiveMemory, volumeBeforeSave, and one key
     * per stored callback such as readCallback or connectStateCallback.
     */
    public JSONObject devMap;

    /**
     * Position in an event's "Event" array of the object carrying the payload, such as
     * ConnectionState, VolumeLevel or CurrentMemory.
     */
    private static final int EVENT_DATA = 1;

    /**
     * Position in an event's "Event" array of the object carrying DeviceID, which is the devMap
     * key.
     */
    private static final int DEVICE_MAC = 0;

    /**
     * Seven EQ groups holding 3, 4, 4, 4, 4, 5 and 9 names, which together cover gain indices 0 to
     * 32. Band j in setBand and in the save flow sets every gain of group j to one value, and
     * getCurParams averages group j back into band j.
     */
    private static final List<String> eqParamName0 = Arrays.asList("X_EQ_ChannelGain_dB[0]",
            "X_EQ_ChannelGain_dB[1]", "X_EQ_ChannelGain_dB[2]");
    private static final List<String> eqParamName1 = Arrays.asList("X_EQ_ChannelGain_dB[3]",
            "X_EQ_ChannelGain_dB[4]", "X_EQ_ChannelGain_dB[5]", "X_EQ_ChannelGain_dB[6]");
    private static final List<String> eqParamName2 = Arrays.asList("X_EQ_ChannelGain_dB[7]",
            "X_EQ_ChannelGain_dB[8]", "X_EQ_ChannelGain_dB[9]", "X_EQ_ChannelGain_dB[10]");
    private static final List<String> eqParamName3 = Arrays.asList("X_EQ_ChannelGain_dB[11]",
            "X_EQ_ChannelGain_dB[12]", "X_EQ_ChannelGain_dB[13]", "X_EQ_ChannelGain_dB[14]");
    private static final List<String> eqParamName4 = Arrays.asList("X_EQ_ChannelGain_dB[15]",
            "X_EQ_ChannelGain_dB[16]", "X_EQ_ChannelGain_dB[17]", "X_EQ_ChannelGain_dB[18]");
    private static final List<String> eqParamName5 = Arrays.asList("X_EQ_ChannelGain_dB[19]",
            "X_EQ_ChannelGain_dB[20]", "X_EQ_ChannelGain_dB[21]", "X_EQ_ChannelGain_dB[22]", "X_EQ_ChannelGain_dB[23]");
    private static final List<String> eqParamName6 = Arrays.asList("X_EQ_ChannelGain_dB[24]",
            "X_EQ_ChannelGain_dB[25]", "X_EQ_ChannelGain_dB[26]", "X_EQ_ChannelGain_dB[27]", "X_EQ_ChannelGain_dB[28]",
            "X_EQ_ChannelGain_dB[29]", "X_EQ_ChannelGain_dB[30]", "X_EQ_ChannelGain_dB[31]", "X_EQ_ChannelGain_dB[32]");
    /**
     * 49 noise-reduction depth parameters. Every writer sets them all to one depth: 0, 6, 9 or 15
     * for levels 1 to 4.
     */
    private static final List<String> nrParamName = Arrays.asList("X_NR_MaxDepth[0]", "X_NR_MaxDepth[1]",
            "X_NR_MaxDepth[2]", "X_NR_MaxDepth[3]", "X_NR_MaxDepth[4]", "X_NR_MaxDepth[5]", "X_NR_MaxDepth[6]",
            "X_NR_MaxDepth[7]", "X_NR_MaxDepth[8]", "X_NR_MaxDepth[9]", "X_NR_MaxDepth[10]", "X_NR_MaxDepth[11]",
            "X_NR_MaxDepth[12]", "X_NR_MaxDepth[13]", "X_NR_MaxDepth[14]", "X_NR_MaxDepth[15]", "X_NR_MaxDepth[16]",
            "X_NR_MaxDepth[17]", "X_NR_MaxDepth[18]", "X_NR_MaxDepth[19]", "X_NR_MaxDepth[20]", "X_NR_MaxDepth[21]",
            "X_NR_MaxDepth[22]", "X_NR_MaxDepth[23]", "X_NR_MaxDepth[24]", "X_NR_MaxDepth[25]", "X_NR_MaxDepth[26]",
            "X_NR_MaxDepth[27]", "X_NR_MaxDepth[28]", "X_NR_MaxDepth[29]", "X_NR_MaxDepth[30]", "X_NR_MaxDepth[31]",
            "X_NR_MaxDepth[32]", "X_NR_MaxDepth[33]", "X_NR_MaxDepth[34]", "X_NR_MaxDepth[35]", "X_NR_MaxDepth[36]",
            "X_NR_MaxDepth[37]", "X_NR_MaxDepth[38]", "X_NR_MaxDepth[39]", "X_NR_MaxDepth[40]", "X_NR_MaxDepth[41]",
            "X_NR_MaxDepth[42]", "X_NR_MaxDepth[43]", "X_NR_MaxDepth[44]", "X_NR_MaxDepth[45]", "X_NR_MaxDepth[46]",
            "X_NR_MaxDepth[47]", "X_NR_MaxDepth[48]");
    /**
     * 16 output-limit parameters. Every writer sets them all to one limit: 60, 58, 56 or 54 for
     * compression levels 1 to 4.
     */
    private static final List<String> crParamName = Arrays.asList("X_WDRC_ChannelOutputLimit[0]",
            "X_WDRC_ChannelOutputLimit[1]", "X_WDRC_ChannelOutputLimit[2]", "X_WDRC_ChannelOutputLimit[3]",
            "X_WDRC_ChannelOutputLimit[4]", "X_WDRC_ChannelOutputLimit[5]", "X_WDRC_ChannelOutputLimit[6]",
            "X_WDRC_ChannelOutputLimit[7]", "X_WDRC_ChannelOutputLimit[8]", "X_WDRC_ChannelOutputLimit[9]",
            "X_WDRC_ChannelOutputLimit[10]", "X_WDRC_ChannelOutputLimit[11]", "X_WDRC_ChannelOutputLimit[12]",
            "X_WDRC_ChannelOutputLimit[13]", "X_WDRC_ChannelOutputLimit[14]", "X_WDRC_ChannelOutputLimit[15]");

    /**
     * Built in pluginInitialize from the seven group lists. Its index order is the order of the
     * bands arrays that the host sends and receives, so it must hold exactly seven groups to match
     * them.
     */
    private List<List<String>> eqParamNames;

    public void destroy() {

    }

    @Override
    public void onDestroy() {
        // Releases the BLE manager that pluginInitialize set up with the application context.
        BleUtil.BleManager_DeInit();
        Log.i(TAG, "On71Ctrl Destroy");
    }

    @Override
    public void onStop() {
    }

    @Override
    protected void pluginInitialize() {
        // Built before anything else because setBand, the save flow and getCurParams index into it
        // on action threads.
        eqParamNames = Arrays.asList(eqParamName0, eqParamName1, eqParamName2, eqParamName3, eqParamName4, eqParamName5, eqParamName6);
        devMap = new JSONObject();
        Context context = cordova.getActivity().getApplicationContext();
        // BLE is initialized with the application context, not the activity, before the SDK
        // product manager is fetched.
        BleUtil.BleManager_Init(context);
        productManager = SDKSUtils.instance().getProductManager();
        try {
            // If getEventHandler throws, startRunnable is skipped. No event thread then runs, so
            // connect never reports a result to the host, and the exception is only printed.
            eventHandler = productManager.getEventHandler();
            startRunnable();
        } catch(ArkException e) {
             e.printStackTrace();
        } catch(Exception e) {
             e.printStackTrace();
        }
    }

    /**
     * Runs runnable once on a new thread after delay milliseconds. An exception from the sleep or
     * from the runnable is printed to stderr and is not rethrown to the caller.
     */
    public static void setTimeout(Runnable runnable, int delay) {
        new Thread(() -> {
            try {
                Thread.sleep(delay);
                runnable.run();
            }
            catch (Exception e) { System.err.println(e); }
        }).start();
    }

    /**
     * Six seconds after a reconnect fails, closes the device and reports disconnected, but only
     * when the device's tryReconnectFlag is 1 at the moment the timer fires, not when it is armed.
     */
    public void reconnectFailCallback(String uuid) {
        try {
            JSONObject devObj = getDeviceObj(uuid);

            setTimeout(new Runnable() {
                public void run() {
                    try {
                        // getInt throws JSONException when the key is absent or not numeric; the
                        // catch below only logs it, so nothing is closed or reported.
                        if( 1 == devObj.getInt("tryReconnectFlag") ) {
                            CommunicationAdaptor comAdaptor = (CommunicationAdaptor)getDevProperty(devObj, "comAdaptor");
                            comAdaptor.closeDevice();
                            devObj.put("deviceStatus", "disconnected");

                            //connectStateCallback
                            CallbackContext connectCallback = (CallbackContext)getDevProperty(devObj, "connectStateCallback");
                            if(connectCallback != null) {
                                JSONObject res = new JSONObject();
                                res.put("deviceId", uuid);
                                res.put("status", "disconnected");

                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, res);
                                // Keeping the callback lets the same connectStateCallback receive
                                // every later connected and disconnected result for this device.
                                pluginResult.setKeepCallback(true);
                                connectCallback.sendPluginResult(pluginResult);
                            }
                        }
                    }
                    catch(ArkException ack) {
                        Log.e(TAG, "ark error out: " + ack.getMessage());
                    }
                    catch(JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }, 6000);
        } catch(JSONException je) {
            Log.e(TAG, je.getMessage());
        }
    }

    /**
     * Starts one thread that loops forever: each pass takes one event, parses its JSON data and
     * acts on its type. Any exception in a pass is logged and the loop goes on to the next event,
     * so one malformed event does not stop the thread.
     */
    public void startRunnable()
    {
        /* infinite loop over SDK events, forwarding them to the host callbacks */
        Runnable runnable = new Runnable()   {
            @Override
            public void run() {
                while(true) {
                    try {
                        // eventHandler must have been set by pluginInitialize before this thread
                        // starts.
                        Event event = eventHandler.getEvent();
                        EventType type = event.getType();
                        Log.i(TAG, event.getType().name());
                        Log.i(TAG, event.getData());
                        // Event data is parsed as {"Event":[{"DeviceID":...},{payload}]}. A
                        // missing array or element throws JSONException, which drops only this
                        // event.
                        JSONObject jsonObject = new JSONObject(event.getData());
                        JSONArray jsonEvent = jsonObject.getJSONArray("Event");
                        JSONObject deviceMAC = jsonEvent.getJSONObject(DEVICE_MAC);

                        switch (type) {
                            case kConnectionEvent:{

                                try {
                                    // Each connection event holds this thread for one second
                                    // before it reads the state, which also delays every later
                                    // event in the queue.
                                    Thread.sleep(1000L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Only CONNECTED (3) and DISCONNECTED (1) are acted on; CONNECTING
                                // and DISCONNECTING events fall through with no effect.
                                JSONObject deviceConnStat = jsonEvent.getJSONObject(EVENT_DATA);
                                int connectionState = deviceConnStat.getInt("ConnectionState");

                                if(CONNECTED == connectionState) {//3,Connected

                                    String uuid = deviceMAC.getString("DeviceID");

                                    JSONObject devObj = getDeviceObj(uuid);

                                    // getDevProperty returns null for a device never set up by
                                    // connect, so detectDevice here would throw and drop this
                                    // event.
                                    CommunicationAdaptor comAdaptor = (CommunicationAdaptor)getDevProperty(devObj, "comAdaptor");
                                    comAdaptor.detectDevice();

                                    Log.i(TAG, "connected:" + uuid);
                                    // Only a device that has a devMap entry is marked connected
                                    // and reported to the host.
                                    if(devObj != null) {
                                        try{
                                            devObj.put("deviceStatus", "connected");

                                            //connectStateCallback
                                            CallbackContext connectCallback = (CallbackContext)getDevProperty(devObj, "connectStateCallback");
                                            if(connectCallback != null) {
                                                JSONObject res = new JSONObject();
                                                res.put("deviceId", uuid);
                                                res.put("status", "connected");

                                                WirelessControl wirelessCtrl = (WirelessControl)getDevProperty(devObj, "wirelessCtrl");
                                                res.put("volume", wirelessCtrl.getVolume());

                                                // The current memory becomes a 0-based program by
                                                // subtracting 4 from its ordinal. Any index above 3
                                                // is forced to program 0 and the device switched to
                                                // kNvmMemory0, so curMemIndex stays within 0 to 3.
                                                // The host sees it 1-based: index 2 is reported as
                                                // program 3.
                                                int program = wirelessCtrl.getCurrentMemory().ordinal()-4;
                                                if(3 < program) {
                                                    program = 0;
                                                    wirelessCtrl.setCurrentMemory(ParameterSpace.kNvmMemory0);
                                                }
                                                res.put("program",program+1);
                                                devObj.put("curMemIndex", program);

                                                // The connected result always reports battery 100;
                                                // the read results report the level from
                                                // wirelessCtrl instead.
                                                res.put("battery", 100);

                                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, res);
                                                pluginResult.setKeepCallback(true);
                                                connectCallback.sendPluginResult(pluginResult);
                                                Log.i(TAG, "done connect");
                                            }
                                        } catch(ArkException ack) {
                                            Log.e(TAG, "ark error: " + ack.getMessage());
                                        }
                                    }
                                } else if(DISCONNECTED == connectionState) {//1,Disconnected
                                    String uuid = deviceMAC.getString("DeviceID");

                                    boolean doFlag = true;

                                    JSONObject devObj = getDeviceObj(uuid);
                                    if(devObj != null) {
                                        //如果异步操作中，就要取消
                                        AsyncResult asyncRes = null;
                                        try{
                                            asyncRes = (AsyncResult)devObj.get("asyncRes");
                                        }catch(Exception e){
                                        }

                                        // Cancelling makes the wait loop in
                                        // loopResPostProgressCallback stop polling the read, write
                                        // or initialize that is still running on another thread.
                                        if(asyncRes != null) {
                                            asyncRes.cancel();
                                            // org.json removes a key whose value is put as null,
                                            // so getDevProperty returns null for it from then on.
                                            devObj.put("asyncRes", null);
                                        }

                                        if( doFlag == true ) {
                                            CommunicationAdaptor comAdaptor = (CommunicationAdaptor)getDevProperty(devObj, "comAdaptor");

                                            // Dropping the cached product and Manufacturing makes
                                            // getProduct and getManufacturing build fresh ones
                                            // against the adaptor of the next connect.
                                            devObj.put("manufacturing", null);
                                            devObj.put("product", null);
                                            comAdaptor.closeDevice();
                                            comAdaptor.close();


                                            // Resetting these flags makes the next read or save
                                            // initialize the device again and re-read the system
                                            // and program memories instead of reusing the model
                                            // from the earlier connection.
                                            devObj.put("deviceStatus", "disconnected");
                                            devObj.put("inited", 0);
                                            devObj.put("systemNvmRead", 0);
                                            devObj.put("paramNvmRead0", 0);
                                            devObj.put("paramNvmRead1", 0);
                                            devObj.put("paramNvmRead2", 0);
                                            devObj.put("paramNvmRead3", 0);

                                            //connectStateCallback
                                            CallbackContext connectCallback = (CallbackContext) getDevProperty(devObj, "connectStateCallback");
                                            if (connectCallback != null) {
                                                JSONObject res = new JSONObject();
                                                res.put("deviceId", uuid);
                                                res.put("status", "disconnected");

                                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, res);
                                                pluginResult.setKeepCallback(true);
                                                connectCallback.sendPluginResult(pluginResult);
                                            }
                                        }
                                    }

                                }
                                break;
                            }
                            // Battery, aux attenuation and mic attenuation events only hold the
                            // event thread for one second; nothing is forwarded to the host.
                            case kBatteryEvent: {
                                try {
                                    Thread.sleep(1000L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            case kAuxAttenuationEvent: {
                                try {
                                    Thread.sleep(1000L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            case kMicAttenuationEvent: {
                                try {
                                    Thread.sleep(1000L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            // Forwards VolumeLevel to the callback registered with onVolumeChange;
                            // without such a callback the event is dropped.
                            case kVolumeEvent: {
                                String uuid = deviceMAC.getString("DeviceID");

                                JSONObject devObj = getDeviceObj(uuid);
                                if(devObj != null) {
                                    CallbackContext volumeCallback = (CallbackContext)getDevProperty(devObj, "onVolumeChangeCallback");
                                    if(volumeCallback != null) {
                                        JSONObject res = new JSONObject();
                                        res.put("deviceId", uuid);
                                        JSONObject volume = jsonEvent.getJSONObject(EVENT_DATA);
                                        res.put("volume", volume.getInt("VolumeLevel"));

                                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, res);
                                        pluginResult.setKeepCallback(true);
                                        volumeCallback.sendPluginResult(pluginResult);
                                    }
                                }
                                break;
                            }
                            // A memory change updates curMemIndex (0-based) and is reported
                            // through the volume-change callback as a 1-based program, so the host
                            // only learns of program switches after registering onVolumeChange.
                            case kMemoryEvent: {
                                String uuid = deviceMAC.getString("DeviceID");

                                JSONObject devObj = getDeviceObj(uuid);
                                if(devObj != null) {
                                    devObj.put("curMemIndex", jsonEvent.getJSONObject(EVENT_DATA).getInt("CurrentMemory"));
                                    CallbackContext volumeCallback = (CallbackContext)getDevProperty(devObj, "onVolumeChangeCallback");
                                    if(volumeCallback != null) {
                                        JSONObject res = new JSONObject();
                                        res.put("deviceId", uuid);
                                        JSONObject program = jsonEvent.getJSONObject(EVENT_DATA);
                                        res.put("program", program.getInt("CurrentMemory") + 1);

                                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, res);
                                        pluginResult.setKeepCallback(true);
                                        volumeCallback.sendPluginResult(pluginResult);
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } catch( ArkException ack ) {
                        Log.e(TAG, "ark error out: " + ack.getMessage());
                    } catch( JSONException e ) {
                        Log.e(TAG, e.getMessage());
                    } catch( Exception exc ) {
                        Log.e(TAG, exc.getMessage());
                    }
                }
            }
        };
        new Thread(runnable).start();
    };

    /**
     * Always returns true, so Cordova never reports an action as unknown. destroyCommand and
     * moveToBackCommand run on the calling thread; every other action runs on AsyncTask's shared
     * thread pool, so several actions for the same device can run at the same time.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

        if (action.equals("destroyCommand")) {
            destroy();
        } else if( action.equals("moveToBackCommand") ) {
            // With false, Android moves the task to the back only when this activity is the root
            // of its task; the activity is not finished.
            cordova.getActivity().moveTaskToBack(false);
        } else {
            new SDKAsyncTask(this, action, data, callbackContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return true;
    }

    /**
     * Carries one action onto a pool thread. Every result goes through the stored CallbackContext
     * objects; onPostExecute returns nothing to the host.
     */
    private class SDKAsyncTask extends AsyncTask<Void, Integer, Void> {

        String uuid;
        On71Control on71Ctrl;
        String action;
        JSONArray data;
        CallbackContext callbackContext;

        SDKAsyncTask(On71Control on71Ctrl, String action, JSONArray data, CallbackContext callbackContext) {
            this.on71Ctrl = on71Ctrl;
            this.action = action;
            this.data = data;
            this.callbackContext = callbackContext;
        }

        @Override
        protected Void doInBackground(Void... pms) {
            try {
                // Every action expects the device uuid as its first argument; when it is missing,
                // getString throws and the action ends with only a stack trace, leaving its
                // callback unanswered.
                String uuid = data.getString(0);
                this.uuid = uuid;

                // An action name matching none of these branches does nothing, and its callback
                // never receives a result.
                if (action.equals("readCommand")) {
                    on71Ctrl.readParams(uuid, callbackContext);

                } else if (action.equals("writeCommand")) {
                    int program = data.getInt(1);

                    on71Ctrl.writeParams(uuid, program, callbackContext);

                } else if (action.equals("setParamCommand")) {
                    JSONObject params = data.getJSONObject(1);
                    on71Ctrl.setParams(uuid, params, callbackContext);

                } else if(action.equals("prepareForToneCommand")) {
                    on71Ctrl.prepareForTone(uuid, callbackContext);
                } else if(action.equals("playToneCommand")) {
                    JSONObject options = data.getJSONObject(1);
                    on71Ctrl.playTone(uuid, options, callbackContext);

                } else if(action.equals("stopToneCommand")) {
                    JSONObject options = data.getJSONObject(1);
                    on71Ctrl.stopTone(uuid, options, callbackContext);

                } else if(action.equals("saveProgramsCommand")) {
                    JSONArray programs = data.getJSONArray(1);

                    on71Ctrl.savePrograms(uuid, programs, callbackContext);

                } else if(action.equals("readAllCommand")) {
                    on71Ctrl.readAllParams(uuid, callbackContext);

                } else if( action.equals("setProgramCommand") ) {
                    int program = data.getInt(1);

                    on71Ctrl.setProgram(uuid, program);

                } else if( action.equals("setVolumeCommand") ) {
                    int volume = data.getInt(1);

                    on71Ctrl.setVolume(uuid, volume);

                } else if (action.equals("connectCommand")) {
                    on71Ctrl.connect(uuid, callbackContext);

                } else if (action.equals("connectSilentlyCommand")) {
                    // Creates the devMap entry if needed, but connectSilently still relies on the
                    // comAdaptor stored by an earlier connect.
                    getDeviceObj(uuid);

                    on71Ctrl.connectSilently(uuid);

                } else if (action.equals("disconnectCommand")) {
                    Log.i(TAG, "On71Ctrl disconnect");
                    // getInt throws when the second argument is missing or not numeric, and the
                    // disconnect then does not run.
                    Integer clearBond = data.getInt(1);

                    on71Ctrl.disconnect(uuid, clearBond);

                } else if (action.equals("clearBondCommand")) {
                    on71Ctrl.clearBond(uuid);

                } else if(action.equals("onProgressCommand")) {
                    on71Ctrl.onProgress(uuid, callbackContext);

                } else if(action.equals("onVolumeChangeCommand")) {
                    on71Ctrl.onVolumeChange(uuid, callbackContext);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Publishes four values in the order progress, max, stage, totalStage; onProgressUpdate
         * only passes them to the superclass.
         */
        public void asyncProgressCallback(int progress, int max, int stage, int totalStage) {
            publishProgress(progress, max, stage, totalStage);
        }
    }


    /**
     * Switches the device to a 1-based program: program 1 selects ParameterSpace.values()[4],
     * program 2 values()[5]. A program whose index falls outside the enum throws
     * ArrayIndexOutOfBoundsException out of this method. No callback is answered; curMemIndex
     * changes only when the device's memory event arrives.
     */
    public synchronized void setProgram(String uuid, int program) {

        try {
            JSONObject devObj = getDeviceObj(uuid);
            WirelessControl wirelessCtrl = (WirelessControl)getDevProperty(devObj, "wirelessCtrl");

            try {
                wirelessCtrl.setCurrentMemory(ParameterSpace.values()[(program-1)+4]);

            } catch (ArkException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes volume straight to the wireless control with no range check. SDK errors are printed
     * and the caller receives no result; the device's volume event then reaches onVolumeChange.
     */
    public synchronized void setVolume(String uuid, int volume) {

        try {
            JSONObject devObj = getDeviceObj(uuid);
            WirelessControl wirelessCtrl = (WirelessControl)getDevProperty(devObj, "wirelessCtrl");

            try {
                wirelessCtrl.setVolume(volume);

            } catch (ArkException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a kept-alive OK result with status fail and success 0, so failure reaches the host
     * through its success handler, not an error result. With removeCallback true the stored
     * callback is removed afterwards, so a later failure for the same name finds nothing to
     * answer.
     */
    private void callbackFailed(String uuid, String callbackName, Boolean removeCallback) {
        try {
            JSONObject devObj = getDeviceObj(uuid);
            CallbackContext callbackContext = (CallbackContext)getDevProperty(devObj, callbackName);
            if(callbackContext != null) {
                JSONObject res = new JSONObject();
                res.put("deviceId", uuid);
                res.put("status", "fail");
                res.put("success", 0);

                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, res);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);

                if(removeCallback) {
                    devObj.put(callbackName, null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the callback that initProduct, readParameters and writeParameters report progress
     * to. loopResPostProgressCallback reads it once when each operation starts, so a callback
     * registered mid-operation applies from the next operation.
     */
    public void onProgress(String uuid, CallbackContext callbackContext) {
        try {
            JSONObject devObj = getDeviceObj(uuid);
            devObj.put("onProgressCallback", callbackContext);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Registers the callback that receives both volume events and program (memory) events for this
     * device.
     */
    public void onVolumeChange(String uuid, CallbackContext callbackContext) {
        try {
            JSONObject devObj = getDeviceObj(uuid);
            devObj.put("onVolumeChangeCallback", callbackContext);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies one named setting to the current program, writes it to active memory, then answers
     * success and removes the stored callback. params must hold name and value, plus index for
     * band. An unknown name changes nothing yet still answers success. Any exception, including a
     * NullPointerException when the device has no status yet, ends in a fail result.
     */
    public void setParams(String uuid, JSONObject params, CallbackContext callbackContext) {
        try {
            JSONObject devObj = getDeviceObj(uuid);

            String deviceStatus = (String)getDevProperty(devObj, "deviceStatus");

            // Stored before the status check so that callbackFailed can find it on both failure
            // paths.
            devObj.put("setParamsCallback", callbackContext);
            if(deviceStatus.equals("connected")) {
                // get the parmeter name

                String name = params.getString("name");
                if (name.equals("band")) {
                    int index = params.getInt("index");
                    int value = params.getInt("value");
                    setBand(uuid, index, value);
                } else if(name.equals("compression")) {
                    int value = params.getInt("value");
                    setCR(uuid, value);
                } else if(name.equals("feedbackCancel")) {
                    int value = params.getInt("value");
                    setFeedback(uuid, value);
                } else if(name.equals("noiseReduction")) {
                    int value = params.getInt("value");
                    setNR(uuid, value);
                } else if(name.equals("envClassifier")) {
                    int value = params.getInt("value");
                    setEnvClassifier(uuid, value);
                }

                JSONObject res = new JSONObject();
                res.put("deviceId", uuid);
                res.put("status", "success");

                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, res);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
                devObj.put("setParamsCallback", null);

            } else {
                callbackFailed(uuid, "setParamsCallback", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callbackFailed(uuid, "setParamsCallback", true);
        }
    }


    /**
     * Sets every gain in EQ group index to value in the product model of the current program, then
     * writes active memory. Example: index 1 sets X_EQ_ChannelGain_dB[3] through [6]. index must
     * be 0 to 6, and curMemIndex must already be set by a connection or memory event, or unboxing
     * it throws.
     */
    public void setBand(String uuid, int index, int value) throws JSONException, ArkException, Exception {
        JSONObject devObj = getDeviceObj(uuid);
        Integer curMemIndex = (Integer)getDevProperty(devObj, "curMemIndex");
        int program = curMemIndex;

        Product product = getProduct(uuid);

        Parameter pm = findParameter(product, program,"X_EQ_Enable");
        List<String> eqPmName = eqParamNames.get(index);
        int size = eqPmName.size();
        for(int i = 0; i < size; i++) {
            String name = eqPmName.get(i);
            pm = findParameter(product, program,name);
            pm.setValue(value);
        }

        // Writing active memory, not the program's NVM slot, makes writeParameters reset
        // paramNvmRead for curMemIndex, so the next read of this program fetches it from the
        // device again.
        writeParameters(uuid, ParameterSpace.kActiveMemory.ordinal()-4, 0, 1);
    }

    /**
     * Maps a compression level to one output limit for all 16 channels of the current program: 1
     * gives 60, 2 gives 58, 3 gives 56, 4 or more gives 54. A value of 0 or below matches no
     * branch, but active memory is still written.
     */
    public void setCR(String uuid, int value) throws JSONException, ArkException, Exception{
        JSONObject devObj = getDeviceObj(uuid);
        Integer curMemIndex = (Integer)getDevProperty(devObj, "curMemIndex");
        int program = curMemIndex;

        Product product = getProduct(uuid);

        Parameter pm = null;

        //Compression Ratio
        if(1 == value) {//Mild Compression
            int size = crParamName.size();
            for(int i = 0; i < size; i++) {
                String name = crParamName.get(i);
                pm = findParameter(product, program,name);
                pm.setValue(60);//60
            }

            pm = findParameter(product, program,"X_WDRC_Enable");
        }
        else if(2 == value) {   //Moderate Compression
            pm = findParameter(product, program,"X_WDRC_Enable");

            int size = crParamName.size();
            for(int i = 0; i < size; i++) {
                String name = crParamName.get(i);
                pm = findParameter(product, program,name);
                pm.setValue(58);//58
            }
        }
        else if(3 == value) {   //Heavy Compression
            pm = findParameter(product, program,"X_WDRC_Enable");

            int size = crParamName.size();
            for(int i = 0; i < size; i++) {
                String name = crParamName.get(i);
                pm = findParameter(product, program,name);
                pm.setValue(56);
            }
        }
        else if(4 <= value) {   //Peak Clipping
            pm = findParameter(product, program,"X_WDRC_Enable");

            int size = crParamName.size();
            for(int i = 0; i < size; i++) {
                String name = crParamName.get(i);
                pm = findParameter(product, program,name);
                pm.setValue(54);
            }
        }

        writeParameters(uuid, ParameterSpace.kActiveMemory.ordinal()-4, 0, 1);
    }

    /**
     * Writes value unchanged to X_FBC_Enable; the save flow, by contrast, stores any nonzero
     * feedbackCancel as 1.
     */
    public void setFeedback(String uuid, int value) throws JSONException, ArkException, Exception {
        JSONObject devObj = getDeviceObj(uuid);
        Integer curMemIndex = (Integer)getDevProperty(devObj, "curMemIndex");
        int program = curMemIndex;

        Product product = getProduct(uuid);

        // Feedback Evaluation.
        Parameter pm = findParameter(product, program, "X_FBC_Enable");
        pm.setValue(value);

        writeParameters(uuid, ParameterSpace.kActiveMemory.ordinal()-4, 0, 1);
    }

    /**
     * Level 1 sets all 49 depths to 0, level 2 to 6, level 3 to 9, level 4 or more to 15.
     * getCurParams maps these averages back to the same levels. A value of 0 or below changes
     * nothing, yet active memory is still written.
     */
    public void setNR(String uuid, int value) throws JSONException, ArkException, Exception {
        JSONObject devObj = getDeviceObj(uuid);
        Integer curMemIndex = (Integer)getDevProperty(devObj, "curMemIndex");
        int program = curMemIndex;

        Product product = getProduct(uuid);

        Parameter pm = null;

        //Extra Noise Reductione.
        if(1 == value) {//Noise Reduction OFF
            int size = nrParamName.size();
            for (int i = 0; i < size; i++) {
                String name = nrParamName.get(i);
                pm = findParameter(product, program, name);
                pm.setValue(0);
            }

            pm = findParameter(product, program, "X_NR_Enable");
        }
        else if(2 == value){//Noise Reduction Weak
            pm = findParameter(product, program, "X_NR_Enable");

            int size = nrParamName.size();
            for (int i = 0; i < size; i++) {
                String name = nrParamName.get(i);
                pm = findParameter(product, program, name);
                pm.setValue(6);
            }
        }
        else if(3 == value){//Noise Reduction Medium
            pm = findParameter(product, program, "X_NR_Enable");

            int size = nrParamName.size();
            for (int i = 0; i < size; i++) {
                String name = nrParamName.get(i);
                pm = findParameter(product, program, name);
                pm.setValue(9);
            }
        }
        else if(4 <= value){//Noise Reduction Strong
            pm = findParameter(product, program, "X_NR_Enable");

            int size = nrParamName.size();
            for (int i = 0; i < size; i++) {
                String name = nrParamName.get(i);
                pm = findParameter(product, program, name);
                pm.setValue(15);
            }
        }

        writeParameters(uuid, ParameterSpace.kActiveMemory.ordinal()-4, 0, 1);
    }

    /**
     * Edits X_EC_AutomaticMemory in the system NVM model but writes the system active memory, so
     * the value is stored as passed, not reduced to 0 or 1 as in the save flow.
     */
    public void setEnvClassifier(String uuid, int value) throws JSONException, ArkException, Exception {
        JSONObject devObj = getDeviceObj(uuid);

        Product product = getProduct(uuid);

        // Evironmental Classifier.
        Parameter pm = findParameter(product, ParameterSpace.kSystemNvmMemory.ordinal()-4, "X_EC_AutomaticMemory");
        pm.setValue(value);

        // Writing system active memory resets systemNvmRead to 0 in writeParameters.
        writeParameters(uuid, ParameterSpace.kSystemActiveMemory.ordinal()-4, 0, 1);
    }


    /**
     * Switches the device to the program at kNvmMemory4 for tone playback, storing the previous
     * program index in cachedActiveMemory, and makes sure Manufacturing is initialized. When the
     * device is already on kNvmMemory4 nothing is cached, so stopTone later restores whatever was
     * cached before, or 0 if nothing was.
     */
    public void prepareForTone(String uuid, CallbackContext callbackContext) {
        try {
            JSONObject devObj = getDeviceObj(uuid);

            String deviceStatus = (String)getDevProperty(devObj, "deviceStatus");

            devObj.put("prepareForToneCallback", callbackContext);
            if(deviceStatus.equals("connected")) {
                WirelessControl wirelessCtrl = (WirelessControl)getDevProperty(devObj, "wirelessCtrl");
                CommunicationAdaptor comAdaptor = (CommunicationAdaptor)getDevProperty(devObj, "comAdaptor");

                Integer curMemIndex = (Integer)getDevProperty(devObj, "curMemIndex");
                int program = curMemIndex;
                Product product = getProduct(uuid);

                // curMemIndex uses the same ordinal-minus-4 index, so this compares two values of
                // one scale.
                if(program != ParameterSpace.kNvmMemory4.ordinal()-4) {
                    devObj.put("cachedActiveMemory", program);
                    wirelessCtrl.setCurrentMemory(ParameterSpace.kNvmMemory4);
                }

                // Called for its side effect: the first call after a connect initializes
                // Manufacturing on this device's adaptor, so later playTone calls reuse it.
                Manufacturing mf = getManufacturing(uuid);

                JSONObject res = new JSONObject();
                res.put("deviceId", uuid);
                res.put("status", "success");

                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, res);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            } else {
                callbackFailed(uuid, "prepareForToneCallback", false);
            }
        } catch (Exception e) {
            e.printStackTrace();

            callbackFailed(uuid, "prepareForToneCallback", false);
        }
    }

    /**
     * Generates a tone through Manufacturing at options.hz and options.db and echoes both back. hz
     * and db are read before the status check, so leaving one out fails the call even for a
     * connected device.
     */
    public void playTone(String uuid, JSONObject options, CallbackContext callbackContext) {
        try {
            JSONObject devObj = getDeviceObj(uuid);

            String deviceStatus = (String)getDevProperty(devObj, "deviceStatus");

            int hz = options.getInt("hz");
            int db = options.getInt("db");

            devObj.put("playToneCallback", callbackContext);
            if(deviceStatus.equals("connected")) {

                Manufacturing mf = getManufacturing(uuid);
                mf.generateTone(hz, db);

                JSONObject res = new JSONObject();
                res.put("deviceId", uuid);
                res.put("status", "success");
                res.put("hz", hz);
                res.put("db", db);

                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, res);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            } else {
                callbackFailed(uuid, "playToneCallback", false);
            }
        } catch (JSONException | ArkException e) {
            e.printStackTrace();
            callbackFailed(uuid, "playToneCallback", false);
        }
    }

    /**
     * Stops the current tone and answers success. endOfToneFlag must be present in options,
     * because get throws when the key is absent, and that ends in a fail result.
     */
    public void stopTone(String uuid, JSONObject options, CallbackContext callbackContext) {
        try {
            JSONObject devObj = getDeviceObj(uuid);

            String deviceStatus = (String)getDevProperty(devObj, "deviceStatus");

            Integer endOfToneFlag = (Integer) options.get("endOfToneFlag");

            devObj.put("stopToneCallback", callbackContext);
            if(deviceStatus.equals("connected")) {
                WirelessControl wirelessCtrl = (WirelessControl) getDevProperty(devObj, "wirelessCtrl");
                CommunicationAdaptor comAdaptor = (CommunicationAdaptor) getDevProperty(devObj, "comAdaptor");

                Manufacturing mf = getManufacturing(uuid);

                mf.stopTone();

                // Only at the end of a tone sequence is the program cached by prepareForTone
                // restored; a cached 2 selects ParameterSpace.values()[6].
                if (endOfToneFlag != null && 1 == endOfToneFlag) {
                    Integer cachedActiveMemory = (Integer) getDevProperty(devObj, "cachedActiveMemory");
                    // The cached program is restored; a missing cached value falls back to program 0.
                    if(cachedActiveMemory == null) {
                        cachedActiveMemory = 0;
                    }
                    wirelessCtrl.setCurrentMemory(ParameterSpace.values()[cachedActiveMemory + 4]);
                }

                JSONObject res = new JSONObject();
                res.put("deviceId", uuid);
                res.put("status", "success");

                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, res);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            } else {
                callbackFailed(uuid, "stopToneCallback", false);
            }
        } catch (JSONException | ArkException e) {
            e.printStackTrace();
            callbackFailed(uuid, "stopToneCallback", false);
        }
    }


    /**
     * Requires status connected and a stored adaptor, then detectDevice and checkDevice, before
     * running initAndReadProductAsync with three stages: initialize, system NVM read,
     * current-program read. The success result is sent from there; every failure answers fail
     * without removing readCallback.
     */
    public void readParams(String uuid, CallbackContext callbackContext) {
        try {
            JSONObject devObj = getDeviceObj(uuid);
            devObj.put("readCallback", callbackContext);

            String deviceStatus = (String)getDevProperty(devObj, "deviceStatus");

            CommunicationAdaptor comAdaptor = (CommunicationAdaptor) getDevProperty(devObj, "comAdaptor");

            if(deviceStatus.equals("connected") && comAdaptor != null) {
                // Loads and caches the product model first, so a failure to build it lands in the
                // catch and answers fail.
                getProduct(uuid);

                comAdaptor.detectDevice();

                if(comAdaptor.checkDevice()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    initAndReadProductAsync(uuid, 0, 3);
                } else {

                    callbackFailed(uuid, "readCallback", false);
                }
            } else {
                callbackFailed(uuid, "readCallback", false);
            }
        } catch (Exception e) {
            LOG.i(TAG, "read param exception!!!");
            e.printStackTrace();

            callbackFailed(uuid, "readCallback", false);
        }
    }


    /**
     * Same checks as readParams, then reads all four programs; its six stages are initialize,
     * system NVM read and one read per program 0 to 3.
     */
    public void readAllParams(String uuid, CallbackContext callbackContext) {
        try {
            JSONObject devObj = getDeviceObj(uuid);
            devObj.put("readAllCallback", callbackContext);

            String deviceStatus = (String)getDevProperty(devObj, "deviceStatus");
            CommunicationAdaptor comAdaptor = (CommunicationAdaptor) getDevProperty(devObj, "comAdaptor");

            if(deviceStatus.equals("connected") && comAdaptor != null) {
                getProduct(uuid);

                comAdaptor.detectDevice();

                if(comAdaptor.checkDevice()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    initAndReadAllAsync(uuid, 0, 6);
                } else {

                    callbackFailed(uuid, "readAllCallback", false);
                }
            } else {
                callbackFailed(uuid, "readAllCallback", false);
            }

        } catch (Exception e) {
            e.printStackTrace();

            callbackFailed(uuid, "readAllCallback", false);
        }
    }

    /**
     * Same checks as readParams, then runs initAndSaveAllAsync with seven stages. programs holds
     * one settings object per 0-based program, and its length decides how many slots are written.
     */
    public void savePrograms(String uuid, JSONArray programs, CallbackContext callbackContext) {
        try {
            JSONObject devObj = getDeviceObj(uuid);
            devObj.put("saveParamsCallback", callbackContext);

            String deviceStatus = (String)getDevProperty(devObj, "deviceStatus");
            CommunicationAdaptor comAdaptor = (CommunicationAdaptor) getDevProperty(devObj, "comAdaptor");

            if(deviceStatus.equals("connected") && comAdaptor != null) {
                getProduct(uuid);

                comAdaptor.detectDevice();

                if(comAdaptor.checkDevice()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    initAndSaveAllAsync(uuid, programs, 0, 7);
                } else {

                    callbackFailed(uuid, "saveParamsCallback", false);
                }
            } else {
                callbackFailed(uuid, "saveParamsCallback", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure inside the save may leave the device muted, so the volume stored before
            // the save is put back before fail is answered.
            try {
                restoreVolumeAfterSave(getDeviceObj(uuid));
            } catch (Exception ve) {
                ve.printStackTrace();
            }
            callbackFailed(uuid, "saveParamsCallback", false);
        }
    }

    // Sets back the volume that a save muted, unless the current program's saved volume was set.
    private void restoreVolumeAfterSave(JSONObject devObj) throws JSONException, ArkException {
        // The key is cleared before the volume is set, so if both the success path and the failure
        // path run this, the volume is set only once.
        Integer volumeBeforeSave = (Integer)getDevProperty(devObj, "volumeBeforeSave");
        if(volumeBeforeSave != null) {
            devObj.put("volumeBeforeSave", null);
            ((WirelessControl)getDevProperty(devObj, "wirelessCtrl")).setVolume(volumeBeforeSave);
        }
    }

    //initAndSaveAllAsync
    private void initAndSaveAllAsync(String uuid, JSONArray programs, int stage, int totalStage) throws ArkException, JSONException, Exception {
        // Writes each object of programs to its NVM slot, reading the slot first when its cache
        // flag is unset, and writes the environmental classifier to system NVM using only the
        // first object processed. stage counts finished steps and totalStage drops by one for each
        // skipped step; both go into every progress report.
        JSONObject devObj = getDeviceObj(uuid);
        WirelessControl wirelessCtrl = (WirelessControl)getDevProperty(devObj, "wirelessCtrl");
        // Volume is dropped to 0 before writing, presumably so the user hears no jumps;
        // the saved volume of the current program is set after its write, else the volume before
        // the save comes back at its end or when it fails.
        devObj.put("volumeBeforeSave", wirelessCtrl.getVolume());
        wirelessCtrl.setVolume(0);
        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Unboxing throws NullPointerException when no connection or memory event has set
        // curMemIndex; savePrograms catches it, restores the volume and answers fail.
        Integer curMemIndex = (Integer)getDevProperty(devObj, "curMemIndex");
        int curProgram = curMemIndex;

        // Initialization runs once per connection; inited is reset to 0 by the disconnected event.
        int inited = isProductInited(devObj);
        if(1 != inited) {
            initProduct(uuid, stage, totalStage);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            stage++;
        } else {
            totalStage--;
        }

        Product product = getProduct(uuid);

        devObj.put("setParamsCallback", null);
        int programNum = programs.length();
        boolean first = true;
        // the current program is skipped in its own slot and written last
        for(int i = 0; i <= programNum; i++) {
            // Example with four programs and curProgram 1: i runs 0 to 4, p takes 0, 2 and 3, i=1
            // is skipped, and i=4 becomes p=1, so slots are written in the order 0, 2, 3, 1.
            int p = i;
            if(p != curProgram) {
                if(p == programNum) {
                    p = curProgram;
                }

                JSONObject params = programs.getJSONObject(p);

                /* 保存 params */
                Log.i(TAG, "set params for uuid:" + uuid);
                Log.i(TAG, params.toString());


                // A missing key leaves its field null and unchanged on the device.
                JSONArray bands = params.optJSONArray("bands");
                // opt returns null for an absent key. A present value that is not an Integer, such
                // as 1.0, throws ClassCastException and fails the whole save.
                Integer feedback = (Integer)params.opt("feedbackCancel");
                Integer nr = (Integer)params.opt("noiseReduction");
                Integer cr = (Integer)params.opt("compression");
                Integer ec = (Integer)params.opt("envClassifier");
                Integer volume = (Integer)params.opt("volume");

                // The system NVM step runs only for the first program processed, so only that
                // object's envClassifier counts; with curProgram 0 it comes from programs[1], and
                // if that object has none, no classifier is written.
                if(true == first) {
                    first = false;

                    if(ec != null) {
                        int systemNvmRead = isSystemNVMRead(devObj);
                        if(1 != systemNvmRead) {
                            readParameters(uuid, ParameterSpace.kSystemNvmMemory.ordinal()-4, stage, totalStage);
                            try {
                                Thread.sleep(LONG_WAIT_MS);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            stage++;
                        } else {
                            totalStage--;
                        }

                        Parameter pm = findParameter(product, ParameterSpace.kSystemNvmMemory.ordinal()-4, "X_EC_AutomaticMemory");
                        // Any nonzero envClassifier is stored as 1.
                        pm.setValue((ec == 0) ? 0 : 1);

                        // Writing system NVM sets systemNvmRead to 1 in writeParameters, so a
                        // later save skips the read.
                        writeParameters(uuid, ParameterSpace.kSystemNvmMemory.ordinal()-4, stage, totalStage);

                        stage++;

                        try {
                            Thread.sleep(LONG_WAIT_MS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }

                // A slot whose flag key is absent counts as unread, the same as a flag of 0.
                int paramNvmRead = isParamNVMRead(devObj, p);
                if(1 != paramNvmRead) {
                    // The read fills the model for slot p, so the whole-slot write below sends the
                    // device's own values for every field that params leaves out.
                    readParameters(uuid, p, stage, totalStage);
                    try {
                        Thread.sleep(LONG_WAIT_MS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    stage++;
                } else {
                    totalStage--;
                }

                Parameter pm;
                if (bands != null) {
                    int size = eqParamNames.size();
                    for (int j = 0; j < size; j++) {
                        List<String> eqPmName = eqParamNames.get(j);
                        // bands must hold at least seven entries; a shorter array makes getInt
                        // throw and the save fails partway, after earlier slots were already
                        // written.
                        int bandVal = bands.getInt(j);
                        int num = eqPmName.size();
                        for (int k = 0; k < num; k++) {
                            pm = findParameter(product, p, eqPmName.get(k));
                            pm.setValue(bandVal);
                        }
                    }
                }

                if (feedback != null) {
                    pm = findParameter(product, p, "X_FBC_Enable");
                    // Any nonzero feedbackCancel is stored as 1.
                    pm.setValue((feedback == 0) ? 0 : 1);
                }

                // Same level-to-depth table as setNR: 1 gives 0, 2 gives 6, 3 gives 9, 4 or more
                // gives 15.
                if (nr != null) {
                    int n = nr;
                    if (1 == n) {//Noise Reduction OFF
                        int size = nrParamName.size();
                        for (int j = 0; j < size; j++) {
                            pm = findParameter(product, p, nrParamName.get(j));
                            pm.setValue(0);
                        }
                        pm = findParameter(product, p, "X_NR_Enable");

                    } else if (2 == n) {//Noise Reduction Weak
                        pm = findParameter(product, p, "X_NR_Enable");

                        int size = nrParamName.size();
                        for (int j = 0; j < size; j++) {
                            pm = findParameter(product, p, nrParamName.get(j));
                            pm.setValue(6);
                        }
                    } else if (3 == n) {//Noise Reduction Medium
                        pm = findParameter(product, p, "X_NR_Enable");

                        int size = nrParamName.size();
                        for (int j = 0; j < size; j++) {
                            pm = findParameter(product, p, nrParamName.get(j));
                            pm.setValue(9);
                        }
                    } else if (4 <= n) {//Noise Reduction Strong
                        pm = findParameter(product, p, "X_NR_Enable");

                        int size = nrParamName.size();
                        for (int j = 0; j < size; j++) {
                            pm = findParameter(product, p, nrParamName.get(j));
                            pm.setValue(15);
                        }
                    }
                }

                // Same level-to-limit table as setCR: 1 gives 60, 2 gives 58, 3 gives 56, 4 or
                // more gives 54.
                if (cr != null) {
                    int c = cr;
                    if (1 == c) {//Compression Ratio - Mild Compression
                        int size = crParamName.size();
                        for (int j = 0; j < size; j++) {
                            pm = findParameter(product, p, crParamName.get(j));
                            pm.setValue(60);//60
                        }
                        pm = findParameter(product, p, "X_WDRC_Enable");

                    } else if (2 == c) {//Moderate Compression
                        pm = findParameter(product, p, "X_WDRC_Enable");

                        int size = crParamName.size();
                        for (int j = 0; j < size; j++) {
                            pm = findParameter(product, p, crParamName.get(j));
                            pm.setValue(58);//58
                        }
                    } else if (3 == c) {//Heavy Compression
                        pm = findParameter(product, p, "X_WDRC_Enable");

                        int size = crParamName.size();
                        for (int j = 0; j < size; j++) {
                            pm = findParameter(product, p, crParamName.get(j));
                            pm.setValue(56);
                        }
                    } else if (4 <= c) {//Peak Clipping
                        pm = findParameter(product, p, "X_WDRC_Enable");

                        int size = crParamName.size();
                        for (int j = 0; j < size; j++) {
                            pm = findParameter(product, p, crParamName.get(j));
                            pm.setValue(54);
                        }
                    }
                }

                // Writing an NVM slot sets its read flag only when p is curMemIndex; other slots
                // keep the flag that the read above set.
                writeParameters(uuid, p, stage, totalStage);
                stage++;
                try {
                    Thread.sleep(LONG_WAIT_MS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The current program is processed last, and its saved volume, when present,
                // replaces the muted volume; clearing volumeBeforeSave stops
                // restoreVolumeAfterSave from overriding it.
                if (p == curProgram && volume != null) {
                    wirelessCtrl.setVolume(volume);
                    devObj.put("volumeBeforeSave", null);
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Selects the current program again after all writes, then brings back the pre-save volume
        // unless a saved volume was already applied.
        wirelessCtrl.setCurrentMemory(ParameterSpace.values()[curProgram + 4]);
        restoreVolumeAfterSave(devObj);

        CallbackContext saveParamsCallback = (CallbackContext)getDevProperty(devObj, "saveParamsCallback");
        if(saveParamsCallback != null) {
            JSONObject res = new JSONObject();
            res.put("deviceId", uuid);
            res.put("status", "success");
            res.put("success", 1);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, res);
            pluginResult.setKeepCallback(true);
            saveParamsCallback.sendPluginResult(pluginResult);

            Log.i(TAG, "save programs successed!!" + uuid);
        }
    }

    /**
     * Writes the product model of a 1-based program to its NVM slot without changing the model
     * first; program 1 writes ParameterSpace.values()[4]. Answers success with the same 1-based
     * number.
     */
    public void writeParams(String uuid, int program, CallbackContext callbackContext) {
        try {
            JSONObject devObj = getDeviceObj(uuid);

            String deviceStatus = (String)getDevProperty(devObj, "deviceStatus");

            devObj.put("writeCallback", callbackContext);

            if(deviceStatus.equals("connected")) {
                writeParameters(uuid, program-1, 0, 1);

                JSONObject res = new JSONObject();
                res.put("deviceId", uuid);
                res.put("status", "success");
                res.put("program", program);

                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, res);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            } else {
                callbackFailed(uuid, "writeCallback", false);
            }
        } catch (Exception e) {
            e.printStackTrace();

            callbackFailed(uuid, "writeCallback", false);
        }
    }

    /**
     * Returns the product cached under "product", building it through getLibraryAndProduct on the
     * first call after a connect. A null product is not cached, so it is looked up again on every
     * call.
     */
    private Product getProduct(String uuid) throws ArkException, JSONException, Exception {
        JSONObject devObj = getDeviceObj(uuid);
        Product product = (Product)getDevProperty(devObj, "product");
        if(product == null) {
            product = getLibraryAndProduct(uuid);
        }

        return product;
    }

    /**
     * Creates a Manufacturing object at most once per connection and initializes it on the
     * device's adaptor; the disconnected event removes it.
     */
    private Manufacturing getManufacturing(String uuid) throws ArkException, JSONException {
        JSONObject devObj = getDeviceObj(uuid);
        Manufacturing mf = (Manufacturing)getDevProperty(devObj, "manufacturing");
        if(mf == null) {
            mf = productManager.getManufacturing();

            CommunicationAdaptor comAdaptor = (CommunicationAdaptor)getDevProperty(devObj, "comAdaptor");
            mf.initializeDevice(comAdaptor);
            devObj.put("manufacturing", mf);
        }

        return mf;
    }

    /**
     * An absent flag counts as 0, so a device never initialized or reset by a disconnect is
     * initialized again.
     */
    private int isProductInited(JSONObject devObj) {
        int inited = 0;

        Integer i = (Integer)getDevProperty(devObj, "inited");
        if(i != null) {
            inited = i;
        }
        return inited;
    }

    /**
     * An absent flag counts as 0, so system NVM is treated as unread.
     */
    private int isSystemNVMRead(JSONObject devObj) {
        int read = 0;

        Integer i = (Integer)getDevProperty(devObj, "systemNvmRead");
        if(i != null) {
            read = i;
        }

        return read;
    }

    /**
     * The key is paramNvmRead followed by the 0-based program, for example paramNvmRead2; an
     * absent key counts as unread.
     */
    private int isParamNVMRead(JSONObject devObj, int program) {
        int read = 0;

        Integer i = (Integer)getDevProperty(devObj, "paramNvmRead"+program);
        if(i != null) {
            read = i;
        }

        return read;
    }


    /**
     * Stages are initialize, system NVM read and current-program read, each skipped when its flag
     * is already 1. Example: device initialized and program cached gives totalStage 3, then 2, 1
     * and 0, no SDK read runs, and params come from the cached model.
     */
    private void initAndReadProductAsync(final String uuid, int stage, int totalStage) throws ArkException, JSONException, Exception {
        JSONObject devObj = getDeviceObj(uuid);

        CommunicationAdaptor comAdaptor = (CommunicationAdaptor) getDevProperty(devObj, "comAdaptor");

        //initialize the device
        int inited = isProductInited(devObj);
        if(1 != inited) {
            initProduct(uuid, stage, totalStage);

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            stage++;
        } else {
            totalStage--;
        }

        WirelessControl wirelessCtrl = (WirelessControl)getDevProperty(devObj, "wirelessCtrl");

        Integer curMemIndex = (Integer)getDevProperty(devObj, "curMemIndex");
        int program = curMemIndex;

        int systemNvmRead = isSystemNVMRead(devObj);
        systemNvmRead = 1;//hack here to avoid read data from soc
        if(1 != systemNvmRead) {
            readParameters(uuid, ParameterSpace.kSystemNvmMemory.ordinal()-4, stage, totalStage);

            try {
                Thread.sleep(LONG_WAIT_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            stage++;

        } else {
            totalStage--;
        }

        // curMemIndex must be set, since unboxing it above throws NullPointerException otherwise.
        int paramNvmRead = isParamNVMRead(devObj, program);
        if(1 != paramNvmRead) {
            //read the current memory
            readParameters(uuid, program, stage, totalStage);

            try {
                Thread.sleep(LONG_WAIT_MS);
            } catch (Exception e) {
                e.printStackTrace();
            }

            stage++;

        } else {
            totalStage--;
        }

        // Values come from the product model of program, filled by the read above or by an earlier
        // read or save.
        JSONObject params = getCurParams(uuid, program);

        Product product = getProduct(uuid);
        product.setCurrentMemory(program);

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        CallbackContext readCallback = (CallbackContext)getDevProperty(devObj, "readCallback");
        if(readCallback != null) {
            JSONObject res = new JSONObject();
            res.put("deviceId", uuid);
            res.put("status", "success");
            res.put("params", params);
            // Unlike the connected result, this reports the battery level from the wireless
            // control.
            res.put("battery", wirelessCtrl.getBatteryLevel());

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, res);
            pluginResult.setKeepCallback(true);
            readCallback.sendPluginResult(pluginResult);
        }
    }

    /**
     * Reads programs 0 to 3 in order, each only when its paramNvmRead flag is unset, and answers
     * with allParams indexed 0 to 3, whose program fields read 1 to 4.
     */
    private void initAndReadAllAsync(final String uuid, int stage, int totalStage) throws ArkException, JSONException, Exception {
        JSONObject devObj = getDeviceObj(uuid);

        CommunicationAdaptor comAdaptor = (CommunicationAdaptor) getDevProperty(devObj, "comAdaptor");

        //initialize the device
        int inited = isProductInited(devObj);
        if(1 != inited) {
            initProduct(uuid, stage, totalStage);

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            stage++;
        } else {
            totalStage--;
        }

        WirelessControl wirelessCtrl = (WirelessControl)getDevProperty(devObj, "wirelessCtrl");

        int systemNvmRead = isSystemNVMRead(devObj);
        systemNvmRead = 1;//hack here to avoid read data from soc
        if(1 != systemNvmRead) {
            readParameters(uuid, ParameterSpace.kSystemNvmMemory.ordinal()-4, stage, totalStage);

            try {
                Thread.sleep(LONG_WAIT_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            stage++;

        } else {
            totalStage--;
        }

        //foreach all the programs and read their settings.
        int paramNvmRead0 = isParamNVMRead(devObj, 0);
        // Each block below reads one slot when needed, then takes its values from the model; the
        // four blocks differ only in the program index.
        if(1 != paramNvmRead0) {
            readParameters(uuid, 0, stage, totalStage);

            try {
                Thread.sleep(LONG_WAIT_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            stage++;
        } else {
            totalStage--;
        }

        JSONObject params0 = getCurParams(uuid, 0);


        int paramNvmRead1 = isParamNVMRead(devObj, 1);
        if(1 != paramNvmRead1) {
            readParameters(uuid, 1, stage, totalStage);

            try {
                Thread.sleep(LONG_WAIT_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            stage++;
        } else {
            totalStage--;
        }

        JSONObject params1 = getCurParams(uuid, 1);


        int paramNvmRead2 = isParamNVMRead(devObj, 2);
        if(1 != paramNvmRead2) {
            readParameters(uuid, 2, stage, totalStage);

            try {
                Thread.sleep(LONG_WAIT_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            stage++;
        } else {
            totalStage--;
        }

        JSONObject params2 = getCurParams(uuid, 2);


        int paramNvmRead3 = isParamNVMRead(devObj, 3);
        if(1 != paramNvmRead3) {
            readParameters(uuid, 3, stage, totalStage);

            try {
                Thread.sleep(LONG_WAIT_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            stage++;
        } else {
            totalStage--;
        }

        JSONObject params3 = getCurParams(uuid, 3);


        CallbackContext readAllCallback = (CallbackContext)getDevProperty(devObj, "readAllCallback");
        if(readAllCallback != null) {
            JSONObject res = new JSONObject();
            JSONArray allParams = new JSONArray();
            // Each entry is placed at its program index, so the host can index allParams by
            // program minus 1.
            allParams.put(0, params0);
            allParams.put(1, params1);
            allParams.put(2, params2);
            allParams.put(3, params3);

            res.put("deviceId", uuid);
            res.put("status", "success");
            res.put("allParams", allParams);
            res.put("battery", wirelessCtrl.getBatteryLevel());

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, res);
            pluginResult.setKeepCallback(true);
            readAllCallback.sendPluginResult(pluginResult);
        }
    }

    /**
     * Finds a parameter by id in the product model for a program index. The indices for
     * kActiveMemory, kSystemActiveMemory and kUnspecifiedMemory return null, system NVM uses the
     * system memory, and any other index selects that item of the memory list. Callers call
     * setValue or getValue directly, so they must pass an NVM program or the system NVM index.
     */
    Parameter findParameter(Product product, int program, String name) throws ArkException {
        Parameter pm = null;
        if (ParameterSpace.kActiveMemory.ordinal()-4 == program ||
                ParameterSpace.kSystemActiveMemory.ordinal()-4 == program) {
            pm = null;
        } else if (ParameterSpace.kSystemNvmMemory.ordinal()-4 == program) {
            pm = product.getSystemMemory().getParameters().getById(name);

        } else if (ParameterSpace.kUnspecifiedMemory.ordinal()-4 == program) {
            pm = null;

        } else {
            // A missing memory list or memory item also yields null.
            ParameterMemoryList memList = product.getMemories();
            if(memList != null) {
                ParameterMemory mem = memList.getItem(program);
                if(mem != null) {
                    pm = mem.getParameters().getById(name);
                }
            }
        }

        return pm;
    }


    /**
     * Builds the host's settings view of one program from the product model: seven averaged EQ
     * bands, feedback enable, noise reduction and compression as levels 1 to 4, the device's
     * current volume, and the program as 1-based. envClassifier is not included.
     */
    private JSONObject getCurParams(String uuid, int program) throws ArkException, JSONException, Exception {
        JSONObject params = new JSONObject();

        JSONObject devObj = getDeviceObj(uuid);

        Product product = getProduct(uuid);

        WirelessControl wirelessCtrl = (WirelessControl)getDevProperty(devObj, "wirelessCtrl");

        int volume = (int)wirelessCtrl.getVolume();

        int size;
        int i;

        ArrayList<Integer> eqVals = new ArrayList<Integer>();
        int len = eqParamNames.size();
        for(int k = 0; k < len; k++) {
            List<String> eqParamName = eqParamNames.get(k);

            int eq = 0;
            size = eqParamName.size();
            for(i = 0 ; i < size; i++) {
                String name = eqParamName.get(i);

                Parameter pm = findParameter(product, program, name);
                eq += pm.getValue();
            }

            // Integer division runs before Math.round, so gains 3, 4 and 4 in a three-name group
            // give 11 / 3 = 3.
            eqVals.add(Math.round(eq / eqParamName.size()));
        }

        int fbc;
        Parameter pm = findParameter(product, program, "X_FBC_Enable");
        fbc = pm.getValue();//0 off

        int nr;
        nr = findParameter(product, program, "X_NR_Enable").getValue();
        nr = 1;
        if(1 == nr) {
            nr = 0;

            size = nrParamName.size();
            for(i = 0; i < size; i++) {
                String name = nrParamName.get(i);

                nr += findParameter(product, program, name).getValue();
            }

            // The average depth maps back to a level: above 13 is 4, 9 to 13 is 3, 6 to 8 is 2,
            // anything lower is 1; the depths 15, 9, 6 and 0 that setNR writes read back as 4, 3,
            // 2 and 1.
            nr = Math.round(nr/nrParamName.size());
            if(13 < nr) {
                nr = 4;
            } else if(8 < nr) {
                nr = 3;
            } else if(5 < nr){
                nr = 2;
            } else {
                nr = 1;
            }
        } else {
            nr = 1;//1 off
        }

        int cr = 0;
        cr = findParameter(product, program, "X_WDRC_Enable").getValue();
        cr = 1;
        if(1 == cr) {

            cr = 0;

            size = crParamName.size();
            for(i = 0; i < size; i++) {
                String name = crParamName.get(i);

                cr += (int)findParameter(product, program, name).getValue();
            }

            // The average limit maps back to a level: 54 or less is 4, 55 to 56 is 3, 57 to 58 is
            // 2, above 58 is 1; the limits 54, 56, 58 and 60 that setCR writes read back as 4, 3,
            // 2 and 1.
            cr = Math.round(cr/crParamName.size());//54-60
            if(54 >= cr) {
                cr = 4;
            } else if(56 >= cr) {
                cr = 3;
            } else if(58 >= cr){
                cr = 2;
            } else {
                cr = 1;
            }
        } else {
            cr = 1;//1 off
        }

        JSONArray bands = new JSONArray();
        size = eqVals.size();
        for(i = 0; i < size; i++) {
            Integer val = eqVals.get(i);
            bands.put(i, val.intValue());
        }
        params.put("bands", bands);
        // volume is the device's current volume, read once for this program, not a value stored
        // per program.
        params.put("volume", volume);
        params.put("program", program+1);
        params.put("feedbackCancel", fbc);
        params.put("compression", cr);
        params.put("noiseReduction", nr);

        return params;
    }

    /**
     * Returns null for an absent key instead of throwing, because JSONObject.get throws
     * JSONException then; callers cast the result and must check for null before using or unboxing
     * it.
     */
    private Object getDevProperty(JSONObject devObj, String name) {
        Object pro = null;
        try{
            pro = devObj.get(name);
        }catch(JSONException e){
        }

        return pro;
    }

    /**
     * Waits for an SDK operation, polling every 200 ms and posting progress with this stage and
     * totalStage, then posts a final full report. The operation is stored as asyncRes while it
     * runs so the disconnected event can cancel it.
     */
    private void loopResPostProgressCallback(AsyncResult res, String uuid, final String action, final int stage, final int totalStage) throws ArkException, JSONException {
        final JSONObject devObj = getDeviceObj(uuid);
        devObj.put("asyncRes", res);

        final CallbackContext onProgressCallback = (CallbackContext)getDevProperty(devObj, "onProgressCallback");

        // The loop ends on finish or on cancel; a cancel from the disconnected event ends it
        // early.
        while(!res.isIsFinished() && !res.isIsCanceled()) {
            try {
                Thread.sleep(200);
            } catch(Exception e) {
                e.printStackTrace();
            }

            if (onProgressCallback != null) {
                JSONObject obj = new JSONObject();
                obj.put("deviceId", uuid);
                obj.put("status", "progress");
                obj.put("action", action);
                obj.put("progressStep", res.getProgressValue());
                obj.put("totalStep", res.getProgressMaximum());
                obj.put("stage", stage);
                obj.put("totalStage", totalStage);

                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
                pluginResult.setKeepCallback(true);
                onProgressCallback.sendPluginResult(pluginResult);
            }
        }

        try {
            Thread.sleep(500);
        } catch(InterruptedException e) {
            e.printStackTrace();
        }

        // getResult is called whether the operation finished or was cancelled; any exception it
        // throws propagates to the caller before the flags there are set.
        res.getResult();
        devObj.put("asyncRes", null);

        if (onProgressCallback != null) {
            JSONObject obj = new JSONObject();
            obj.put("deviceId", uuid);
            obj.put("status", "progress");
            obj.put("action", action);
            // The final report sets progressStep to the maximum so that the host sees the stage
            // complete.
            obj.put("progressStep", res.getProgressMaximum());
            obj.put("totalStep", res.getProgressMaximum());
            obj.put("stage", stage);
            obj.put("totalStage", totalStage);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
            pluginResult.setKeepCallback(true);
            onProgressCallback.sendPluginResult(pluginResult);
        }
    }

    /**
     * Sleeps one second on the calling thread, then posts a 100 of 100 report for the stage from
     * the UI thread.
     */
    private void postProgressCallback(String uuid, final String action, final int stage, final int totalStage) throws ArkException, JSONException {
        final JSONObject devObj = getDeviceObj(uuid);
        final CallbackContext onProgressCallback = (CallbackContext)getDevProperty(devObj, "onProgressCallback");

        try {
            Thread.sleep(1000);
        } catch(InterruptedException e) {
            e.printStackTrace();
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (onProgressCallback != null) {
                        JSONObject obj = new JSONObject();
                        obj.put("deviceId", uuid);
                        obj.put("status", "progress");
                        obj.put("action", action);
                        obj.put("progressStep", 100);
                        obj.put("totalStep", 100);
                        obj.put("stage", stage);
                        obj.put("totalStage", totalStage);

                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
                        pluginResult.setKeepCallback(true);
                        onProgressCallback.sendPluginResult(pluginResult);
                    }
                } catch (JSONException e) {

                }
            }
        };

        // The report is sent from the activity's UI thread, not from the caller.
        cordova.getActivity().runOnUiThread(runnable);
    }

    /**
     * Starts an SDK read of the space values()[program+4], waits for it with progress reports,
     * then marks it read. If waiting throws, the flag is never set, so the space stays marked
     * unread.
     */
    private void readParameters(String uuid, int program, int stage, int totalStage) throws ArkException, JSONException, Exception {
        JSONObject devObj = getDeviceObj(uuid);
        CommunicationAdaptor comAdaptor = (CommunicationAdaptor) getDevProperty(devObj, "comAdaptor");

        Product product = getProduct(uuid);
        AsyncResult res = product.beginReadParameters(ParameterSpace.values()[program+4]);
        loopResPostProgressCallback(res, uuid, "readParam", stage, totalStage);

        // System NVM sets systemNvmRead; every other space sets paramNvmRead plus its index.
        if(program+4 == ParameterSpace.kSystemNvmMemory.ordinal()) {
            devObj.put("systemNvmRead", 1);
        } else {
            devObj.put("paramNvmRead"+program, 1);
        }
    }

    /**
     * Starts an SDK write of the space values()[program+4] and waits for it with progress reports,
     * then updates the cache flags for that space.
     */
    private void writeParameters(String uuid, int program, int stage, int totalStage) throws ArkException, JSONException, Exception {
        JSONObject devObj = getDeviceObj(uuid);
        CommunicationAdaptor comAdaptor = (CommunicationAdaptor) getDevProperty(devObj, "comAdaptor");

        Product product = getProduct(uuid);
        AsyncResult res = product.beginWriteParameters(ParameterSpace.values()[program+4]);

        loopResPostProgressCallback(res, uuid, "writeParam", stage, totalStage);

        // After the write, system active memory resets systemNvmRead, system NVM sets it, active
        // memory resets the flag of curMemIndex, and an NVM slot sets its flag only when it is
        // curMemIndex. With curMemIndex 2, writing program 2 sets paramNvmRead2 to 1, while
        // writing program 0 leaves paramNvmRead0 unchanged.
        if(program+4 == ParameterSpace.kSystemActiveMemory.ordinal()) {
            devObj.put("systemNvmRead", 0);
        } else if (program+4 == ParameterSpace.kSystemNvmMemory.ordinal()) {
            devObj.put("systemNvmRead", 1);
        } else if( program+4 == ParameterSpace.kActiveMemory.ordinal() ) {
            Integer curMemIndex = (Integer)getDevProperty(devObj, "curMemIndex");
            int curProgram = curMemIndex;

            devObj.put("paramNvmRead"+curProgram, 0);
        } else {
            Integer curMemIndex = (Integer)getDevProperty(devObj, "curMemIndex");
            int curProgram = curMemIndex;

            if(program == curProgram) {
                devObj.put("paramNvmRead"+curProgram, 1);
            }
        }
    }

    /**
     * Runs the SDK's device initialization on this device's adaptor with progress reports, then
     * sets inited so that the read and save flows skip this step until the next disconnect.
     */
    private void initProduct(String uuid, int stage, int totalStage) throws ArkException, JSONException, Exception {
        JSONObject devObj = getDeviceObj(uuid);
        CommunicationAdaptor comAdaptor = (CommunicationAdaptor) getDevProperty(devObj, "comAdaptor");
        Product product = getProduct(uuid);
        AsyncResult res = product.beginInitializeDevice(comAdaptor);
        loopResPostProgressCallback(res, uuid, "initialize", stage, totalStage);

        // Set only after the wait returns; a failure leaves inited unset, so the next read or save
        // tries again.
        devObj.put("inited", 1);
    }

    /**
     * Asks the adaptor for the device's library and product ids and builds the matching product
     * model through SDKSUtils. Only a non-null product is cached; a null one is returned to the
     * caller as is.
     */
    public Product getLibraryAndProduct(String uuid) throws ArkException, JSONException {
        JSONObject devObj = getDeviceObj(uuid);
        CommunicationAdaptor comAdaptor = (CommunicationAdaptor)getDevProperty(devObj, "comAdaptor");

        DeviceInfo deviceInfo = comAdaptor.detectDevice();

        int libId = deviceInfo.getLibraryId();
        int prodId = deviceInfo.getProductId();

        Context context = cordova.getActivity().getApplicationContext();
        // The application context is passed here, as in pluginInitialize.
        Product product = SDKSUtils.instance().extractProduct(context, libId, prodId);
        if(product != null) {
            devObj.put("product", product);
        }

        return product;
    }


    /**
     * Synchronized, so two threads asking for the same new uuid receive one shared object.
     * getJSONObject throws for an absent key, which is caught, and a new empty object is then
     * created and stored.
     */
    public synchronized JSONObject getDeviceObj(String uuid) throws JSONException {
        JSONObject devObj = null;
        try {
            devObj = devMap.getJSONObject(uuid);
        } catch( JSONException e ) {
        }

        if(devObj == null) {
            devObj = new JSONObject();
            devMap.put(uuid, devObj);
        }

        return devObj;
    }


    /**
     * Creates a fresh adaptor and wireless control for uuid, replacing any stored by an earlier
     * connect, and starts connecting. The connected or disconnected result reaches
     * connectStateCallback from the event thread, not from this method.
     */
    public void connect(String uuid, CallbackContext callbackContext) {
        try {
            JSONObject devObj = getDeviceObj(uuid);
            // a new start ... reset the asyncRes using
            devObj.put("asyncRes", null);

            devObj.put("connectStateCallback", callbackContext);

            // The adaptor verifies NVM writes and mutes the device while it communicates.
            CommunicationAdaptor comAdaptor = productManager.createWirelessCommunicationInterface(uuid);
            comAdaptor.setVerifyNvmWrites(true);
            comAdaptor.setMuteDuringCommunication(true);
            devObj.put("comAdaptor", comAdaptor);

            // The adaptor reports to the same event handler that the event thread drains; without
            // this, connection events for this device would not reach the host.
            comAdaptor.setEventHandler(productManager.getEventHandler());

            WirelessControl wirelessCtrl = productManager.getWirelessControl();
            wirelessCtrl.setCommunicationAdaptor(comAdaptor);

            devObj.put("wirelessCtrl", wirelessCtrl);


            // attempt to connect; the result arrives as a connection event
            comAdaptor.connect();

        } catch(JSONException | ArkException e ) {
            e.printStackTrace();
        }
    }

    //connectSilently
    public void connectSilently(String uuid) {
        // Reconnects with the adaptor stored by an earlier connect; without one, getDevProperty
        // returns null and the call throws NullPointerException out of this method.
        try {
            JSONObject devObj = getDeviceObj(uuid);

            CommunicationAdaptor comAdaptor = (CommunicationAdaptor)getDevProperty(devObj, "comAdaptor");
            comAdaptor.connect();

        } catch(JSONException | ArkException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the adaptor to disconnect. Resetting the device's flags and reporting disconnected to
     * the host are left to the disconnected event on the event thread.
     */
    public void disconnect(String uuid, final Integer clearBond) {
        try {
            JSONObject devObj = getDeviceObj(uuid);

            CommunicationAdaptor comAdaptor = (CommunicationAdaptor)getDevProperty(devObj, "comAdaptor");

            if(clearBond != null && 1 == clearBond) {
            }
            comAdaptor.disconnect();

        } catch(JSONException | ArkException e ) {
            e.printStackTrace();
        }
    }
    //clearBond, call this method when get the clearBond from js side
    public void clearBond(String uuid) {
        // Clears the bond table on the device, then puts the device into pairing mode; both need
        // the adaptor stored by connect.
        try {
            JSONObject devObj = getDeviceObj(uuid);
            CommunicationAdaptor comAdaptor = (CommunicationAdaptor)getDevProperty(devObj, "comAdaptor");
            comAdaptor.clearBondTableOnDevice();
            comAdaptor.enterPairingMode();

        } catch(JSONException | ArkException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Values of ConnectionState in connection events; the event thread acts only on CONNECTED and
     * DISCONNECTED.
     */
    static private final int CONNECTED = 3;
    static private final int CONNECTING = 2;
    static private final int DISCONNECTED = 1;
    static private final int DISCONNECTING = 0;
}
