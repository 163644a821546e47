/*
 * Fills an object from a ByteStream and returns an int result.
 */
package com.jalrator.rfidlib.rfid.mix.based;

import com.jalrator.rfidlib.bytes.ByteStream;

public interface IFromStream {
    int fromStream(ByteStream bs);
}
