package com.jalrator.rfidlib.port.ble;

/**
 * Java-side declarations of the functions in the NativeBle shared library, which holds the link
 * to one BLE device.
 */
public class NativeBle {
	public native int Open(String address);
	public native int Close();
	public native int Write(byte[] data);
	public native byte[] Read();

	static {
		System.loadLibrary("NativeBle");
	}
}
