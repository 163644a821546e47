/*
 * Receives the bytes a port received and the bytes it sent.
 */
package com.jalrator.rfidlib.port;

public interface IPortStream {
    void OnReceive(byte[] data);

    void OnSended(byte[] data);
}
