/*
 * Drives AWHAControl the way the web page does, through CordovaHost.exec, against an SppHearingAid
 * on Robolectric's Bluetooth. Each test checks the JSON the plugin returns, the bytes the
 * SppHearingAid holds afterwards, or both. Each test gets a fresh app and aid, and both are torn
 * down after it. Device commands go through sendCmd as one object with a cmd field, and a command
 * sent before any connect reaches the aid with nothing. Most checks pair a command with the group
 * and key it writes, then read the same values back through a new getConnectedAWHA.
 */
package com.veldetra.awha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldetra.hearing.CordovaHost;
import com.veldetra.hearing.stubs.SppHearingAid;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AWHAControl through the app, with the SPP hearing aid stand-in on Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class AWHAControlTest {
    /**
     * Group numbers for aid.get(group, key), which gives the aid's bytes under that key of that
     * group.
     */
    static final int DSP = 1, HA = 2;
    private CordovaHost host;
    private SppHearingAid aid;

    @Before
    public void start() throws Exception {
        host = new CordovaHost(false);
        // The aid is built from the Application of the activity the host has just started, so it
        // can only be made after the host.
        aid = new SppHearingAid(host.controller.get().getApplication());
    }

    @After
    public void end() throws Exception {
        host.destroy();
        aid.drop();
    }

    /**
     * Wraps one command object in the JSON arguments array; the tests write it with unquoted keys
     * and single quotes, which org.json's parser accepts.
     */
    private CordovaHost.Call send(String json) {
        return host.exec("AWHAControl", "sendCmd", "[" + json + "]");
    }

    /**
     * The Call goes back through the array so the caller can keep waiting on it for later results
     * such as disconnected, while the return value is its first connected result; a connect gets
     * up to 20 s.
     */
    private JSONObject connect(CordovaHost.Call[] call) throws Exception {
        call[0] = send("{cmd:'connectDevByUUID',uuid:'" + SppHearingAid.ADDRESS + "'}");
        return call[0].await("connected", 20000);
    }

    /**
     * Keeps the low eight bits of each int, so 0xE8 becomes the byte -24 and expected bytes can be
     * written unsigned.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void initCommandGivesTheBuildAndUiMode() throws Exception {
        // json -> true takes the first JSON result, whatever it holds.
        JSONObject r = host.exec("AWHAControl", "initCommand", "[]").await(json -> true, 5000);

        assertEquals(34, r.getInt("COMPILE_SDK_VERSION"));
        assertFalse(r.getBoolean("dark_mode"));
    }

    @Test
    public void collectListsTheAidUntilStopped() throws Exception {
        CordovaHost.Call collect = send("{cmd:'collectPossibleAWHADevs'}");

        JSONObject r = collect.await(json -> json.has("aw_devs"), 5000);
        assertEquals(SppHearingAid.NAME, r.getJSONObject("aw_devs").getString(SppHearingAid.ADDRESS));

        // After the stop, the first settle lets reports already under way arrive; the second runs
        // the looper for 2.5 s, and any report in that time would raise the count.
        send("{cmd:'stopCollectPossibleAWHADevs'}");
        host.settle(500, 2000);
        int reports = collect.results.size();
        host.settle(2500, 2500);
        assertEquals(reports, collect.results.size());
    }

    @Test
    public void getConnectedAfterAScanPassEndedStartsTheSearchAgain() throws Exception {
        CordovaHost.Call collect = send("{cmd:'collectPossibleAWHADevs'}");
        int[] reports = {0};
        // The counter rises only for aw_devs results, and one await looks at each result once, so
        // this returns on the tenth report of the pass.
        collect.await(json -> json.has("aw_devs") && ++reports[0] == 10, 30000);
        // a pass gives ten reports and ends two seconds after the last
        host.settle(3000, 5000);
        int before = collect.results.size();

        // Not awaited: the test only needs the search it starts to report again on the collect
        // call made earlier.
        host.exec("AWHAControl", "getConnectedAWHA", "[]");

        collect.await(json -> collect.results.size() > before, 10000);
    }

    @Test
    public void connectGivesTheParamsReadFromTheAid() throws Exception {
        JSONObject r = connect(new CordovaHost.Call[1]);

        assertEquals(SppHearingAid.NAME, r.getString("name"));
        // The expected numbers here are the values the SppHearingAid holds when it starts.
        assertEquals(80, r.getInt("leftBatteryLevel"));
        assertEquals(75, r.getInt("batteryLevel"));
        // the aid reported its HA switch off, so the app switched it on
        assertTrue(r.getBoolean("powerOn"));
        // Key 0x15 of the HA group is the switch that haOn writes in the next test, and 1 there is
        // on.
        assertArrayEquals(bytes(1), aid.get(HA, 0x15));
        JSONObject p = r.getJSONObject("params");
        assertEquals(4, p.getInt("programNum"));
        assertEquals(1, p.getInt("programIndex"));
        assertEquals(-17, p.getJSONArray("eqsR").getInt(17));
        assertEquals(3, p.getInt("nrVal"));
        // Index 0 of the music EQ list is the overall level, which musicOverallEq writes under DSP
        // key 0x08 and a later read shows as mEqsR[0].
        assertEquals("[2,1,2,3,4,5,6,7,8,9,10]", p.getJSONArray("mEqsL").toString());
        assertTrue(p.getBoolean("volumeEnabled"));
        assertEquals(4, p.getInt("eqR750hz"));
    }

    @Test
    public void deviceCommandsReachTheAidAndALaterReadShowsThem() throws Exception {
        CordovaHost.Call[] connect = new CordovaHost.Call[1];
        connect(connect);

        // Each command is checked right after send with no wait, so its write must reach the aid
        // before exec returns.
        send("{cmd:'haOn',channel:'left',val:0}");
        assertArrayEquals(bytes(0), aid.get(HA, 0x15));
        send("{cmd:'musicEqOn',channel:'left',val:0}");
        assertArrayEquals(bytes(0), aid.get(DSP, 0x06));
        assertArrayEquals(bytes(0), aid.get(DSP, 0x09));
        send("{cmd:'a2dpMixOn',channel:'left',val:0}");
        assertArrayEquals(new byte[9], aid.get(HA, 0x10));
        send("{cmd:'earDetectOn',channel:'left',val:0}");
        assertArrayEquals(bytes(0), aid.get(HA, 0x21));
        // program 3 is stored as 2, one less than the command's value, and the later read turns it
        // back into programIndex 3.
        send("{cmd:'program',channel:'left',val:3}");
        assertArrayEquals(bytes(2), aid.get(HA, 0x05));
        send("{cmd:'volume',channel:'left',val:7}");
        assertArrayEquals(bytes(3), aid.get(HA, 0x0C));
        // Entries 2 and 3 of the left user EQ become 6, while bytes 0, 1 and 4 keep what the aid
        // held at connect (7, 1, 4); the later read gives eqsL[0] 7 and eqsL[3] 6.
        send("{cmd:'band',channel:'left',val:6,indexs:[2,3]}");
        byte[] userEq = aid.get(HA, 0x0D);
        assertArrayEquals(bytes(7, 1, 6, 6, 4), Arrays.copyOf(userEq, 5));
        // volumeNew 6 on the left stores 5, one less, as the first byte and keeps 4 for the right;
        // the later read gives volumeL 5.
        send("{cmd:'volumeNew',channel:'left',val:6}");
        assertArrayEquals(bytes(5, 4), aid.get(HA, 0x1D));
        send("{cmd:'feedback',channel:'right',val:1}");
        // left AFC and left GR as read at connect, right AFC now on
        assertArrayEquals(bytes(0b0111), aid.get(HA, 0x0A));
        send("{cmd:'musicOverallEq',channel:'right',val:5}");
        assertArrayEquals(bytes(2, 5), aid.get(DSP, 0x08));
        // eq250 on the left fills byte 0 and eq750 on the right fills byte 3 of HA key 0x17, while
        // bytes 1 and 2 stay as read at connect.
        send("{cmd:'eq250',channel:'left',val:9}");
        send("{cmd:'eq750',channel:'right',val:8}");
        assertArrayEquals(bytes(9, 2, 3, 8), aid.get(HA, 0x17));
        // Right index 1 lands at byte 10 and index 10 at byte 19 of DSP key 0x07, nine bytes past
        // the index; the read shows the first as mEqsR[1].
        send("{cmd:'musicEq',channel:'right',val:-3,indexs:[1,10]}");
        byte[] musicEq = aid.get(DSP, 0x07);
        assertEquals(-3, musicEq[10]);
        assertEquals(-3, musicEq[19]);
        // 1000 is 0x03E8, written low byte first and followed by the level, twice after a leading
        // 2; stopPureTone then zeroes all seven bytes.
        send("{cmd:'playPureTone',channel:'right',freq:1000,level:45}");
        assertArrayEquals(bytes(2, 0xE8, 0x03, 45, 0xE8, 0x03, 45), aid.get(HA, 0x0F));
        send("{cmd:'stopPureTone'}");
        assertArrayEquals(new byte[7], aid.get(HA, 0x0F));

        // A fresh getConnectedAWHA reads the aid again, so each value below comes from the bytes
        // written above.
        CordovaHost.Call later = host.exec("AWHAControl", "getConnectedAWHA", "[]");
        JSONObject p = later.await("connected", 20000).getJSONObject("params");
        assertEquals(3, p.getInt("programIndex"));
        assertEquals(5, p.getInt("volumeL"));
        assertEquals(7, p.getJSONArray("eqsL").getInt(0));
        assertEquals(6, p.getJSONArray("eqsL").getInt(3));
        assertTrue(p.getBoolean("eqOnR"));
        assertFalse(p.getBoolean("mEqOn"));
        assertFalse(p.getBoolean("a2dpMixOn"));
        assertFalse(p.getBoolean("earDetectOn"));
        assertTrue(p.getBoolean("afcOnR"));
        assertEquals(9, p.getInt("eqL250hz"));
        assertEquals(-3, p.getJSONArray("mEqsR").getInt(1));
        assertEquals(5, p.getJSONArray("mEqsR").getInt(0));
    }

    @Test
    public void notificationsReportProgramAndVolumeChanges() throws Exception {
        connect(new CordovaHost.Call[1]);
        // Registered after connect; both changes below come on this one Call and are told apart by
        // action.
        CordovaHost.Call notified = host.exec("AWHAControl", "getNotifiedCommand", "[]");

        send("{cmd:'program',channel:'left',val:2}");
        send("{cmd:'volumeNew',channel:'right',val:9}");

        assertEquals(2, notified.await(json -> "modeChanged".equals(json.optString("action")), 5000).getInt("programIndex"));
        JSONObject volume = notified.await(json -> "volumeChanged".equals(json.optString("action")), 5000);
        // volumeNew 9 on the right gives 8, one less, and the left keeps 3, which this command
        // does not touch.
        assertEquals(3, volume.getInt("volumeL"));
        assertEquals(8, volume.getInt("volumeR"));
    }

    @Test
    public void anAidThatGoesAwayIsReportedDisconnected() throws Exception {
        CordovaHost.Call[] connect = new CordovaHost.Call[1];
        connect(connect);

        // drop takes the aid away; the connect Call then gets disconnected.
        aid.drop();

        connect[0].await("disconnected", 10000);
    }

    @Test
    public void anAidThatClosesTheLinkIsReportedDisconnected() throws Exception {
        CordovaHost.Call[] connect = new CordovaHost.Call[1];
        connect(connect);

        // Here the aid closes the link itself, and the same disconnected report must follow.
        aid.hangUp();

        connect[0].await("disconnected", 10000);
    }

    @Test
    public void aDeviceCommandBeforeAnyConnectSendsNothing() throws Exception {
        send("{cmd:'program',channel:'left',val:2}");
        // Runs the looper for 300 ms so any write would have time to reach the aid before
        // received() is checked.
        host.settle(300, 300);

        assertTrue(aid.received().isEmpty());
    }
}
