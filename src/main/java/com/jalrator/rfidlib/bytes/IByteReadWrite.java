/*
 * Callback that is handed a ByteFile to read or write through.
 */
package com.jalrator.rfidlib.bytes;

public interface IByteReadWrite {
    void OnReadWrite(ByteFile file);
}
