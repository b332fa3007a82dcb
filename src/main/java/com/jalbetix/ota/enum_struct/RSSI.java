/*
 * Holds four signed RSSI bytes for the left and right AP and PTP links; toString prints them
 * comma-separated in that order, and isEmpty counts the all-zero default as no reading.
 */
package com.jalbetix.ota.enum_struct;

public class RSSI {
    /**
     * 左耳APRSSI
     */
    public byte Left_AP_RSSI = 0x00;

    /**
     * 右耳APRSSI
     */
    public byte Right_AP_RSSI = 0x00;

    /**
     * 左耳PTPRSSI
     */
    public byte Left_PTP_RSSI = 0x00;

    /**
     * 右耳PTPRSSI
     */
    public byte Right_PTP_RSSI = 0x00;

    @Override
    public String toString() {

        return Left_AP_RSSI + "," + Right_AP_RSSI + "," + Left_PTP_RSSI + "," + Right_PTP_RSSI;

    }

    public boolean isEmpty() {
        return Left_AP_RSSI == 0 && Right_AP_RSSI == 0 && Left_PTP_RSSI == 0 && Right_PTP_RSSI == 0;
    }
}
