/*
 * Answers two Cordova actions. "getDeviceInfo" sends back one JSON snapshot of the Android build,
 * its SDK levels, night mode and system bar heights in dp. "sendCmd" drives the native NDKHelper
 * routines for one device, keyed by the "dev_id" string. For most commands, processSendCmd calls a
 * native routine, uses pullData to read that id's native queue, repacks each byte array as a JSON
 * read/write instruction and replies with the callback kept open. devMap keeps one JSON object per
 * dev_id whose "params" are filled by step3 or autofit_all, and the adjust commands read and
 * update those params.
 */
package org.apache.cordova.device;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowInsets;

import com.galvefen.ear_magic.NDKHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides access to device information like the device's name, model and its OS.
 */
public class MyDevice extends CordovaPlugin {

    public static final String TAG = "MyDevice";

    public static String platform;                            // Device OS
    private static final String ANDROID_PLATFORM = "Android";
    private static final String AMAZON_PLATFORM = "amazon-fireos";
    /**
     * Compared case-sensitively with Build.MANUFACTURER in isAmazonDevice; only an exact match
     * selects the Amazon platform name.
     */
    private static final String AMAZON_DEVICE = "Amazon";

    //data:{MAC: device obj, }
    public JSONObject devMap;

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

        // A new map is made on each initialize, so params cached for any dev_id are lost and step3
        // must run again before the adjust commands.
        this.devMap = new JSONObject();

