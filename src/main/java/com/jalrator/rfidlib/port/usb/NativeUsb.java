/*
 * Declares the JNI entry points for opening, closing, naming, reading, writing and controlling a
 * USB device node; their bodies come from the NativeUsb library, loaded when the class
 * initializes.
 */
package com.jalrator.rfidlib.port.usb;

public class NativeUsb {
	public final static boolean SUPPORT_LINUX_USB = true;
	//------------------------------------------------------------------------
	public native int Open(String device);
	public native int Close();
	public native String  GetName(int timeout);
	public native boolean IsOpened();
	public native int Write(byte[] data);
	public native byte[] Read();
	public native byte[] IoCtrl(int code,byte[] data);
		
	static {
		try {
			System.loadLibrary("NativeUsb");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
