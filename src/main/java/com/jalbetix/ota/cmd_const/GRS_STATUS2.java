/*
 * Role with side and primary or secondary. The pair update needs the left device to report a GRS_L
 * value and the right device a GRS_R value.
 */
package com.jalbetix.ota.cmd_const;

public enum GRS_STATUS2 {
    Standalone_L,
    Standalone_R,
    GRS_L_Primary,
    GRS_L_Secondary,
    GRS_R_Primary,
    GRS_R_Secondary,
    Unknow
}
