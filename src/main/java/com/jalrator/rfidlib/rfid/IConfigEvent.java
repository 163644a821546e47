/*
 * RfidConfig calls this once for each config frame whose check code matches.
 */
package com.jalrator.rfidlib.rfid;

public interface IConfigEvent {
    void OnConfigEvent(RfidConfig config, byte type, byte offset, byte[] data);
}
