/*
 * Extends the base settings with two persisted values, a frequency channel and a times count,
 * which setupReadWrite loads or saves right after the base settings.
 */
package com.jalrator.rfidlib.rfid.j2000;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.rfid.base.BaseSet;

public class RfidJ2KSet extends BaseSet {
    private static final String PF_SETTING_REGION = "region";
    private static final String PF_SETTING_FREQ_CHANNEL = "freq";
    private static final String PF_SETTING_TIMES = "times";

    /**
     * Static, so every instance shares this value and any setupReadWrite call reads or overwrites
     * it.
     */
    public static int freq_channel = 0;
    public static int times = 50;


    @Override
    public void setupReadWrite(Context cox, boolean write) {
        super.setupReadWrite(cox, write);
        // Keys are grouped under the BaseSet class name rather than this subclass's name.
        SetupReadWrite sr = new SetupReadWrite(cox, write, BaseSet.class.getName());
        times = sr.readWrite(PF_SETTING_TIMES, times);
        freq_channel = sr.readWrite(PF_SETTING_FREQ_CHANNEL, freq_channel);
    }
}
