/*
 * Runs the MyDevice plugin's sendCmd action through a CordovaHost under Robolectric and checks the
 * JSON of each reply. Every test except the error test first runs the handshake. In the handshake,
 * step1 gets a read frame, step2 takes the connect bytes, and step3 takes the program bytes and
 * returns the parsed params, which the plugin keeps per dev_id in devMap. Later commands answer
 * with a "cmd" array of frames, each with type, rd_len, wr_len and data, and some also return
 * params. Each test uses its own dev_id.
 */
package org.apache.cordova.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldetra.hearing.CordovaHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MyDevice sendCmd through the app, with the jnilib stand-in behind NDKHelper. */
@RunWith(RobolectricTestRunner.class)
public class MyDeviceSendCmdTest {
    // two programs: count, current program, volume step, volume_min of each, volume_max of each
    static final String CONNECT = "[2,0,1,0,0,10,12]";
    // th1 th2 r1 r2 mpo input_source epd enr wind dfbc iss volume, then five eq gains; per program
    static final String PROGRAMS = "[45,70,15,30,100,0,1,2,1,1,0,5,3,4,5,6,7,"
            + "50,75,20,40,105,1,2,3,0,2,1,6,1,2,3,4,5]";

    /**
     * Built anew in start and destroyed in end, so no host outlives a test.
     */
    private CordovaHost host;

    @Before
    public void start() throws Exception {
        host = new CordovaHost(false);
    }

    @After
    public void end() {
        host.destroy();
    }

    private CordovaHost.Call send(String json) {
        // The command object is wrapped in a one-element array to form the exec arguments; the
        // test JSON uses single quotes and bare keys.
        return host.exec("MyDevice", "sendCmd", "[" + json + "]");
    }

    private static JSONObject reply(CordovaHost.Call call) throws Exception {
        // Requires exactly one result, so a command that answers twice or never fails here, with
        // the call's label in the message.
        assertEquals(call.label + " replies once", 1, call.results.size());
        return new JSONObject(call.results.get(0).getMessage());
    }

    private JSONObject handshake(String mac) throws Exception {
        send("{cmd:'step1',dev_id:'" + mac + "'}");
        send("{cmd:'step2',dev_id:'" + mac + "',ha_buf:" + CONNECT + "}");
        // Only step3's reply is parsed; the replies to step1 and step2 are dropped.
        return reply(send("{cmd:'step3',dev_id:'" + mac + "',ha_buf2:" + PROGRAMS + "}")).getJSONObject("params");
    }

    private static String frames(JSONObject reply) throws Exception {
        // Compares whole frame lists as compact JSON text.
        return reply.getJSONArray("cmd").toString();
    }

    @Test
    public void handshakeReadsTheDeviceAndGivesItsParams() throws Exception {
        JSONObject step1 = reply(send("{cmd:'step1',dev_id:'01'}"));
        assertEquals("[{\"type\":0,\"rd_len\":19,\"wr_len\":0,\"data\":[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0]}]", frames(step1));

        // PROGRAMS holds 34 values, 17 for each of the two programs. So the second step2 frame
        // reads 17 bytes.
        JSONArray step2 = reply(send("{cmd:'step2',dev_id:'01',ha_buf:" + CONNECT + "}")).getJSONArray("cmd");
        assertEquals(2, step2.length());
        assertEquals(17, step2.getJSONObject(1).getInt("rd_len"));

        JSONObject step3 = reply(send("{cmd:'step3',dev_id:'01',ha_buf2:" + PROGRAMS + "}"));
        assertEquals("success", step3.getString("status"));
        JSONObject params = step3.getJSONObject("params");
        // CONNECT [2,0,1,0,0,10,12] gives a count of 2, current program 0, and maxima 10 and 12;
        // volume_max reports the first.
        assertEquals(2, params.getInt("program_count"));
        assertEquals(0, params.getInt("cur_program_index"));
        assertEquals(10, params.getInt("volume_max"));
        // Program 1 is PROGRAMS[17..33]: mpo 105 is its fifth value, iss 1 its eleventh, volume 6
        // its twelfth, and the last five values are its eq.
        JSONObject second = params.getJSONArray("programs").getJSONObject(1);
        assertEquals("[1,2,3,4,5]", second.getJSONArray("eq").toString());
        assertEquals(105, second.getInt("mpo_threshold"));
        assertEquals(6, second.getInt("current_volume"));
        assertEquals(1, second.getInt("iss_level"));
    }

    @Test
    public void programAdjustsWriteTheValueAndKeepItForTheNextWrite() throws Exception {
        handshake("02");
        // command, its argument and value, and where the cached params keep it
        String[][] adjusts = {{"volume_adjust", "volume", "9", "current_volume"},
                {"input_source_adjust", "input_source", "2", "input_source"}, {"dfbc_level_adjust", "dfbc_level", "3", "dfbc_level"},
                {"enr_level_adjust", "enr_level", "4", "enr_level"}, {"iss_level_adjust", "iss_level", "2", "iss_level"}};
        // Each adjust is expected as one type-1 frame that writes the single byte of the new
        // value.
        for (String[] a : adjusts) {
            JSONObject r = reply(send("{cmd:'" + a[0] + "',dev_id:'02',program_index:1," + a[1] + ":" + a[2] + "}"));
            assertEquals(a[0], "[{\"type\":1,\"wr_len\":1,\"rd_len\":0,\"data\":[" + a[2] + "]}]", frames(r));
        }
        // Reads the plugin's devMap field directly to see what later writes will use.
        JSONObject cached = ((MyDevice) host.plugin("MyDevice")).devMap.getJSONObject("02")
                .getJSONObject("params").getJSONArray("programs").getJSONObject(1);
        for (String[] a : adjusts) {
            assertEquals(a[3], Integer.parseInt(a[2]), cached.getInt(a[3]));
        }
    }

