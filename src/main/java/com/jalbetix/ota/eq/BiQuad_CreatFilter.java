/*
 * Designs one second-order filter section for an EQ_Data_Item from its type, frequency, gain and Q
 * at a given sample rate. It writes five coefficients, normalized by the denominator's leading
 * term, back into the item. Parameters are validated and Q adjusted first, then shared
 * intermediates (amplitude, angular frequency, octave bandwidth, alpha) are derived, and one
 * branch per FilterType builds the raw numerator and denominator. The constructor is used for this
 * side effect alone, and FilterResponse later evaluates the same coefficients.
 */
package com.jalbetix.ota.eq;

public class BiQuad_CreatFilter {

    final static double EQ_PI = 3.14159265358979325500;

    final static double EQ_LN_2 = 0.69314718055994528623;

    /**
     * 依類別計算濾波器係數
     */
    public BiQuad_CreatFilter(EQ_Data_Item item, double sample_rate) throws Exception
    {
        // Clearing first means an early return on a zero sample rate leaves the item all-zero,
        // which compute detects through isZero and drops.
        item.a_0 = 0.00;
        item.a_1 = 0.00;
        item.a_2 = 0.00;
        item.a_3 = 0.00;
        item.a_4 = 0.00;
        FilterType type = item.type;
        double      dBGain = item.gain;
        double      frequency = item.freq;
        double      bandwidthQ = item.Q;
        double sampleRate = sample_rate;
        double	A = 0.0f,
                omega,
                sn, cs,
                alpha,
                beta;
        // numerator (b) and denominator (a) coefficients before normalization by a0
        double b0, b1, b2, a0, a1, a2;

        if (sampleRate == 0.0f)
            return;

        // Frequency must lie in [0, Nyquist) and Q must not be negative; any other values throw.
        if (frequency >= (sampleRate / 2.0) || frequency < 0.00f || bandwidthQ < 0.00f)
        {
            throw new Exception("fc/fs/Q error");
        }

        if ( type == FilterType.LPF1 || type == FilterType.LPF2 || type == FilterType.HPF)
        {
            bandwidthQ = 1.00;//強制Q=1.0
        }

        // Caps Q so that frequency/Q never exceeds Nyquist. At 44100 Hz, 16000 Hz with Q 0.125
        // gives 128000 > 22050, so Q becomes 16000/22050 ≈ 0.726. A Q of 0 with a positive
        // frequency also lands here, because the division yields infinity.
        if (frequency / bandwidthQ > sampleRate / 2.0) {
            bandwidthQ = frequency / (sampleRate / 2.0);
        }

        //setup variables
        A = Math.pow(10.0, (dBGain / 40.0));

        // Converts Q into a bandwidth in octaves; Q = √2 gives sqrt(9)+1 = 4, 4/(2√2) = √2, and
        // 2·ln(√2)/ln 2 = exactly 1 octave.
        double dblBandWidth = ((2.0 * Math.log(((Math.sqrt((4.0 * bandwidthQ * bandwidthQ + 1)) + 1.0) / (bandwidthQ * 2)))) / EQ_LN_2);

        omega = EQ_PI * 2 * frequency / sampleRate;
        sn = Math.sin(omega);
        cs = Math.cos(omega);

        // Bandwidth term used by PEAK, HPF, BPF and NOTCH; the shelf and low-pass branches build
        // their own terms.
        alpha = sn * Math.sinh((EQ_LN_2 / 2) * dblBandWidth * omega / (sn));//dblBandWidth
        beta = Math.sqrt(A + A);

        if (type == FilterType.LOWSH) {

            // Shelf slope term derived from Q; at Q = 1 the square root reduces to √2 regardless
            // of A.
            double dblBandWidthQ = 0.5 * (sn) * Math.sqrt((A + (1 / A)) * (1 / bandwidthQ - 1) + 2);

            b0 = (A * ((A + 1) - (A - 1) * cs + 2 * Math.sqrt(A) * dblBandWidthQ));

            b1 = (2 * A * ((A - 1) - (A + 1) * cs));

            b2 = (A * ((A + 1) - (A - 1) * cs - 2 * Math.sqrt(A) * dblBandWidthQ));

            a0 = ((A + 1) + (A - 1) * cs + 2 * Math.sqrt(A) * dblBandWidthQ);

            a1 = (-2 * ((A - 1) + (A + 1) * cs));

            a2 = ((A + 1) + (A - 1) * cs - 2 * Math.sqrt(A) * dblBandWidthQ);

        }
        else if ( type == FilterType.HIGHSH )
        {
            double dblBandWidthQ = 0.5 * sn * Math.sqrt((A + (1 / A)) * (1 / bandwidthQ - 1) + 2);

            b0 = (A * ((A + 1) + (A - 1) * cs + 2 * Math.sqrt(A) * dblBandWidthQ));
            b1 = (-2 * A * ((A - 1) + (A + 1) * cs));
            b2 = (A * ((A + 1) + (A - 1) * cs - 2 * Math.sqrt(A) * dblBandWidthQ));
            a0 = ((A + 1) - (A - 1) * cs + 2 * Math.sqrt(A) * dblBandWidthQ);
            a1 = (2 * ((A - 1) - (A + 1) * cs));
            a2 = ((A + 1) - (A - 1) * cs - 2 * Math.sqrt(A) * dblBandWidthQ);
        }
        else if ( type == FilterType.PEAK )
        {

            // Gain enters only through alpha1 in the numerator and alpha2 in the denominator, so
            // at 0 dB (A = 1) they match and the section is flat.
            double alpha1 = alpha * A;

            double alpha2 = alpha / A;

            a0 = (alpha2 + 1);
            a1 = (-2.0 * cs);
            a2 = (1.0 - alpha2);
            b0 = (1.0 + alpha1);
            b1 = (-2.0 * cs);
            b2 = (1.0 - alpha1);
        }
        else if ( type == FilterType.LPF1 )
        {
            // First-order section from the tangent of half the angular frequency; b2 and a2 stay
            // zero.
            double k = Math.tan(EQ_PI * frequency / sampleRate);

            b0 = k;
            b1 = k;
            b2 = 0.0;
            a0 = k + 1.0;
            a1 = k - 1.0;
            a2 = 0.0;

        }
        else if ( type == FilterType.LPF2 )
        {
            double k = Math.tan(EQ_PI * frequency / sampleRate);
            double kk = Math.pow(k, 2.0);
            double q = Math.sqrt(2);
            // With q fixed at √2, norm * a0 reduces to kk, so b0 = kk, b1 = 2kk and b2 = kk.
            double norm = kk / (q * k + 1.0 + kk);

            a0 = q * k + 1.0 + kk;
            b0 = norm * 1.0 * a0;
            b1 = norm * 2.0 * a0;
            b2 = b0;
            a1 = 2.0 * (kk - 1.0);
            a2 = 1.0 - q * k + kk;

        }
        else if ( type == FilterType.HPF )
        {
            b0 = ((1.00 + cs) / 2.00);
            b1 = (-(1.00 + cs));
            b2 = ((1.00 + cs) / 2.00);
            a0 = (1.00 + alpha);
            a1 = (-2.00 * cs);
            a2 = (1.00 - alpha);
        }
        else if ( type == FilterType.BPF )
        {
            b0 = (alpha);
            b1 = (0.00);
            b2 = (-alpha);
            a0 = (1 + alpha);
            a1 = (-2.00 * cs);
            a2 = (1.0 - alpha);
        }
        else if ( type == FilterType.NOTCH )
        {
            b0 = 1.00;
            b1 = (-2.00 * cs);
            b2 = 1.00;
            a0 = (1 + alpha);
            a1 = (-2.00 * cs);
            a2 = (1.0 - alpha);
        }
        else
        {
            // Any unlisted type, including null, ends here.
            throw new Exception(("unknown_type=" + type));
        }

        // Dividing by a0 makes the leading denominator term 1, which FilterResponse assumes; a_3
        // and a_4 hold a1 and a2 as denominator terms.
        item.a_0 = (b0 / a0);
        item.a_1 = (b1 / a0);
        item.a_2 = (b2 / a0);
        item.a_3 = (a1 / a0);
        item.a_4 = (a2 / a0);

    }
}
