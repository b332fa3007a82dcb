package com.jalbetix.ota.ha;

/**
 * Channel codes as bytes; LeftRight is the bitwise OR of Left and Right.
 */
public class HeadsetChannel {
    //0x01: Left  0x02:Right 0x3:  LeftAndRight

    public static final int Left = 0x01;
    public static final int Right = 0x02;
    public static final int LeftRight = 0x03;
}
