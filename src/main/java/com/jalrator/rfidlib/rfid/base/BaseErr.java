package com.jalrator.rfidlib.rfid.base;

/**
 * Turns a reader's error code into display text; each reader type overrides format with its own
 * codes.
 */
public class BaseErr {
    public String format(int code) {
        return String.format("error %02x", code & 0xFF);
    }
}
