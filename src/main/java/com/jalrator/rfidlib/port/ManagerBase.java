/*
 * Base state shared by port managers: the context, the event and stream listeners, and a selected
 * path and index; subclasses supply Release and setupUpdate.
 */
package com.jalrator.rfidlib.port;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ISettingEven;

/**
 * What every port manager holds: the context, the listeners and the selected device.
 */
public abstract class ManagerBase implements ISettingEven {
    protected Context mContext;
    protected IPortEvent mEvent;
    protected IPortStream mStream;
    /**
     * The runtime subclass's simple name, not ManagerBase.
     */
    protected String mName = getClass().getSimpleName();
    protected String mSelectPath;
    protected int mSelectIndex = 0;

    public void setEvent(IPortEvent event) {
        mEvent = event;
    }

    public void setStream(IPortStream stream) {
        mStream = stream;
    }

    public void setPath(String path) {
        mSelectPath = path;
    }

    public abstract void Release();

    public abstract void setupUpdate(boolean write);
}
