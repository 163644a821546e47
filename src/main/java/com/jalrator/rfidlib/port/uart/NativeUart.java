package com.jalrator.rfidlib.port.uart;

import java.io.FileDescriptor;

/**
 * Java-side declarations of the functions in the NativeUart shared library.
 */
public class NativeUart {
    public static native FileDescriptor open(String path, int baudrate, int flags);

    public static native void close(FileDescriptor fd);

    static {
        System.loadLibrary("NativeUart");
    }
}
