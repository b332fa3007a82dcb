/*
 * Bluetooth helpers for connection handling and logging. They check the GPS provider, filter the
 * adapter's bonded devices down to headphones and wearable headsets, and turn Android Bluetooth
 * and audio int constants into their names. isConnected then classifies such a name as a connected
 * state, so the name functions double as a state test. get_Text does the same name lookup
 * generically, by reflection over any class's public static int fields.
 */
package com.jalbetix.connection;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.location.LocationManager;
import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BtUtils {
    static String TAG = "JALBETIX_RD";

    /**
     * Returns false for a null activity, and also when reading the provider throws, since
     * gps_enabled keeps its initial false. The exception is only printed.
     */
    public static boolean is_gps_enabled(Activity act) {
        if (act == null) return false;

        boolean gps_enabled = false;
        try {
            LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
            gps_enabled =  lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

            Log.d(TAG, "gps_enabled=" + gps_enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gps_enabled;
    }

    /**
     * Needs a non-null adapter. The result holds only bonded devices whose major class is
     * AUDIO_VIDEO and whose full device class is AUDIO_VIDEO_HEADPHONES or
     * AUDIO_VIDEO_WEARABLE_HEADSET. If none qualify it is an empty list, never null. Every bonded
     * device is logged, whether kept or not.
     */
    public static List<DeviceInfo> getBoundDevice(Activity act, BluetoothAdapter bluetoothAdapter) {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        List<DeviceInfo> listDevices = new ArrayList<>();

        for (BluetoothDevice iBluetoothDevice : pairedDevices) {
            int major = iBluetoothDevice.getBluetoothClass().getMajorDeviceClass();
            // minor holds getDeviceClass, the full device class, which is the form compared
            // against the BluetoothClass.Device.AUDIO_VIDEO_* constants here and in
            // getBluetoothClassMinor.
            int minor = iBluetoothDevice.getBluetoothClass().getDeviceClass();
            Log.d(TAG, "bt_device=" + iBluetoothDevice.getName() + "," + iBluetoothDevice.getAddress() + "," + getBluetoothClassMajor(major) + "," + getBluetoothClassMinor(minor));
            if (major != BluetoothClass.Device.Major.AUDIO_VIDEO) {
                continue;
            }
            if (!(minor == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES || minor == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)) {
                continue;
            }
            listDevices.add(new DeviceInfo(iBluetoothDevice));
            Log.d(TAG, "get=" + iBluetoothDevice.getName());
        }
        return listDevices;
    }

    /**
     * Maps a full device class value to the name of one of nine audio/video constants, tested in
     * order so the first equal one wins. Any other value, such as a phone or computer class, comes
     * back as its decimal string.
     */
    public static String getBluetoothClassMinor(int minor) {
        if (minor == BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER) {
            return "AUDIO_VIDEO_CAMCORDER";
        }
        if (minor == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) {
            return "AUDIO_VIDEO_CAR_AUDIO";
        }
        if (minor == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
            return "AUDIO_VIDEO_HANDSFREE";
        }
        if (minor == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES) {
            return "AUDIO_VIDEO_HEADPHONES";
        }
        if (minor == BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO) {
            return "AUDIO_VIDEO_HIFI_AUDIO";
        }
        if (minor == BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER) {
            return "AUDIO_VIDEO_LOUDSPEAKER";
        }
        if (minor == BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE) {
            return "AUDIO_VIDEO_MICROPHONE";
        }
        if (minor == BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO) {
            return "AUDIO_VIDEO_PORTABLE_AUDIO";
        }
        if (minor == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
            return "AUDIO_VIDEO_WEARABLE_HEADSET";
        }
        return String.valueOf(minor);
    }

    /**
     * Names eleven major device classes. An unlisted major value is returned as its decimal string
     * rather than an Unknown_ label.
     */
    public static String getBluetoothClassMajor(int major) {
        if (major == BluetoothClass.Device.Major.AUDIO_VIDEO) {
            return "AUDIO_VIDEO";
        }
        if (major == BluetoothClass.Device.Major.COMPUTER) {
            return "COMPUTER";
        }
        if (major == BluetoothClass.Device.Major.HEALTH) {
            return "HEALTH";
        }
        if (major == BluetoothClass.Device.Major.IMAGING) {
            return "IMAGING";
        }
        if (major == BluetoothClass.Device.Major.MISC) {
            return "MISC";
        }
        if (major == BluetoothClass.Device.Major.NETWORKING) {
            return "NETWORKING";
        }
        if (major == BluetoothClass.Device.Major.PERIPHERAL) {
            return "PERIPHERAL";
        }
        if (major == BluetoothClass.Device.Major.PHONE) {
            return "PHONE";
        }
        if (major == BluetoothClass.Device.Major.TOY) {
            return "TOY";
        }
        if (major == BluetoothClass.Device.Major.UNCATEGORIZED) {
            return "UNCATEGORIZED";
        }
        if (major == BluetoothClass.Device.Major.WEARABLE) {
            return "WEARABLE";
        }
        return String.valueOf(major);
    }

    /**
     * Reflection lookup of a field name by its int value. Only public static int fields are
     * checked, as getInt(null) needs. If nothing matches, the result is "Unknown_" plus the state.
     */
    public static String get_Text(Class clazz, int state) throws Exception {
        // Searches only fields declared by clazz itself, not inherited ones. When two constants
        // share the value, the one earlier in the getDeclaredFields array is returned, and Java
        // does not specify that array's order.
        Field[] fields=clazz.getDeclaredFields();
        for(Field f:fields){
            int m = f.getModifiers();
            // The modifier and type tests short-circuit before getInt, so instance fields and
            // non-int fields never reach getInt(null).
            if(Modifier.isPublic(m) && Modifier.isStatic(m) && f.getType() == int.class && f.getInt(null) == state) {
                return f.getName();
            }
        }
        return "Unknown_"+String.valueOf(state);
    }

    /**
     * Unknown values here and in the other get_* mappers get a labelled string; for example, 99
     * gives "Unknown_SCO_AUDIO_STATE=99". isConnected rejects every such string because it ends in
     * digits.
     */
    public static String get_SCO_AUDIO_STATE(int state) {
        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            return "SCO_AUDIO_STATE_CONNECTED";
        }
        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
            return "SCO_AUDIO_STATE_CONNECTING";
        }
        if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            return "SCO_AUDIO_STATE_DISCONNECTED";
        }
        if (state == AudioManager.SCO_AUDIO_STATE_ERROR) {
            return "SCO_AUDIO_STATE_ERROR";
        }
        return "Unknown_SCO_AUDIO_STATE=" + state;
    }


    /**
     * Headset audio states. Of these names, isConnected counts only STATE_AUDIO_CONNECTED as
     * connected.
     */
    public static String get_STATE_AUDIO(int state) {
        if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
            return "STATE_AUDIO_CONNECTED";
        }
        if (state == BluetoothHeadset.STATE_AUDIO_CONNECTING) {
            return "STATE_AUDIO_CONNECTING";
        }
        if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
            return "STATE_AUDIO_DISCONNECTED";
        }
        return "Unknown_STATE_AUDIO="+state;
    }

    /**
     * A2DP playback states. STATE_PLAYING is one of the two names isConnected matches exactly
     * rather than by suffix.
     */
    public static String get_PROFILE_STATE_A2DP(int state) {
        if (state == BluetoothA2dp.STATE_PLAYING) {
            return "STATE_PLAYING";
        }
        if (state == BluetoothA2dp.STATE_NOT_PLAYING) {
            return "STATE_NOT_PLAYING";
        }
        return "Unknown_PROFILE_STATE_A2DP="+state;
    }

    /**
     * Reads the connection-state constants from BluetoothHeadset. get_CONNECTION_STATE does the
     * same with BluetoothAdapter constants and produces the same names, differing only in its
     * unknown-value text.
     */
    public static String get_PROFILE_STATE(int state) {
        if (state == BluetoothHeadset.STATE_DISCONNECTED) {
            return "STATE_DISCONNECTED";
        }
        if (state == BluetoothHeadset.STATE_CONNECTING) {
            return "STATE_CONNECTING";
        }
        if (state == BluetoothHeadset.STATE_CONNECTED) {
            return "STATE_CONNECTED";
        }
        if (state == BluetoothHeadset.STATE_DISCONNECTING) {
            return "STATE_DISCONNECTING";
        }
        return "Unknown_PROFILE_STATE="+state;
    }

    public static String get_CONNECTION_STATE(int state) {
        if (state == BluetoothAdapter.STATE_DISCONNECTED) {
            return "STATE_DISCONNECTED";
        }
        if (state == BluetoothAdapter.STATE_CONNECTING) {
            return "STATE_CONNECTING";
        }
        if (state == BluetoothAdapter.STATE_CONNECTED) {
            return "STATE_CONNECTED";
        }
        if (state == BluetoothAdapter.STATE_DISCONNECTING) {
            return "STATE_DISCONNECTING";
        }
        return "Unknown_CONNECTION_STATE="+state;
    }
    /**
     * Adapter power states. isConnected treats "STATE_ON" as connected, so an adapter that is
     * switched on counts as connected by that test.
     */
    public static String get_STATE(int state) {
        if (state == BluetoothAdapter.STATE_OFF) {
            return "STATE_OFF";
        }
        if (state == BluetoothAdapter.STATE_ON) {
            return "STATE_ON";
        }
        if (state == BluetoothAdapter.STATE_TURNING_OFF) {
            return "STATE_TURNING_OFF";
        }
        if (state == BluetoothAdapter.STATE_TURNING_ON) {
            return "STATE_TURNING_ON";
        }
        return "Unknown_STATE="+state;
    }
    /**
     * Names three scan modes; any other value gets the Unknown_SCAN_MODE= prefix.
     */
    public static String get_SCAN_MODE(int state) {
        if (state == BluetoothAdapter.SCAN_MODE_CONNECTABLE) {
            return "SCAN_MODE_CONNECTABLE";
        }
        if (state == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            return "SCAN_MODE_CONNECTABLE_DISCOVERABLE";
        }
        if (state == BluetoothAdapter.SCAN_MODE_NONE) {
            return "SCAN_MODE_NONE";
        }
        return "Unknown_SCAN_MODE="+state;
    }

    /**
     * Bond states. The fallback prefix is Unknown_BOUND_STATE=, and log searches must match it as
     * written.
     */
    public static String get_BOND_STATE(int state) {
        if (state == BluetoothDevice.BOND_BONDED) {
            return "BOND_BONDED";
        }
        if (state == BluetoothDevice.BOND_BONDING) {
            return "BOND_BONDING";
        }
        if (state == BluetoothDevice.BOND_NONE) {
            return "BOND_NONE";
        }
        return "Unknown_BOUND_STATE="+state;
    }

    /**
     * Classifies a name from the mappers above: "STATE_ON", "STATE_PLAYING" and any name ending in
     * "_CONNECTED" return true. The suffix test keeps "STATE_DISCONNECTED" out, because its
     * "CONNECTED" follows "S", not "_". A null name throws NullPointerException.
     */
    public static boolean isConnected(String name) {
        if(name.equals("STATE_ON")) return true;
        if(name.endsWith("_CONNECTED")) return true;
        if(name.equals("STATE_PLAYING")) return true;

        return false;
    }
}
