/*
 * Holds the context, type, name, listener and stream shared by every concrete port; subclasses
 * supply connect, send, config and settings behaviour. PortManager picks the subclass from a type
 * and may call config on it right after building it.
 */
package com.jalrator.rfidlib.port;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.ParaBuilder;

/**
 * A port to the reader: connects, sends frames and hands received data to its stream.
 */
public abstract class PortBase implements ISettingEven {
    protected Context mContext;
    protected EPortType mType;
    protected String mName;
    protected IPortEvent mEvent;
    protected IPortStream mStream;
    /**
     * Private, so subclasses reach it only through getPath and setPath.
     */
    private String path;

    protected PortBase(Context context) {
        mContext = context;
    }

    public void setEvent(IPortEvent event) {
        mEvent = event;
    }

    public void setStream(IPortStream stream) {
        mStream = stream;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public abstract boolean connect();

    public abstract boolean disconnect();

    public abstract boolean isConnected();

    public abstract void sendData(byte[] data);

    /**
     * PortManager calls this once with the parsed config string before the port is returned, so a
     * port reads its keys before any connect.
     */
    public abstract void config(ParaBuilder pb);

    public abstract ManagerBase getManager();

    public abstract void Release();

    /**
     * The flag chooses whether stored settings are written or read back; PortUSB passes it on to a
     * new SetupReadWrite.
     */
    public abstract void setupUpdate(boolean write);
}
