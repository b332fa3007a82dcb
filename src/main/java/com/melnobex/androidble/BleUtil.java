/*
 * Wraps two native calls that set up and tear down a BLE manager, loading the library on class
 * load.
 */
package com.melnobex.androidble;

import android.content.Context;

public class BleUtil {

    static {
        System.loadLibrary ("SoundDesigner.Core");
    }

    public static native void BleManager_Init(Context ctx);
    public static native void BleManager_DeInit();
}
