/*
 * Filter shapes, each handled by its own coefficient branch in BiQuad_CreatFilter.
 */
package com.jalbetix.ota.eq;

public enum FilterType {
    PEAK,
    LOWSH,
    HIGHSH,
    LPF1,
    LPF2,
    HPF,
    BPF,
    NOTCH,
}
