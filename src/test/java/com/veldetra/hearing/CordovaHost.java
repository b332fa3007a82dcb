package com.veldetra.hearing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity under Robolectric and plays the JavaScript side of the app: each exec hands
 * a call (feature, action, JSON arguments) to the plugin that Cordova created from config.xml, the
 * way cordova.exec reaches PluginManager.exec, and keeps every result the plugin sends back.
 */
public class CordovaHost {
    public final ActivityController<MainActivity> controller;
    public final CordovaWebView appView;
    private final boolean print;
    /**
     * Volatile because plugin threads update it while settle reads it on the test thread.
     */
    private volatile long lastActivity = System.currentTimeMillis();

    public CordovaHost(boolean print) throws Exception {
        this.print = print;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // appView is not public in CordovaActivity. It is read only after setup(), once onCreate
        // has built it.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        appView = (CordovaWebView) field.get(controller.get());
    }

    /** The plugin that Cordova created for this feature, as on its first call. */
    public CordovaPlugin plugin(String feature) {
        return appView.getPluginManager().getPlugin(feature);
    }

    /** One call, answered as PluginManager.exec answers it. */
    public Call exec(String feature, String action, String jsonArgs) {
        // The label only shows in printouts and in the timeout message.
        Call call = new Call(feature + "." + action);
        // A call counts as activity, so settle waits after it even if no result comes back.
        lastActivity = System.currentTimeMillis();
        CordovaPlugin plugin = plugin(feature);
        if (plugin == null) {
            call.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return call;
        }
        try {
            // A false return from execute gets INVALID_ACTION, as PluginManager gives it.
            if (!plugin.execute(action, jsonArgs, call)) {
                call.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            call.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            // Any other exception becomes an error result with its message.
            call.error(e.getMessage());
        }
        return call;
    }

    /** Runs the main looper until no call or result has come for quietMs, or maxMs have passed. */
    public void settle(long quietMs, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        // This returns at once if nothing happened in the last quietMs. It does not start a fresh
        // quiet period.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - lastActivity < quietMs) {
            pause();
        }
    }

    /** Ends the app the way Android does, so every plugin's onDestroy runs. */
    public void destroy() {
        controller.pause().stop().destroy();
    }

    static void pause() {
        // Runs the tasks queued on the main looper. The sleep then gives background threads time
        // to deliver results.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /** The JavaScript callback of one call: it keeps the results in the order they came. */
    public class Call extends CallbackContext {
        public final String label;
        public final List<PluginResult> results = new ArrayList<>();

        Call(String label) {
            super(label, appView);
            this.label = label;
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Plugin threads add results while await copies the list.
            synchronized (results) {
                results.add(result);
            }
            lastActivity = System.currentTimeMillis();
            if (print) {
                System.out.println(label + " -> " + PluginResult.StatusMessages[result.getStatus()]
                        + " keepCallback=" + result.getKeepCallback() + " " + result.getMessage());
            }
            // The result is still passed on to the web view, as a real callback would do.
            super.sendPluginResult(result);
        }

        /** Waits up to timeoutMs for a JSON result that matches, and returns it. */
        public JSONObject await(Predicate<JSONObject> match, long timeoutMs) throws JSONException {
            long end = System.currentTimeMillis() + timeoutMs;
            // seen starts at 0 on every call, so each await rescans all results. Awaiting the same
            // status twice returns the same result.
            int seen = 0;
            while (System.currentTimeMillis() < end) {
                List<PluginResult> now;
                synchronized (results) {
                    now = new ArrayList<>(results);
                }
                for (; seen < now.size(); seen++) {
                    PluginResult r = now.get(seen);
                    // Only JSON results are tested. String and empty results are skipped.
                    if (r.getMessageType() == PluginResult.MESSAGE_TYPE_JSON) {
                        JSONObject json = new JSONObject(r.getMessage());
                        if (match.test(json)) {
                            return json;
                        }
                    }
                }
                pause();
            }
            throw new AssertionError(label + ": no matching result in " + timeoutMs + " ms, got " + results.size());
        }

        /** Waits for the next JSON result with this status field. */
        public JSONObject await(String status, long timeoutMs) throws JSONException {
            return await(json -> status.equals(json.optString("status")), timeoutMs);
        }
    }
}
