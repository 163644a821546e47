/*
 * Marker interface with no methods.
 */
package com.jalrator.rfidlib.port;

public interface IPortMessage {
}
