/*
 * Drives On71Control through CordovaHost against the com.ark SDK's simulated hearing aids,
 * checking connect and disconnect events, reads of one program or all, parameter edits, writes and
 * saves that last over a reconnect, tone playback and progress reports. Every call passes the
 * device id first in its arguments; each test uses an id of its own, and SimulatedHearingAid.of
 * finds that aid's state by it. Long-lived calls such as connect, onVolumeChange and onProgress
 * keep getting results on the Call they started, so tests await later statuses there. Each await
 * scans a Call's results from the first, so a repeated status needs a count or size check to skip
 * older ones.
 */
package com.veldetra.on71xx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ark.ParameterSpace;
import com.ark.SimulatedHearingAid;
import com.veldetra.hearing.CordovaHost;
import com.veldetra.hearing.stubs.SppHearingAid;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** On71Control through the app, with the com.ark SDK stand-in and its simulated hearing aids. */
@RunWith(RobolectricTestRunner.class)
public class On71ControlTest {
    /**
     * One minute for each await, which returns as soon as its match arrives.
     */
    static final long WAIT = 60_000;
    private CordovaHost host;

    @Before
    public void start() throws Exception {
        host = new CordovaHost(false);
    }

    @After
    public void end() {
        host.destroy();
    }

    /**
     * Builds ["id"] or ["id",more]; for example call("writeCommand", "on71-write", "1") sends
     * ["on71-write",1].
     */
    private CordovaHost.Call call(String action, String id, String more) {
        return host.exec("On71Control", action, "[\"" + id + "\"" + (more == null ? "" : "," + more) + "]");
    }

    private CordovaHost.Call connect(String id) throws Exception {
        CordovaHost.Call connect = call("connectCommand", id, null);
        JSONObject r = connect.await("connected", WAIT);
        assertEquals(id, r.getString("deviceId"));
        return connect;
    }

    private void reconnect(String id, CordovaHost.Call connect) throws Exception {
        // The 0 goes as disconnectCommand's second argument; the disconnected event comes on the
        // first connect's Call, and a new connectCommand follows.
        call("disconnectCommand", id, "0");
        connect.await("disconnected", WAIT);
        connect(id);
    }

    private JSONObject read(String id) throws Exception {
        // The params of the success reply hold the current program's values.
        return call("readCommand", id, null).await("success", WAIT).getJSONObject("params");
    }

    @Test
    public void connectGivesVolumeAndProgramAndDisconnectIsReported() throws Exception {
        CordovaHost.Call connect = connect("on71-connect");
        // This gives the same connected result the helper already matched, since await starts from
        // the first result.
        JSONObject connected = connect.await("connected", WAIT);
        assertEquals(5, connected.getInt("volume"));
        assertEquals(1, connected.getInt("program"));

        call("disconnectCommand", "on71-connect", "0");

        connect.await("disconnected", WAIT);
    }

    @Test
    public void readAndReadAllGiveTheParamsOfTheAid() throws Exception {
        connect("on71-read");

        JSONObject params = read("on71-read");
        // Program 1 starts with seven bands of 10; later checks show 11s for program 2 and 13 for
        // the fourth program.
        assertEquals("[10,10,10,10,10,10,10]", params.getJSONArray("bands").toString());
        assertEquals(1, params.getInt("program"));
        assertEquals(2, params.getInt("noiseReduction"));
        assertEquals(2, params.getInt("compression"));
        assertEquals(1, params.getInt("feedbackCancel"));

        JSONObject all = call("readAllCommand", "on71-read", null).await("success", WAIT);
        JSONArray programs = all.getJSONArray("allParams");
        // allParams has one entry per program, four here, with the battery level beside it.
        assertEquals(4, programs.length());
        assertEquals(13, programs.getJSONObject(3).getJSONArray("bands").getInt(0));
        assertEquals(90, all.getInt("battery"));
    }

    @Test
    public void setParamsChangeWhatALaterReadGives() throws Exception {
        String id = "on71-set";
        connect(id);
        read(id);

        // Each edit is awaited before the next goes out; band takes an index into the seven bands.
        for (String param : new String[] {"{name:'band',index:2,value:14}", "{name:'compression',value:4}",
                "{name:'feedbackCancel',value:0}", "{name:'noiseReduction',value:3}", "{name:'envClassifier',value:0}"}) {
            call("setParamCommand", id, param).await("success", WAIT);
        }

        JSONObject params = read(id);
        assertEquals("[10,10,14,10,10,10,10]", params.getJSONArray("bands").toString());
        assertEquals(4, params.getInt("compression"));
        assertEquals(0, params.getInt("feedbackCancel"));
        assertEquals(3, params.getInt("noiseReduction"));
        // envClassifier 0 shows as X_EC_AutomaticMemory 0 in the active memory, while the save
        // test finds the same parameter in non-volatile memory.
        assertEquals(0, SimulatedHearingAid.of(id).value(ParameterSpace.kSystemActiveMemory, "X_EC_AutomaticMemory"));
    }

