/*
 * Turns an EQ_Data preset into fixed-point coefficient bytes plus a frequency-response curve.
 * compute first derives a make-up gain and shift from global_gain_db. It then has
 * BiQuad_CreatFilter fill each band's coefficients in place and drops bands left all-zero.
 * FilterResponse supplies the combined peak and curve, and the result is packed as a header plus
 * five Q22 coefficients per band into a table written into the data object's output lists.
 */
package com.jalbetix.ota.eq;

import com.jalbetix.ota.util.BitConverter;

import java.util.ArrayList;
import java.util.List;

public class AcousticProcessor {

    /**
     * Full scale of a signed 24-bit value, 8388607.
     */
    public final static double ONE_Q23 = ((double)((1 << 23) - 1));
    public static final int ONE_Q22 = (1 << 22);

    /**
     * Presets are EQ_Data_Item(freq, gain, Q) triples at 44.1 kHz; the factors of 2 are applied
     * before the values reach the filter code.
     */
    static EQ_Data get_classic()
    {
        EQ_Data d = new EQ_Data();
        d.global_gain_db = 4.5;
        d.sample_rate = 44100.0;

        d.Items.add(new EQ_Data_Item(250, 2, 0.921875f * 2));
        d.Items.add(new EQ_Data_Item(750, -3.65f * 2, 0.109375f * 2));
        d.Items.add(new EQ_Data_Item(16000, 0.05f *2, 0.0625f * 2));
        return d;
    }

    static EQ_Data get_pop()
    {
        EQ_Data d = new EQ_Data();
        d.global_gain_db = -1.5;
        d.sample_rate = 44100.0;
        d.Items.add(new EQ_Data_Item(32, -0.05f * 2, 0.5f * 2));
        d.Items.add(new EQ_Data_Item(125, 0.35f * 2, 0.203125f * 2));
        d.Items.add(new EQ_Data_Item(750, 2.45f * 2, 0.296875f * 2));
        d.Items.add(new EQ_Data_Item(4000, 0.35f * 2, 0.203125f * 2));
        d.Items.add(new EQ_Data_Item(16000, -0.05f * 2, 0.40625f *2));
        return d;
    }
    static EQ_Data get_rock()
    {
        EQ_Data d = new EQ_Data();
        d.global_gain_db = 0f;
        d.sample_rate = 44100.0;
        d.Items.add(new EQ_Data_Item(32, 2.95f * 2, 0.203125f* 2));
        d.Items.add(new EQ_Data_Item(250, 0.35f * 2, 0.15625f * 2));
        d.Items.add(new EQ_Data_Item(1000, -0.7f * 2, 0.15625f * 2));
        d.Items.add(new EQ_Data_Item(4000, 0.20f * 2, 0.3125f * 2));
        d.Items.add(new EQ_Data_Item(16000, 3f * 2, 0.1875f * 2));
        return d;
    }



    public static void main (String[] args) throws Exception {
        EQ_Data data = get_pop();
        compute(data);
    }



    /***
     * 转换EQData
     */
    public static void compute(EQ_Data data) throws Exception
    {
        //構造矯音濾波系數
        double maxGain = Math.pow(10 , (data.global_gain_db/ 20.0));

        // Halves the linear gain until it is below 1 and counts the shifts. For example, 4.5 dB
        // gives 1.679, which halves once to 0.839, so move_bits is 1 and iMaxGain is about
        // 7040000; exactly 0 dB gives 1.0, which still halves once.
        int move_bits = 0;
        while (maxGain >= 1.0f)
        {
            maxGain /= 2.0f;
            move_bits += 1;
        }
        int iMaxGain = (int) (maxGain * (ONE_Q23));

        //將各個分區的參數轉成濾波係數格式
        List<EQ_Data_Item> usedItems = new ArrayList<>();
        for(EQ_Data_Item iteItem : data.Items)
        {

            // The constructor is called only for its effect on iteItem's coefficient fields.
            new BiQuad_CreatFilter(iteItem, data.sample_rate);
            // Items left all-zero, as when sample_rate is 0, are excluded from both the table and
            // the response.
            if((iteItem.isZero() == false))
                usedItems.add(iteItem);
        }
        FilterResponse phase = new FilterResponse(usedItems, data.sample_rate, data.global_gain_db);
        int peak_db_value = phase.getPeakResponseDB();

        List<Integer> listTmp = new ArrayList<>();
        // 写入 nNunOfEQBand
        listTmp.add(usedItems.size());
        listTmp.add(iMaxGain);//Make up gain
        listTmp.add(move_bits);

        listTmp.add(peak_db_value);//peak_db_value
        for(EQ_Data_Item item : usedItems)
        {
            // Each coefficient is scaled by 2^22 and truncated toward zero.
            listTmp.add((int) (item.a_0 *(ONE_Q22)));
            listTmp.add((int) (item.a_1 *(ONE_Q22)));
            listTmp.add((int) (item.a_2 *(ONE_Q22)));
            listTmp.add((int) (item.a_3 *(ONE_Q22)));
            listTmp.add((int) (item.a_4 *(ONE_Q22)));
        }

        //填充到54个
        int checkCounts = 54;
        // A 4-word header plus 5 words per band reaches exactly 54 at 10 bands; with more bands,
        // padCount is negative, nothing is added, and the table grows past 54.
        int padCount = checkCounts - listTmp.size();
        for (int i = 0; i < padCount ; i++)
        {
            listTmp.add(0);
        }

        for(int i = 0; i < listTmp.size(); i++)
        {
            byte[] bsCoefDat= BitConverter.GetBytes(listTmp.get(i).intValue());
            // Only the first three bytes of each word go to CoefFlash; the same array, with byte 3
            // cleared afterwards, is stored as one CoefTrailRun entry.
            data.CoefFlash.add(bsCoefDat[0]);
            data.CoefFlash.add(bsCoefDat[1]);
            data.CoefFlash.add(bsCoefDat[2]);
            bsCoefDat[3] = 0;
            data.CoefTrailRun.add(bsCoefDat);
        }

        // These curve points already include global_gain_db.
        data.FreqResponseGainDB.addAll(phase.getGainTblValue());
    }



}
