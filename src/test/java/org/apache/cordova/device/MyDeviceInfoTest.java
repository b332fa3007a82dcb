/*
 * Checks the MyDevice plugin's getDeviceInfo reply with and without a device id, in day and night
 * mode, and its answer to an unknown action.
 */
package org.apache.cordova.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.veldetra.hearing.CordovaHost;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MyDeviceInfoTest {
    private CordovaHost host;

    @Before
    public void start() throws Exception {
        host = new CordovaHost(false);
    }

    @After
    public void end() {
        host.destroy();
    }

    @Test
    public void getDeviceInfoWithoutUuid() throws Exception {
        // withUUID false leaves the uuid key out; the first JSON result is the reply.
        JSONObject info = host.exec("MyDevice", "getDeviceInfo", "[{\"withUUID\":false}]").await(r -> true, 5000);

        assertFalse(info.has("uuid"));
        assertEquals(34, info.getInt("COMPILE_SDK_VERSION"));
        assertEquals(35, info.getInt("SDK_VERSION"));
        assertFalse(info.getBoolean("dark_mode"));
        assertEquals("Android", info.getString("platform"));
        assertEquals(android.os.Build.MODEL, info.getString("model"));
        assertTrue(info.has("statusBarHeight"));
    }

    @Test
    @Config(qualifiers = "night")
    public void getDeviceInfoWithUuidInNightMode() throws Exception {
        // ANDROID_ID is set before the call, and the reply passes it on unchanged as uuid.
        Settings.Secure.putString(host.controller.get().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        JSONObject info = host.exec("MyDevice", "getDeviceInfo", "[{\"withUUID\":true}]").await(r -> true, 5000);

        assertEquals("a1b2c3", info.getString("uuid"));
        assertTrue(info.getBoolean("dark_mode"));
    }

    @Test
    public void unknownActionIsRefused() {
        CordovaHost.Call call = host.exec("MyDevice", "noSuchAction", "[]");

        // getStatus gives an int, so the enum is compared by ordinal; the first result is the
        // INVALID_ACTION that exec sends when execute returns false.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), call.results.get(0).getStatus());
    }
}
