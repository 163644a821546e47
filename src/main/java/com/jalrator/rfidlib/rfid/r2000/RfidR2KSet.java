/*
 * Extends the base settings load and save with two static values, times and freq_channel, read or
 * written through SetupReadWrite.
 */
package com.jalrator.rfidlib.rfid.r2000;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.rfid.base.BaseSet;

public class RfidR2KSet extends BaseSet {
    public static int freq_channel = 0;
    public static int times = 50;

    @Override
    public void setupReadWrite(Context context, boolean write) {
        super.setupReadWrite(context, write);
        final String PF_SETTING_REGION  = "region"; //频率地区设置
        final String PF_SETTING_FREQ_CHANNEL = "freq";
        final String PF_SETTING_TIMES = "times";

        // Opened under BaseSet's class name rather than RfidR2KSet's.
        SetupReadWrite readWrite = new SetupReadWrite(context,write, BaseSet.class.getName());
        // The result is assigned back, so in both directions the static field ends up holding
        // whatever readWrite returns.
        times = readWrite.readWrite(PF_SETTING_TIMES,times);
        freq_channel = readWrite.readWrite(PF_SETTING_FREQ_CHANNEL, freq_channel);
    }

}
