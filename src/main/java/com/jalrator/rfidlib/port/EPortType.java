/*
 * Kinds of port link: serial, stream, Bluetooth LE, TCP, UDP, USB.
 */
package com.jalrator.rfidlib.port;

public enum EPortType {
    PORT_TYPE_UART,
    PORT_TYPE_STREAM,
    PORT_TYPE_BLE,
    PORT_TYPE_TCP,
    PORT_TYPE_UDP,
    PORT_TYPE_USB,
}
