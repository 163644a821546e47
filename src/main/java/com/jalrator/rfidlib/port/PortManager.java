package com.jalrator.rfidlib.port;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.ble.PortBLE;
import com.jalrator.rfidlib.port.sio.PortSIO;
import com.jalrator.rfidlib.port.tcp.PortTCP;
import com.jalrator.rfidlib.port.uart.PortUART;
import com.jalrator.rfidlib.port.udp.PortUDP;
import com.jalrator.rfidlib.port.usb.PortUSB;

/**
 * Creates and holds the port of one type.
 */
public class PortManager {
    private final PortBase port;

    public PortManager(Context context, EPortType type) {
        port = create(context, type);
    }

    /**
     * The head of the config string names the port type ("UART", "Stream", "BLE", "TCP", "UDP" or
     * "USB", ignoring case); the port then reads its own keys from the string. An unknown head
     * falls back to UART.
     */
    public PortManager(Context context, String cfg) {
        ParaBuilder pb = new ParaBuilder(cfg);
        EPortType type = EPortType.PORT_TYPE_UART;
        for (EPortType t : EPortType.values()) {
            if (t.name().equalsIgnoreCase("PORT_TYPE_" + pb.getHead()))
                type = t;
        }
        port = create(context, type);
        port.config(pb);
    }

    private static PortBase create(Context context, EPortType type) {
        switch (type) {
            case PORT_TYPE_STREAM:
                return new PortSIO(context);
            case PORT_TYPE_BLE:
                return new PortBLE(context);
            case PORT_TYPE_TCP:
                return new PortTCP(context);
            case PORT_TYPE_UDP:
                return new PortUDP(context);
            case PORT_TYPE_USB:
                return new PortUSB(context);
            default:
                return new PortUART(context);
        }
    }

    public PortBase getPort() {
        return port;
    }

    public void setPortEvent(IPortEvent event) {
        port.setEvent(event);
    }

    public void setPortStream(IPortStream stream) {
        port.setStream(stream);
    }

    public void Release() {
        port.Release();
    }

    public void OnSetupUpdate(SetupReadWrite s) {
        port.OnSetupUpdate(s);
    }
}