        super.initialize(cordova, webView);
    }

    /**
     * Returns the cached object for mac, or creates, stores and returns an empty one.
     * getJSONObject throws when the key is absent or its value is not an object, and that
     * exception is swallowed here, so a non-object value under mac is replaced.
     */
    public JSONObject getDeviceObj(String mac) throws JSONException {
        JSONObject obj = null;
        try {
            obj = this.devMap.getJSONObject(mac);
        } catch (JSONException e) {

        }

        if (obj == null) {
            obj = new JSONObject();
            this.devMap.put(mac, obj);
        }
        return obj;
    }

    /**
     * Executes the request.
     *
     * @param action            The action to execute.
     * @param args              JSONArry of arguments for the plugin.
     * @param callbackContext   The callback context from which we were invoked.
     */


    @Override
    public boolean execute(String action,  JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("getDeviceInfo".equals(action)) {
            // The first argument must be an object with a boolean "withUUID"; if it is missing,
            // JSONException propagates to Cordova and no success is sent.
            Boolean withUUID = args.getJSONObject(0).getBoolean("withUUID");
            JSONObject r = new JSONObject();
            if (withUUID) {
                r.put("uuid", this.getUuid());
            }

            Context ctx = cordova.getContext();
            Context appCtx = ctx.getApplicationContext();
            //取出targetSdkVersion，作为COMPILE_SDK_VERSION返回
            int compileSdkVersion = appCtx.getApplicationInfo().targetSdkVersion;

            int nightModeFlags =
                    cordova.getContext().getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;
            // The mask leaves only the night bits of uiMode. Each listed case writes both SDK
            // fields, and UNDEFINED reports dark_mode false like NO. Any other masked value leaves
            // COMPILE_SDK_VERSION, SDK_VERSION and dark_mode out of the result.
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    // Night mode is active, we're using dark theme

                    r.put("COMPILE_SDK_VERSION", compileSdkVersion);
                    r.put("SDK_VERSION", Build.VERSION.SDK_INT);

                    r.put("dark_mode", true);
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    // Night mode is not active, we're using the light theme

                    r.put("COMPILE_SDK_VERSION", compileSdkVersion);
                    r.put("SDK_VERSION", Build.VERSION.SDK_INT);
                    r.put("dark_mode", false);
                    break;

                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    r.put("COMPILE_SDK_VERSION", compileSdkVersion);
                    r.put("SDK_VERSION", Build.VERSION.SDK_INT);

                    r.put("dark_mode", false);
                    break;
            }

            r.put("version", this.getOSVersion());
            r.put("platform", this.getPlatform());
            r.put("model", this.getModel());
            r.put("manufacturer", this.getManufacturer());

            r.put("product", this.getProductName());
            r.put("device", this.getDeviceName());

            r.put("isVirtual", this.isVirtual());
            r.put("serial", this.getSerialNumber());

            //获取StatusBar和NavigateBar的高度
            r.put("statusBarHeight", this.pxToDp(ctx, this.getStatusBarHeight(ctx)));
            // Both heights come back in pixels, from window insets or system dimen resources, and
            // pxToDp divides them by density. For example, 72 px at density 3.0 gives 24. On API
            // 23 and up the context must be an Activity because of the cast in the height helpers.
            r.put("navigateBarHeight", this.pxToDp(ctx, this.getNavigationBarHeight(ctx)));
            // Sends one result without keepCallback, unlike the sendCmd replies.
            callbackContext.success(r);
        } else if ("sendCmd".equals(action)) {
            // Only the first argument object is used. When processSendCmd returns on a native
            // error or a caught exception, it sends nothing, yet execute still returns true.
            this.processSendCmd(args.getJSONObject(0), callbackContext);
        } else {
            // false tells Cordova that the action is not handled by this plugin.
            return false;
        }

        return true;
    }

    /**
     * Asks the native side for the queue size of mac and fetches each index from 0 to size-1. Null
     * entries are skipped, so the list can be shorter than size, and a size of zero or less yields
     * an empty list.
     */
    public List<byte[]> pullData(String mac) {
        int size = NDKHelper.HFKGetQueueSize(mac);
        int i = 0;
        List<byte[]> bytel = new ArrayList<byte[]>();
        while (i < size) {
            byte[] bt = NDKHelper.HFGetQueueData(mac, i);
            //不能传null 给callbackContext.success(JSONArray)
            if (bt != null) {
                bytel.add(bt);
            }

            i++;
        }
        return bytel;
    }

    private byte[] listToByte(List<Integer> bytel) {
        if (bytel == null || bytel.size() < 0) return null;

        byte[] bytearrary = new byte[bytel.size()];

        int i = 0;

        Iterator<Integer> it = bytel.iterator();
        while (it.hasNext()) {
            Integer e = it.next();
            // byteValue keeps only the low 8 bits, so 200 becomes -56 and 300 becomes 44.
            bytearrary[i++] = e.byteValue();
        }
        return bytearrary;
    }

    /**
     * Converts each array element to an int and casts it to a byte, keeping its low 8 bits. An
     * element that cannot be read as an int is logged and stored as 0, so [255, "x", 16] becomes
     * {-1, 0, 16}. A null array returns null.
     */
    private byte[] jsonArrToByte(JSONArray bufj) {
        if (bufj == null || bufj.length() < 0) return null;

        byte[] bbuf = new byte[bufj.length()];
        int i = 0;
        int l = bufj.length();

        for (i = 0; i < l; i++) {
            try {
                bbuf[i] = (byte) bufj.getInt(i);
            } catch (JSONException e1) {
                e1.printStackTrace();
                bbuf[i] = 0x00;
            }

        }

        return bbuf;
    }

    /**
     * Dispatches on params "cmd". Commands that produce native output set need_to_send and bytel,
     * and the block at the end turns them into one reply. step3 and notify send their reply inside
     * their own branch. Every native failure (a negative return) is logged and returns with no
     * reply.
     */
    public void processSendCmd(JSONObject params, CallbackContext callbackContext) {
        try {
            // Both keys are required; a missing one throws JSONException, which is printed by the
            // outer catch and no reply is sent.
            String cmd = params.getString("cmd");
            String mac = params.getString("dev_id");
            // Stays false for step3, notify and any unknown cmd, so the packing block below is
            // skipped for them.
            Boolean need_to_send = false;
            List<byte[]> bytel = null;

            if (cmd.equals("step1")) {
                need_to_send = true;
                // Allocation must succeed before the queue for mac is read; on a negative return
                // nothing is sent.
                int ret = NDKHelper.HFAllocateDevice(mac);
                if (ret < 0) {
                    LOG.i("NDKHelper", "HFAllocateDevice err:" + ret);
                    return;
                }
                //data:[bytes...]
                bytel = this.pullData(mac);

                LOG.i("NDKHelper", "Queue size:" + bytel.size());
            } else if (cmd.equals("step2")) {
                // This inner catch swallows JSONException without logging, so a missing "ha_buf"
                // ends the command silently with no reply.
                try {
                    JSONArray bufj = params.getJSONArray("ha_buf");

                    int ret = NDKHelper.HFConnectParse(mac,this.jsonArrToByte(bufj));
                    if (ret < 0) {
                        LOG.i("NDKHelper", "HFConnectParse err:" + ret);
                        return;
                    }

                    // The profile read runs only after the connect parse succeeded, and the queue
                    // is read only after both calls returned zero or more.
                    ret = NDKHelper.HFProfileRead(mac);
                    if (ret < 0) {
                        LOG.i("NDKHelper", "HFProfileRead err:" + ret);
                        return;
                    }

                    bytel = this.pullData(mac);
                    need_to_send = true;

                    LOG.i("NDKHelper", "Step 2!!");
                } catch (JSONException e1) {

                }

            } else if (cmd.equals("step3")) {
                try {
                    JSONArray bufj = params.getJSONArray("ha_buf2");

                    // Parses the second buffer, "ha_buf2". Its failures, like those of the dump
                    // parse below, reach the silent inner catch.
                    int ret = NDKHelper.HFProfileParse(mac,this.jsonArrToByte(bufj));
                    if (ret < 0) {
                        LOG.i("NDKHelper", "HFProfileParse err:" + ret);
                        return;
                    }

                    // Creates the cache entry for mac if it does not exist yet.
                    JSONObject deviceObj = this.getDeviceObj(mac);
                    String dump = NDKHelper.HFDumpDevice(mac);
                    JSONObject json = null;

                    LOG.i("NDKHelper", "Step 3!!");
                    LOG.i("NDKHelper", "JSON String begin:");
                    // The dump is parsed before it is logged, so a dump that is not valid JSON is
                    // never logged and no reply is sent.
                    json = new JSONObject(dump);
                    LOG.i("NDKHelper", dump);
                    JSONObject response = new JSONObject();
                    String s = "success";
                    response.put("status", s);
                    //把设备的格式转成自定义格式
                    JSONObject ret_params = this.getHAParams(json);
                    response.put("params", ret_params);
                    // The same params object goes into the reply and the cache. Later adjust
                    // commands change this cached object in place.
                    deviceObj.put("params", ret_params);

                    if (callbackContext != null) {
                        PluginResult result = new PluginResult(PluginResult.Status.OK, response);

                        // keepCallback leaves the JavaScript callback open so that later results
                        // can still be delivered through it.
                        result.setKeepCallback(true);
                        callbackContext.sendPluginResult(result);
                        // This clears only the local parameter; Cordova's callback itself is not
                        // affected.
                        callbackContext = null;
                    }
                    // Returning here skips the packing block, so step3 replies with status and
                    // params only.
                    return;
                } catch (JSONException e1) {

                }
            } else if (cmd.equals("volume_adjust")) {
                //左右声道音量时，进来
                JSONObject deviceObj = this.getDeviceObj(mac);

                int volume = params.getInt("volume");
                int index = params.getInt("program_index");
                // Needs the params cached by step3 or autofit_all; without them getJSONObject
                // throws, the outer catch prints it and no reply is sent.
                JSONObject programParam = deviceObj.getJSONObject("params").getJSONArray("programs").getJSONObject(index);
                // The cache is updated before HFSetVolume runs, so it keeps the new volume even
                // when the native call fails.
                programParam.put("current_volume", volume); //保存最新配置的值到APP侧
                int ret = NDKHelper.HFSetVolume(mac, volume);

                if (ret < 0) {
                    LOG.i("NDKHelper", "HFSetVolume err:" + ret); //if action "volume_adjust" err
                    return;
                }

                bytel = this.pullData(mac);

                need_to_send = true;
            } else if (cmd.equals("notify")) {
                JSONArray bufj = params.getJSONArray("data50");

                // Bytes from "data50" go to the native parser. On success the reply holds only the
                // status, with no instruction list.
                int ret = NDKHelper.HFParseBLENotify(mac, this.jsonArrToByte(bufj));

                if (ret < 0) {
                    //错误返回小于0
                    LOG.i("NDKHelper", "HFParseBLENotify err:" + ret);
                    return;
                }

                JSONObject response = new JSONObject();
                String s = "success";
                response.put("status", s);

                LOG.i("NDKHelper", "HFParseBLENotify done!!!!" + ret);

                if (callbackContext != null) {
                    PluginResult result = new PluginResult(PluginResult.Status.OK, response);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                    callbackContext = null;
                }
            } else if (cmd.equals("active_puretone")) {
                int ret = NDKHelper.HFTuneActive(mac);

                if (ret < 0) {
                    //错误返回小于0
                    LOG.i("NDKHelper", "HFTuneActive err:" + ret);
                    return;
                }

                LOG.i("NDKHelper", "HFTuneActive done!!" + ret);
                need_to_send = true;
                bytel = this.pullData(mac);

            } else if (cmd.equals("pause_puretone")) {
                // Pause and stop both call HFTune with zero for the second and third arguments and
                // differ only in the last one, 10000 here versus 10 below.
                int ret = NDKHelper.HFTune(mac, 0, 0, 10000);

                if (ret < 0) {
                    //错误返回小于0
                    LOG.i("NDKHelper", "pause_puretone HFTune err:" + ret);
                    return;
                }

                LOG.i("NDKHelper", "pause_puretone HFTune done!!" + ret);
                need_to_send = true;
                bytel = this.pullData(mac);
            } else if (cmd.equals("stop_puretone")) {
                int ret = NDKHelper.HFTune(mac, 0, 0, 10);

                if (ret < 0) {
                    //错误返回小于0
                    LOG.i("NDKHelper", "stop_puretone HFTune err:" + ret);
                    return;
                }

                LOG.i("NDKHelper", "stop_puretone HFTune done!!" + ret);
                need_to_send = true;
                bytel = this.pullData(mac);
            } else if (cmd.equals("play_puretone")) {
                // Unlike pause and stop, all three tune values come straight from params; a
                // missing key throws and nothing is sent.
                int ret = NDKHelper.HFTune(mac,
                        params.getInt("freq"), params.getInt("level"), params.getInt("duration"));

                if (ret < 0) {
                    //错误返回小于0
                    LOG.i("NDKHelper", "play_puretone HFTune err:" + ret);
                    return;
                }

                LOG.i("NDKHelper", "play_puretone HFTune done!!" + ret);
                need_to_send = true;
                bytel = this.pullData(mac);
            } else if (cmd.equals("band_adjust")) {
                int [] eqs = null;
                JSONArray eq = params.getJSONArray("eq");
                eqs = new int[eq.length()];

                int i = 0;
                int l = eq.length();
                int index = params.getInt("program_index"); //EQ程序下标

                // Reads the cached program at program_index; this needs step3 to have filled
                // params for mac.
                JSONObject programParam = this.getDeviceObj(mac).getJSONObject("params").getJSONArray("programs").getJSONObject(index);

                for (i = 0; i < l; i++) {
                    eqs[i] = eq.getInt(i);
                    // Each new EQ value is also written into the cached program's "eq" array at
                    // the same index, which extends the array if the input is longer.
                    programParam.getJSONArray("eq").put(i, eqs[i]); //重要，把APP上最新调节的EQ在本地进行缓存
                }

                // The remaining values come from the cached program, so they reflect the latest
                // volume, ENR and other adjust commands, not values sent with this request.
                int ret = NDKHelper.HFAlgorithmAdjust(mac, eqs, programParam.getInt("current_volume"), programParam.getInt("enr_level"),
                        programParam.getInt("wind_level"), programParam.getDouble("epd_level"), programParam.getInt("iss_level"));
                if (ret < 0) {
                    //错误返回小于0
                    LOG.i("NDKHelper", "band_adjust HFAlgorithmAdjust err:" + ret);
                    return;
                }

                LOG.i("NDKHelper", "band_adjust HFAlgorithmAdjust done!!" + ret);
                need_to_send = true;
                bytel = this.pullData(mac);
            } else if (cmd.equals("input_source_adjust")) {
                JSONObject deviceObj = this.getDeviceObj(mac);

                int input_source = params.getInt("input_source");
                int index = params.getInt("program_index");
                // Like the volume, DFBC, ENR and ISS branches, this writes the new value into the
                // cached program before calling the native setter.
                JSONObject programParam = deviceObj.getJSONObject("params").getJSONArray("programs").getJSONObject(index);
                programParam.put("input_source", input_source); //保存最新配置的值到APP侧
                int ret = NDKHelper.HFInputSourceAdjust(mac, input_source);

                if (ret < 0) {
                    //错误返回小于0
                    LOG.i("NDKHelper", "HFInputSourceAdjust err:" + ret);
                    return;
                }

                bytel = this.pullData(mac);

                need_to_send = true;
            } else if (cmd.equals("dfbc_level_adjust")) {
                JSONObject deviceObj = this.getDeviceObj(mac);

                int dfbc_level = params.getInt("dfbc_level");
                int index = params.getInt("program_index");
                JSONObject programParam = deviceObj.getJSONObject("params").getJSONArray("programs").getJSONObject(index);
                programParam.put("dfbc_level", dfbc_level); //保存最新配置的值到APP侧
                int ret = NDKHelper.HFDFBCAdjust(mac, dfbc_level);

                if (ret < 0) {
                    //错误返回小于0
                    LOG.i("NDKHelper", "HFDFBCAdjust err:" + ret);
                    return;
                }

                bytel = this.pullData(mac);

                need_to_send = true;
            } else if (cmd.equals("enr_level_adjust")) {
                JSONObject deviceObj = this.getDeviceObj(mac);
                int enr_level = params.getInt("enr_level");
                int index = params.getInt("program_index");
                JSONObject programParam = deviceObj.getJSONObject("params").getJSONArray("programs").getJSONObject(index);
                programParam.put("enr_level", enr_level); //保存最新配置的值到APP侧
                int ret = NDKHelper.HFSetENR(mac, enr_level);

                if (ret < 0) {
                    //错误返回小于0
                    LOG.i("NDKHelper", "HFSetENR err:" + ret);
                    return;
                }

                bytel = this.pullData(mac);
                need_to_send = true;
            } else if (cmd.equals("iss_level_adjust")) {
                JSONObject deviceObj = this.getDeviceObj(mac);

                int iss_level = params.getInt("iss_level");
                int index = params.getInt("program_index");
                JSONObject programParam = deviceObj.getJSONObject("params").getJSONArray("programs").getJSONObject(index);
                programParam.put("iss_level", iss_level); //保存最新配置的值到APP侧 ISS
                int ret = NDKHelper.HFSetISS(mac, iss_level);

                if (ret < 0) {
                    //错误返回小于0
                    LOG.i("NDKHelper", "HFSetISS err:" + ret);
                    return;
                }

                bytel = this.pullData(mac);
                need_to_send = true;
            } else if (cmd.equals("autofit_all")) {
                JSONArray eq = params.getJSONArray("acs");
                int [] acs = new int[eq.length()];
                int i = 0;
                int l = eq.length();

                for (i = 0; i < l; i++) {
                    acs[i] = eq.getInt(i);
                }
                // Only the first five "acs" values are passed and the extra ones are ignored. With
                // fewer than five, the array access throws, the generic catch prints it and
                // nothing is sent.
                int ret = NDKHelper.HFAutoFitAll(mac, 0, acs[0], acs[1], acs[2], acs[3], acs[4]);
                if (ret < 0) {
                    LOG.i("NDKHelper", "band_adjust HFAutoFitAll err:" + ret);
                    return;
                }

                LOG.i("NDKHelper", "band_adjust HFAutoFitAll done!!" + ret);
                need_to_send = true;
                bytel = this.pullData(mac);
            } else if (cmd.equals("reset")) {
                String dir = params.getString("dir").substring(7);  //file://abcd --> abcd
                String lang = params.getString("name");

                // The root directory must be set first; if that fails, HFReset is not attempted.
                int ret = NDKHelper.HFKrSetRootDir(dir);
                if (ret < 0) {
                    //错误返回小于0
                    LOG.i("NDKHelper", "reset HFKrSetRootDir err:" + ret);
                    return;
                }

                LOG.i("NDKHelper", "reset HFKrSetRootDir done!!" + ret);
                ret = NDKHelper.HFReset(mac, lang);
                if (ret < 0) {
                    //错误返回小于0
                    LOG.i("NDKHelper", "reset HFReset err:" + ret);
                    return;
                }

                LOG.i("NDKHelper", "reset HFReset done!!" + ret);
                need_to_send = true;
                bytel = this.pullData(mac);
            }

            // Each queued byte array becomes one instruction object. Byte 4 holds the type, bytes
            // from offset 8 on are the payload, and for reads, byte 6 holds the length.
            if (need_to_send) {
                JSONObject object = new JSONObject();
                JSONArray cmds = new JSONArray();

                if (bytel != null) {
                    int i = 0;
                    int l = bytel.size();
                    for (i = 0; i < l; i++) {
                        byte[] bys = bytel.get(i);

                        LOG.i("NDKHelper", "Bytes:");

                        for (int j = 0, l2 = bys.length; j < l2; j++) {
                            LOG.i("NDKHelper", "b" + j + ":" + bys[j]);
                        }
                        LOG.i("NDKHelper", "===========");

                        JSONObject ins = new JSONObject();
                        int rd_len = 0; //先赋初值
                        ins.put("type", bys[4]);
                        // For types 1 and 2 the payload length is the array length minus the 8
                        // header bytes: a 20-byte array gives wr_len 12 and copies bytes 8 to 19.
                        if (1 == bys[4] || 2 == bys[4]) {   //write cmd only
                            rd_len = bys.length - 8;
                            ins.put("wr_len", rd_len);
                            ins.put("rd_len", 0);
                        } else { //read cmd only
                            // For every other type the length comes from byte 6 as a signed byte.
                            // If the array is shorter than 8 + rd_len, the missing data entries
                            // are filled with 0; an 8-byte array with byte 6 set to 4 gives data
                            // [0,0,0,0].
                            rd_len = bys[6];
                            ins.put("rd_len", rd_len);
                            ins.put("wr_len", 0);
                        }

                        JSONArray data = new JSONArray();

                        for (int k = 0; k < rd_len; k++) {
                            if ((k + 8) < bys.length) {
                                data.put(bys[k + 8]);
                            } else {
                                data.put(0x00);
                            }

                        }

                        ins.put("data", data);
                        cmds.put(ins);
                    }
                }

                String s = "success";
                object.put("status", s);
                object.put("cmd", cmds);

                // autofit_all also refreshes the cached params from a fresh dump, so its reply
                // holds both the cmd list and params.
                if (cmd.equals("autofit_all")) {
                    String dump = NDKHelper.HFDumpDevice(mac);
                    JSONObject deviceObj = this.getDeviceObj(mac);
                    JSONObject json = null;

                    json = new JSONObject(dump);
                    LOG.i("NDKHelper", dump);

                    //把设备的格式转成自定义格式
                    JSONObject ret_params = this.getHAParams(json);
                    object.put("params", ret_params);
                    deviceObj.put("params", ret_params);
                }

                // Sends one result with keepCallback set, as the step3 and notify branches do.
                if (callbackContext != null) {
                    PluginResult result = new PluginResult(PluginResult.Status.OK, object);

                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                    callbackContext = null;
                }
            }
        } catch (JSONException e) {
            // All failures end here after printing the stack trace; nothing is sent back.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the plugin's params shape from the native dump. Any missing key throws, and that
     * exception is swallowed, so the result is partly filled. Because "programs" is added last,
     * any failure leaves it out; for example, without "volume_step" only the index, count and
     * volume bounds remain.
     */
    public JSONObject getHAParams(JSONObject dump) {
        JSONObject ret_params = new JSONObject();

        try {
            ret_params.put("cur_program_index", dump.get("current_program")); //当前设置的EQ下标
            JSONArray programs = dump.getJSONArray("programs");

            ret_params.put("program_count", programs.length()); //程序总数

            ret_params.put("volume_min", dump.getJSONArray("volume_min").get(0)); //最小音量，只取第一个
            ret_params.put("volume_max", dump.getJSONArray("volume_max").get(0)); //最大音量，只取第一个
            ret_params.put("volume_step", dump.get("volume_step")); //音量步长

            int i = 0;
            int l = programs.length();

            JSONArray ret_programs = new JSONArray();

            for (i = 0; i < l; i++) {

                JSONObject p = new JSONObject();
                //除了current_program和program_index，其它都有
                JSONObject vp = programs.getJSONObject(i);

                p.put("th1", vp.get("th1"));               //软阈值
                p.put("th2", vp.get("th2"));                        //硬阈值
                p.put("r1", vp.get("r1"));                         //软压缩率
                p.put("r2", vp.get("r2"));                          //硬压缩率
                p.put("mpo_threshold", vp.get("mpo_threshold"));  //MPO阀值
                // get returns the dump's own array object, and band_adjust later writes into this
                // same "eq" array through the cache.
                p.put("eq", vp.get("eq"));
                p.put("input_source", vp.get("input_source"));
                p.put("epd_level", vp.get("epd_level"));
                p.put("enr_level", vp.get("enr_level"));
                p.put("wind_level", vp.get("wind_level"));
                p.put("dfbc_level", vp.get("dfbc_level"));
                p.put("iss_level", vp.get("iss_level"));
                p.put("current_volume", vp.get("current_volume"));

                ret_programs.put(p);
            }

            ret_params.put("programs", ret_programs);
        } catch (JSONException e1) {

        }
        return ret_params;
    }


    /**
     * Get the OS name.
     *
     * @return
     */

    public String getPlatform() {
        String platform;
        if (isAmazonDevice()) {
            platform = AMAZON_PLATFORM;
        } else {
            platform = ANDROID_PLATFORM;
        }
        return platform;
    }

    /**
     * Get the device's Universally Unique Identifier (UUID).
     *
     * @return
     */

    public String getUuid() {
        // Reads the ANDROID_ID secure setting through the Activity's content resolver.
        String uuid = Settings.Secure.getString(this.cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        return uuid;
    }


    public String getModel() {
        String model = android.os.Build.MODEL;
        return model;
    }


    public String getProductName() {
        String productname = android.os.Build.PRODUCT;
        return productname;
    }


    public String getManufacturer() {
        String manufacturer = android.os.Build.MANUFACTURER;
        return manufacturer;
    }


    public String getDeviceName() {
        String device = android.os.Build.DEVICE;
        return device;
    }


    public String getSerialNumber() {
        String serial = android.os.Build.SERIAL;
        return serial;
    }

    /**
     * Get the OS version.
     *
     * @return
     */

    public String getOSVersion() {
        String osversion = android.os.Build.VERSION.RELEASE;
        return osversion;
    }


    public String getSDKVersion() {
        // Returns the API level in its older string form, while getDeviceInfo reports
        // Build.VERSION.SDK_INT instead.
        @SuppressWarnings("deprecation")
        String sdkversion = android.os.Build.VERSION.SDK;
        return sdkversion;
    }
    
    public String getTimeZoneID() {
        TimeZone tz = TimeZone.getDefault();
        return (tz.getID());
    }


    public boolean isAmazonDevice() {
        if(android.os.Build.MANUFACTURER.equals(AMAZON_DEVICE)) {
            return true;
        }

        return false;
    }


    public boolean isVirtual() {
        // Treats the build as virtual when FINGERPRINT contains "generic" or PRODUCT contains
        // "sdk".
        return android.os.Build.FINGERPRINT.contains("generic") ||
                android.os.Build.PRODUCT.contains("sdk");
    }

    /**
     * On API 23 and up, casts ctx to Activity and uses the top system window inset. The root
     * insets are null before the decor view is attached, and in that case, like on older APIs, it
     * falls back to the named system dimen. The result is in pixels.
     */
    public static int getStatusBarHeight(Context ctx) {
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity act = (Activity) ctx;
            WindowInsets insets = act.getWindow().getDecorView().getRootWindowInsets();

            if (insets != null) {
                result = insets.getSystemWindowInsetTop();
                return result;
            }
        }

        //按固定名字从系统资源中获取
        result = getSystemSize(ctx, "status_bar_height");
        return result;
    }

    /**
     * Works like getStatusBarHeight but uses the bottom inset and the "navigation_bar_height"
     * resource.
     */
    public static int getNavigationBarHeight(Context ctx) {
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity act = (Activity) ctx;
            WindowInsets insets = act.getWindow().getDecorView().getRootWindowInsets();

            if (insets != null) {
                result = insets.getSystemWindowInsetBottom();
                return result;
            }
        }

        //按固定名字从系统资源中获取
        result = getSystemSize(ctx, "navigation_bar_height");

        return result;
    }

    /**
     * Divides pixels by the display density and rounds: 63 px at density 2.625 gives 24.
     */
    public int pxToDp(final Context context, int r) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(r / scale);
    }

    private static int getSystemSize(Context context, String sizeType) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no android dimen has this name, and the method then returns
        // 0.
        int resourceId = resources.getIdentifier(sizeType, "dimen", "android");
        int size = 0;
        if (resourceId > 0) {
            size = resources.getDimensionPixelSize(resourceId);
        }
        return size;
    }
}
