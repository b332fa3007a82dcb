/*
 * Role reported by a single device. The stereo update refuses a device that reports GRS_L or
 * GRS_R.
 */
package com.jalbetix.ota.cmd_const;

public enum GRS_STATUS {
    Standalone_L,
    Standalone_R,
    GRS_L,//C4
    GRS_R,//ED
    Unknow
}