    @Test
    public void writeKeepsTheProgramOverAReconnect() throws Exception {
        String id = "on71-write";
        CordovaHost.Call connect = connect(id);
        read(id);
        call("setParamCommand", id, "{name:'band',index:6,value:3}").await("success", WAIT);

        // writeCommand 1 answers with the program it wrote; after the disconnect and a fresh
        // connect, band 6 still reads 3.
        assertEquals(1, call("writeCommand", id, "1").await("success", WAIT).getInt("program"));
        reconnect(id, connect);

        assertEquals(3, read(id).getJSONArray("bands").getInt(6));
    }

    @Test
    public void savedProgramsAreReadBackAfterAReconnect() throws Exception {
        String id = "on71-save";
        CordovaHost.Call connect = connect(id);
        // Entry 0 goes to the first program and entry 1 to the second, as readAll shows after the
        // reconnect.
        String programs = "[{bands:[1,2,3,4,5,6,7],feedbackCancel:0,noiseReduction:4,compression:3,envClassifier:0,volume:8},"
                + "{bands:[7,6,5,4,3,2,1],feedbackCancel:1,noiseReduction:1,compression:1,envClassifier:0,volume:2}]";

        // success is 1 here; the next test shows it is 0 for a save that fails.
        JSONObject saved = call("saveProgramsCommand", id, programs).await("success", WAIT);
        assertEquals(1, saved.getInt("success"));
        reconnect(id, connect);

        JSONArray all = call("readAllCommand", id, null).await("success", WAIT).getJSONArray("allParams");
        JSONObject first = all.getJSONObject(0), second = all.getJSONObject(1);
        assertEquals("[1,2,3,4,5,6,7]", first.getJSONArray("bands").toString());
        assertEquals(0, first.getInt("feedbackCancel"));
        assertEquals(4, first.getInt("noiseReduction"));
        assertEquals(3, first.getInt("compression"));
        // the volume of the current program is set after its write
        assertEquals(8, first.getInt("volume"));
        assertEquals("[7,6,5,4,3,2,1]", second.getJSONArray("bands").toString());
        assertEquals(1, second.getInt("noiseReduction"));
        assertEquals(1, second.getInt("compression"));
        assertEquals(0, SimulatedHearingAid.of(id).value(ParameterSpace.kSystemNvmMemory, "X_EC_AutomaticMemory"));
    }

    @Test
    public void aSaveThatGivesNoVolumeOrFailsSetsTheVolumeBack() throws Exception {
        String id = "on71-save-volume";
        connect(id);

        // the current program comes without bands and volume; its other fields are still saved
        assertEquals(1, call("saveProgramsCommand", id, "[{noiseReduction:4}]").await("success", WAIT).getInt("success"));
        JSONObject params = read(id);
        assertEquals(4, params.getInt("noiseReduction"));
        assertEquals(5, params.getInt("volume"));

        // A bands array of one entry instead of seven makes the save report success 0, so any
        // first result is taken; the volume read after stays 5.
        assertEquals(0, call("saveProgramsCommand", id, "[{bands:[1]}]").await(json -> true, WAIT).getInt("success"));
        assertEquals(5, read(id).getInt("volume"));
    }

    @Test
    public void eventsAfterOneThatFailsAreStillDelivered() throws Exception {
        String id = "on71-drop";
        CordovaHost.Call connect = call("connectCommand", id, null);
        // Polls until this id's simulated aid answers a parameter read, without waiting for the
        // connected event.
        while (true) {
            try {
                SimulatedHearingAid.of(id).value(ParameterSpace.kSystemActiveMemory, "X_EC_AutomaticMemory");
                break;
            } catch (NullPointerException notYetConnected) {
                Thread.sleep(10);
            }
        }

        // the link is gone before the connected event is handled, so its handling fails
        call("disconnectCommand", id, "0");

        // The same Call must still get disconnected although the connected event before it was not
        // handled.
        connect.await("disconnected", WAIT);
    }

    @Test
    public void programAndVolumeChangesComeToOnVolumeChange() throws Exception {
        String id = "on71-volume";
        connect(id);
        // Registered after connect; the set commands below are not awaited, because their effects
        // come on this Call.
        CordovaHost.Call changes = call("onVolumeChangeCommand", id, null);

        call("setProgramCommand", id, "2");
        call("setVolumeCommand", id, "7");

        // Program and volume reports come as separate results, picked out by the key they carry.
        assertEquals(2, changes.await(json -> json.has("program"), WAIT).getInt("program"));
        assertEquals(7, changes.await(json -> json.has("volume"), WAIT).getInt("volume"));
        // later reads and edits go to the program that is now current
        JSONObject params = read(id);
        assertEquals(2, params.getInt("program"));
        // Bands of 11 are program 2's, not program 1's 10s, so the read follows the program that
        // setProgramCommand chose.
        assertEquals("[11,11,11,11,11,11,11]", params.getJSONArray("bands").toString());
    }

