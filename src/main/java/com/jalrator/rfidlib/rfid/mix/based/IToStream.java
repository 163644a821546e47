/*
 * Gives an object's contents as a ByteStream for sending or storing.
 */
package com.jalrator.rfidlib.rfid.mix.based;

import com.jalrator.rfidlib.bytes.ByteStream;

public interface IToStream {
    ByteStream toStream();
}
