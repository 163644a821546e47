/*
 * Writes an object out as a ByteStream and fills it back from one.
 */
package com.jalrator.rfidlib.rfid.base;

import com.jalrator.rfidlib.bytes.ByteStream;

public interface IByteStream {
    ByteStream toStream();

    void fromStream(ByteStream bs);
}
