/*
 * Connection events that a port reports through IPortEvent.
 */
package com.jalrator.rfidlib.port;

public enum EPortEven {
    PORT_EVENT_CONNECTED,
    PORT_EVENT_CONNECT_FAILED,
    PORT_EVENT_DISCONNECTED,
    PORT_EVENT_POWER_OFF,
}
