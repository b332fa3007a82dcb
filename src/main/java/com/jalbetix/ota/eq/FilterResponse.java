/*
 * Evaluates the magnitude and phase response of biquad sections over 1024 evenly spaced
 * frequencies. The single-item constructor fills the gain (dB) and phase tables for one section.
 * The list constructor builds one of those per item and sums them bin by bin, which is how
 * cascaded sections combine in dB. The getters map bins to hertz, add the global gain, and report
 * the curve or its rounded peak.
 */
package com.jalbetix.ota.eq;

import java.util.ArrayList;
import java.util.List;

public class FilterResponse {

    public final static double EQ_PI = 3.14159265358979325500;

    double _sample_rate = 44100;
    double _global_gain_db = 0;

    public FilterResponse(EQ_Data_Item item) {
        this._global_gain_db = 0;

        double curFre = 0.0f;
        int bins = (int) CUSTOM_EQ_FFT_SIZE;
        // Bins run from 0 up to just under π radians per sample, i.e. from 0 to just below
        // Nyquist.
        double incr = EQ_PI / (bins);

        Complex cz = new Complex();
        Complex cz2 = new Complex();
        Complex cnum = new Complex();
        Complex cden = new Complex();

        for (int i = 0; i < bins; curFre += incr, i++) {

            // z^-1 = e^(-jω); its square gives z^-2 for the second-order terms.
            cz.Re = Math.cos(curFre);
            cz.Im = (-Math.sin(curFre));

            cz2.Re = (cz.Re * cz.Re - cz.Im * cz.Im);
            cz2.Im = (cz.Re * 2.0 * cz.Im);

            cnum.Re = (item.a_0 + item.a_1 * cz.Re + item.a_2 * cz2.Re);
            cnum.Im = (item.a_1 * cz.Im + item.a_2 * cz2.Im);

            // The leading denominator term is 1 because BiQuad_CreatFilter normalized by a0.
            cden.Re = (1.0 + item.a_3 * cz.Re + item.a_4 * cz2.Re);
            cden.Im = (item.a_3 * cz.Im + item.a_4 * cz2.Im);

            double temp_num = (cnum.Re * cnum.Re + cnum.Im * cnum.Im);
            double phase_temp = Math.atan2(cnum.Im, cnum.Re);

            double temp_den = (cden.Re * cden.Re + cden.Im * cden.Im);
            phase_temp -= Math.atan2(cden.Im, cden.Re);

            temp_num = Math.sqrt(temp_num);
            temp_den = Math.sqrt(temp_den);

            _list_phasetbl.add(phase_temp);
            // A zero numerator gives negative infinity here, which getGainTblValue later replaces.
            _list_gaintbl.add(20.0 * Math.log10(temp_num / temp_den));

        }
    }

    public FilterResponse(List<EQ_Data_Item> items, double sample_rate, double global_gain_db) {
        _sample_rate = sample_rate;
        // Global gain is not applied while building the tables; it is stored here and added only
        // when they are read.
        _global_gain_db = global_gain_db;
        int bins = (int) CUSTOM_EQ_FFT_SIZE;
        double[] gainRet = new double[bins];
        double[] phaseRet = new double[bins];

        // An empty list leaves every bin at 0 dB.
        for (EQ_Data_Item t : items) {
            FilterResponse ff = new FilterResponse(t);

            for (int i = 0; i < bins; i++) {
                gainRet[i] += ff._list_gaintbl.get(i);
                phaseRet[i] += ff._list_phasetbl.get(i);
            }
        }
        for (int i = 0; i < gainRet.length; i++) {
            _list_gaintbl.add(gainRet[i]);
            _list_phasetbl.add(phaseRet[i]);
        }
    }

    public List<double[]> getGainTblValue() {
        List<double[]> listvalue = new ArrayList<>();

        double max_gain = _sample_rate / 2.0;
        // Bin spacing is 22050 / 1024 ≈ 21.53 Hz at 44.1 kHz, so bin 100 is about 2153 Hz.
        double delta = max_gain / CUSTOM_EQ_FFT_SIZE;

        for (int i = 0; i < _list_gaintbl.size(); i++) {
            double frequence_temp = i * delta;
            double temp_Gain = _list_gaintbl.get(i);

            temp_Gain = temp_Gain + this._global_gain_db;
            // NaN or infinite points become -120 dB, so the curve holds only finite values.
            if (Double.isNaN(temp_Gain))
                temp_Gain = -120.0f;
            if (Double.isInfinite(temp_Gain))
                temp_Gain = -120.0f;
            listvalue.add(new double[]{frequence_temp, temp_Gain});
        }
        return listvalue;
    }


    /// <summary>
    /// 獲取最大時頻響
    /// </summary>
    public int getPeakResponseDB() {
        // Starting at -100 means a curve lying entirely below -100 dB reports -100.
        double max_gain = -100.0f;
        List<double[]> listFFT = getGainTblValue();

        for (double[] a : listFFT) {
            if (a[1] > max_gain)
                max_gain = a[1];
        }
        // Rounded to the nearest whole dB.
        return (int) Math.round(max_gain);
    }

    private List<Double> _list_gaintbl = new ArrayList<>();
    private List<Double> _list_phasetbl = new ArrayList<>();

    public class Complex {
        public double Re;
        public double Im;

    }

    /**
     * Static but not final; both the bin count and the spacing read it at the time of each call.
     */
    public static float CUSTOM_EQ_FFT_SIZE = 1024.0f;

}
