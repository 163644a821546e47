/*
 * Keeps the M100-specific settings (the skip flag, frequency channel and times) and loads or
 * stores them after the BaseSet settings.
 */
package com.jalrator.rfidlib.rfid.m100;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.rfid.base.BaseSet;

public class RfidM100Set extends BaseSet {
	/**
	 * These fields are static, so every RfidM100Set instance shares one set of values.
	 */
	public static boolean auto_skip = true;
	public static int  freq_channel = 0;
	public static int times = 50;
	
	@Override
	public void setupReadWrite(Context context, boolean write) {
    	super.setupReadWrite(context, write);
    	
    	final String PF_SETTING_REGION = "region";
    	final String PF_SETTING_AUTO_SKIP = "skip";
    	final String PF_SETTING_FREQ_CHANNEL = "freq";
    	final String PF_SETTING_TIMES = "times";
    	
        // Uses BaseSet's class name, not this class's name, as the SetupReadWrite name. Each
        // readWrite call gets the current value and its result is assigned back, so on a read the
        // field keeps the current value as the default.
        SetupReadWrite sr = new SetupReadWrite(context, write, BaseSet.class.getName());
        
        times = sr.readWrite(PF_SETTING_TIMES, times);
        
        auto_skip = sr.readWrite(PF_SETTING_AUTO_SKIP, auto_skip);
        
        freq_channel = sr.readWrite(PF_SETTING_FREQ_CHANNEL, freq_channel);
    }
}