    @Test
    public void bandAdjustWritesTheProgramWithItsCachedSettings() throws Exception {
        handshake("03");
        // Enr 7 is set first so the full write below shows that earlier adjusts come from the
        // cache.
        send("{cmd:'enr_level_adjust',dev_id:'03',program_index:0,enr_level:7}");

        // Only three gains are sent. The frame is program 0 of PROGRAMS with enr 2 replaced by 7
        // and eq 3,4,5 replaced by 10,-2,8, while the cached 6,7 stay.
        JSONObject r = reply(send("{cmd:'band_adjust',dev_id:'03',program_index:0,eq:[10,-2,8]}"));

        // eq [10,-2,8,6,7] (two bands kept), volume 5, enr 7, wind 1, epd 1, iss 0 from the cache
        assertEquals("[{\"type\":1,\"wr_len\":17,\"rd_len\":0,\"data\":[45,70,15,30,100,0,1,7,1,1,0,5,10,-2,8,6,7]}]", frames(r));
    }

    @Test
    public void toneCommandsGiveToneFrames() throws Exception {
        handshake("04");
        assertEquals("[{\"type\":2,\"wr_len\":1,\"rd_len\":0,\"data\":[1]}]",
                frames(reply(send("{cmd:'active_puretone',dev_id:'04'}"))));
        // 1000 Hz = E8 03, level 40, 500 ms = F4 01
        assertEquals("[-24,3,40,-12,1]", reply(send("{cmd:'play_puretone',dev_id:'04',freq:1000,level:40,duration:500}"))
                .getJSONArray("cmd").getJSONObject(0).getJSONArray("data").toString());
        // Under the layout shown above, pause is freq 0, level 0 and duration bytes 16,39, that is
        // 16 + 39×256 = 10000 ms; stop is a duration of 10.
        assertEquals("[0,0,0,16,39]", reply(send("{cmd:'pause_puretone',dev_id:'04'}"))
                .getJSONArray("cmd").getJSONObject(0).getJSONArray("data").toString());
        assertEquals("[0,0,0,10,0]", reply(send("{cmd:'stop_puretone',dev_id:'04'}"))
                .getJSONArray("cmd").getJSONObject(0).getJSONArray("data").toString());
    }

    @Test
    public void autofitAllGivesGainsForEveryProgramAndRefreshedParams() throws Exception {
        handshake("05");

        JSONObject r = reply(send("{cmd:'autofit_all',dev_id:'05',acs:[30,40,50,60,70]}"));

        // One write frame for each of the two programs.
        assertEquals(2, r.getJSONArray("cmd").length());
        JSONArray programs = r.getJSONObject("params").getJSONArray("programs");
        // Both programs get the same five gains from these five acs values.
        assertEquals("[5,10,15,20,25]", programs.getJSONObject(0).getJSONArray("eq").toString());
        assertEquals("[5,10,15,20,25]", programs.getJSONObject(1).getJSONArray("eq").toString());
        JSONObject cached = ((MyDevice) host.plugin("MyDevice")).devMap.getJSONObject("05").getJSONObject("params");
        // The reply's params equal the cache text, so the reply carries the refreshed cache
        // itself.
        assertEquals(r.getJSONObject("params").toString(), cached.toString());
    }

    @Test
    public void notifyAppliesTheDeviceEvent() throws Exception {
        handshake("06");

        // A data50 of [1,1] is expected to make program 1 current, and [2,9] to set its volume to
        // 9.
        assertEquals("success", reply(send("{cmd:'notify',dev_id:'06',data50:[1,1]}")).getString("status"));
        reply(send("{cmd:'notify',dev_id:'06',data50:[2,9]}"));

        // Autofit is used here only because its reply returns the params.
        JSONObject params = reply(send("{cmd:'autofit_all',dev_id:'06',acs:[20,20,20,20,20]}")).getJSONObject("params");
        assertEquals(1, params.getInt("cur_program_index"));
        assertEquals(9, params.getJSONArray("programs").getJSONObject(1).getInt("current_volume"));
    }

    @Test
    public void resetWritesTheProgramsBackAsTheProfileGaveThem() throws Exception {
        handshake("07");
        // Autofit changes the gains first, so reset has something to undo.
        send("{cmd:'autofit_all',dev_id:'07',acs:[80,80,80,80,80]}");

        JSONArray frames = reply(send("{cmd:'reset',dev_id:'07',dir:'file:///tmp/profiles',name:'en'}")).getJSONArray("cmd");

        // Each frame carries one program's 17 values exactly as step3 read them.
        assertEquals("[45,70,15,30,100,0,1,2,1,1,0,5,3,4,5,6,7]", frames.getJSONObject(0).getJSONArray("data").toString());
        assertEquals("[50,75,20,40,105,1,2,3,0,2,1,6,1,2,3,4,5]", frames.getJSONObject(1).getJSONArray("data").toString());
    }

    /**
     * The three failing calls leave results empty, with neither a success nor an error callback.
     */
    @Test
    public void errorsSendNoReply() throws Exception {
        // an adjust before step3 has no cached params
        send("{cmd:'step1',dev_id:'08'}");
        // Step1 alone leaves no params to adjust.
        assertTrue(send("{cmd:'volume_adjust',dev_id:'08',volume:3,program_index:0}").results.isEmpty());
        // the native library refuses a connect reply that names more programs than it holds
        assertTrue(send("{cmd:'step2',dev_id:'08',ha_buf:[3,0,1]}").results.isEmpty());
        // and any call for a device that step1 never allocated
        assertTrue(send("{cmd:'step2',dev_id:'09',ha_buf:" + CONNECT + "}").results.isEmpty());
    }
}
