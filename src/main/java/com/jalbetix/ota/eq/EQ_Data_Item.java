/*
 * One EQ band: its design parameters, plus five normalized biquad coefficients written by
 * BiQuad_CreatFilter, with a_0 to a_2 for the numerator and a_3, a_4 for the denominator.
 */
package com.jalbetix.ota.eq;

public class EQ_Data_Item {
    public int freq =0;
    public float gain = 0;
    public float Q = 2.5f;
    public FilterType type = FilterType.PEAK;

    public double a_0;
    public double a_1;
    public double a_2;
    public double a_3;
    public double a_4;

    /**
     * type is not set here and stays PEAK.
     */
    public EQ_Data_Item(int freq, float gain, float q){
        this.freq = freq;
        this.gain = gain;
        this.Q = q;
    }

    /**
     * True only when all five coefficients are exactly zero.
     */
    public boolean isZero () {
        if (this.a_0 != 0)
            return false;
        if (this.a_1 != 0)
            return false;
        if (this.a_2 != 0)
            return false;
        if (this.a_3 != 0)
            return false;
        if (this.a_4 != 0)
            return false;

        return true;
    }
}
