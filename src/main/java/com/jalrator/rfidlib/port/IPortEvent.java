/*
 * Receives port events with a code, a payload and a message.
 */
package com.jalrator.rfidlib.port;

public interface IPortEvent {
    void OnPortEvent(EPortType type, EPortEven event, int code, Object payload, String msg);
}