    @Test
    public void toneCommandsPlayFromTheToneProgramAndGoBack() throws Exception {
        String id = "on71-tone";
        connect(id);
        CordovaHost.Call changes = call("onVolumeChangeCommand", id, null);
        call("setProgramCommand", id, "3");
        // optInt gives 0 where program is missing, so volume reports never match.
        changes.await(json -> json.optInt("program") == 3, WAIT);

        call("prepareForToneCommand", id, null).await("success", WAIT);
        // prepareForTone moves the aid to program 5, reported on the same Call.
        assertEquals(5, changes.await(json -> json.optInt("program") == 5, WAIT).getInt("program"));
        JSONObject played = call("playToneCommand", id, "{hz:1000,db:60}").await("success", WAIT);
        assertEquals(1000, played.getInt("hz"));
        // tone() gives {hz, db} while a tone plays and null once it has stopped.
        assertArrayEquals(new int[] {1000, 60}, SimulatedHearingAid.of(id).tone());

        call("stopToneCommand", id, "{endOfToneFlag:1}").await("success", WAIT);
        assertNull(SimulatedHearingAid.of(id).tone());
        int[] threes = {0};
        // Program 3 was already reported once after setProgramCommand, so the second report is the
        // return from program 5 after stopTone with endOfToneFlag 1.
        changes.await(json -> json.optInt("program") == 3 && ++threes[0] == 2, WAIT);
    }

    @Test
    public void onProgressReportsTheStagesOfARead() throws Exception {
        String id = "on71-progress";
        connect(id);
        CordovaHost.Call progress = call("onProgressCommand", id, null);

        read(id);

        // stages count from 0: initialize, then the current program; the system memory is not read
        JSONObject init = progress.await(json -> "initialize".equals(json.optString("action")), WAIT);
        assertEquals(0, init.getInt("stage"));
        assertEquals(3, init.getInt("totalStage"));
        // Only the last readParam step matches, where progressStep has reached totalStep.
        JSONObject done = progress.await(json -> "readParam".equals(json.optString("action"))
                && json.optInt("progressStep") == json.optInt("totalStep"), WAIT);
        assertEquals(1, done.getInt("stage"));
        assertEquals(2, done.getInt("totalStage"));
    }

    @Test
    public void clearBondDropsTheLinkAndConnectSilentlyComesBack() throws Exception {
        String id = "on71-bond";
        CordovaHost.Call connect = connect(id);

        // clearBond ends the link, seen as disconnected on the connect Call, and connectSilently
        // reports its connected on that same Call rather than its own.
        call("clearBondCommand", id, null);
        connect.await("disconnected", WAIT);
        // The size check skips the connected result from the first connect, which await would
        // otherwise find again.
        int before = connect.results.size();
        call("connectSilentlyCommand", id, null);

        connect.await(json -> connect.results.size() > before && "connected".equals(json.optString("status")), WAIT);
    }

    @Test
    public void readAndSetParamsFailForADeviceThatIsNotConnected() throws Exception {
        // No connect was made for this id, so both replies carry status fail; json -> true takes
        // them, since no success comes.
        assertEquals("fail", call("readCommand", "on71-absent", null).await(json -> true, WAIT).getString("status"));
        JSONObject set = call("setParamCommand", "on71-absent", "{name:'band',index:0,value:1}").await(json -> true, WAIT);
        assertEquals("fail", set.getString("status"));
        assertEquals(0, set.getInt("success"));
    }

    @Test
    public void awhaControlStillRunsItsTasksOnceOn71ControlHasStarted() throws Exception {
        // This class makes no SppHearingAid in start, so one is made here and dropped even when
        // the await fails.
        SppHearingAid aid = new SppHearingAid(host.controller.get().getApplication());
        try {
            // the first call creates On71Control, which starts its event loop
            call("onProgressCommand", "on71-any", null);

            // AWHAControl's device search must still report within 10 s after On71Control has
            // started.
            host.exec("AWHAControl", "sendCmd", "[{cmd:'collectPossibleAWHADevs'}]").await(json -> json.has("aw_devs"), 10_000);
        } finally {
            aid.drop();
        }
    }

    @Test
    public void moveToBackMovesTheAppToTheBack() {
        // Checked right after exec with no wait or looper run, so the move happens inside the
        // call.
        call("moveToBackCommand", "on71-any", null);

        assertTrue(shadowOf(host.controller.get()).isTaskMovedToBack());
    }
}
