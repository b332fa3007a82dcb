/*
 * Declares five constants: Standalone and GRS per side, plus Unknown.
 */
package com.jalbetix.ota.ha;

public enum GRS_STATUS {
    Standalone_L,
    Standalone_R,
    GRS_L,
    GRS_R,
    Unknown
}
