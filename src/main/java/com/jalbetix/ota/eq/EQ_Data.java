/*
 * Input and output container for one EQ computation: presets fill sample rate, gain and Items, and
 * compute appends packed coefficient bytes and the response curve to the other lists.
 */
package com.jalbetix.ota.eq;

import java.util.ArrayList;
import java.util.List;

public class EQ_Data {

    public double sample_rate;
    public double global_gain_db;
    public List<EQ_Data_Item> Items;
    public List<Byte> CoefFlash;
    /**
     * Each entry is a four-byte array whose last byte compute sets to zero.
     */
    public List<byte[]> CoefTrailRun;
    //EQ diagram
    public List<double []> FreqResponseGainDB;

    public EQ_Data (){
        this.sample_rate = 44100;
        this.global_gain_db = 0;
        Items = new ArrayList<>();
        CoefFlash = new ArrayList<>();
        CoefTrailRun = new ArrayList<>();
        FreqResponseGainDB = new ArrayList<>();


    }




}
