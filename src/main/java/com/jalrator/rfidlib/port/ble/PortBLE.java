/*
 * Adapts ManagerBLE to the PortBase interface: the constructor creates one manager, and setEvent
 * and setStream pass each listener to both the port and the manager. connect, disconnect and
 * isConnected delegate to the manager, and config passes the "dev" address to both. sendData
 * writes through the manager and then reports the buffer with OnSended. After Release the manager
 * is null, so every delegating call returns false or does nothing.
 */
package com.jalrator.rfidlib.port.ble;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.IPortStream;
import com.jalrator.rfidlib.port.PortBase;

public class PortBLE extends PortBase {

	private static final boolean DEBUG = true;

    private static final String TAG =  "PortBLE";

	private ManagerBLE manager;

	public PortBLE(Context context) {
		super(context);

		mContext = context;
        mType = EPortType.PORT_TYPE_BLE;
		mName = "BLE";

		manager = new ManagerBLE(context);
	}

    @Override
    public void config(ParaBuilder pb)
    {
        // If "dev" is missing or has no text, the path is left as it was, and the current path is
        // still printed.
        ParaItem item = pb.get("dev");
        if(item!=null){
            String sAddress = item.getTextValue();
            if(sAddress!=null){
                setPath(sAddress);
                // The address goes to the manager too, so the next connect opens it.
                manager.setPath(sAddress);
            }
        }
        System.out.printf("选中的Address:%s\n", getPath());
    }


	@Override
	public ManagerBLE getManager() {
		return manager;
	}

	@Override
	public void setEvent(IPortEvent e) {
		// The manager needs the listener too, because it raises the connect, disconnect and power
		// events itself.
		super.setEvent(e);
		manager.setEvent(e);
	}

	@Override
	public void setStream(IPortStream stream) {
		super.setStream(stream);
		// The manager's reader thread delivers received data directly to this stream.
		manager.setStream(stream);
	}

	@Override
	public boolean connect()
    {
       if(manager!=null){
            return manager.connect();
        }
        return false;
    }

    @Override
    public boolean disconnect()
    {
        if(manager!=null){
            return manager.disconnect();
        }
        return false;
    }

    @Override
    public boolean isConnected()
    {
        if(manager!=null){
            return manager.isConnected();
        }
        return false;
    }

	@Override
	public void Release()
    {
		disconnect();
		// Only the port's own reference is cleared; the manager keeps its listener, so the
		// POWER_OFF raised by manager.Release still reaches it.
		mEvent = null;

		if (manager != null) {
			manager.Release();
			manager = null;
		}
	}

	@Override
	public void sendData(byte[] arrayBuffer) {
		if (manager != null) {
			// portWrite blocks through its packet pauses, so OnSended is reported only after it
			// returns.
			manager.portWrite(arrayBuffer);
			if (mStream != null) {
				mStream.OnSended(arrayBuffer);
			}
		}
	}

    @Override
    public void setupUpdate(boolean write)
    {
        if(mContext!=null){
            // Here the namespace is this class name plus "BLE", unlike the manager's own
            // setupUpdate.
            SetupReadWrite set = new SetupReadWrite(mContext,write,getClass().getName()+mName);
            OnSetupUpdate(set);
        }
    }

	@Override
	public void OnSetupUpdate(SetupReadWrite set)
		{
		if (manager != null) {
			// push and pop are paired around the manager's keys, so they are read and written
			// under "port_ble".
			set.push("port_ble");
			manager.OnSetupUpdate(set);
			set.pop();
		}
	}

	@Override
	public String toString()
	{
        return
        "PortBLE{" +
		"manager=" + manager +
		'}';
	}

}
