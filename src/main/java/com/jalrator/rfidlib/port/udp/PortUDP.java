/*
 * Exposes ManagerUDP through the PortBase API. The constructor tags the port as UDP and creates
 * its manager. Connecting, disconnecting, sending, status and settings calls are forwarded to that
 * manager. Event and stream listeners are stored on the port and also passed to the manager, which
 * raises events and receive callbacks from its own threads.
 */
package com.jalrator.rfidlib.port.udp;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.IPortStream;
import com.jalrator.rfidlib.port.PortBase;

public class PortUDP extends PortBase {

	private static final boolean DEBUG = true;
	private static final boolean DEBUG_THIS = DEBUG && false;
	private static final String TAG = PortUDP.class.getSimpleName();

	private ManagerUDP manager = null;

	public PortUDP(Context context) {
		super(context);
		mType=EPortType.PORT_TYPE_UDP;
		mName ="UDP";
		manager = new ManagerUDP(context);

	}

	public ManagerUDP getManager() {
		return this.manager;
	}
	public void setEvent(IPortEvent e) {
		super.setEvent(e);
		manager.setEvent(e);
	}


	public void setStream(IPortStream stream) {
		super.setStream(stream);
		mStream = stream;
		manager.setStream(mStream);
	}


	/**
	 * A missing "ip" or "port" item keeps the manager's current value; changes apply from the next
	 * send.
	 */
	public void config(ParaBuilder pb) {


		ParaItem item = pb.get("ip");
		if (item != null) {
			String host = item.getTextValue();
			manager.setHost(host);
		}

		item = pb.get("port");
		if (item != null) {
			int port = item.getIntValue();
			manager.setPort(port);
		}
	}
	public void config(String host, int port) {
		manager.setHost(host);
		manager.setPort(port);
		// Passes the port's current event listener to the manager as well.
		manager.setEvent(mEvent);
	}
	
	public void Release() {
		// The manager's disconnect raises its own DISCONNECTED event; manager.Release then finds
		// no socket and raises none.
		disconnect();
		mEvent = null;
		mStream = null;

		if (manager != null) {
			manager.Release();
			manager = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		Release();
		super.finalize();
	}

	public boolean connect() {
		return manager.connect();
	}

	public boolean disconnect() {
		// Release clears the manager, and Release may run again (finalize).
		return manager != null && manager.disconnect();
	}
	
	public void sendData(byte[] data) {
		if (manager != null) {
			if(mStream!=null){
				// Reported before the datagram is handed to the manager, whatever the send's
				// outcome.
				mStream.OnSended(data);
			}
			manager.sendData(data);
		}
	}



	public boolean isConnected() {
		if (manager != null) {
			return manager.isConnected();
		} else {
			return false;
		}
	}

	public void setupUpdate(boolean write) {

		// Without a context nothing is read or written.
		if(mContext !=null) {

			SetupReadWrite set = new SetupReadWrite(mContext, write, getClass().getName() + mName);
			this.OnSetupUpdate(set);
		}
	}

	public void OnSetupUpdate(SetupReadWrite s) {

		if (manager != null) {
			// The manager's Host and Port keys are handled between this push and the matching pop.
			s.push("port_udp");
			manager.OnSetupUpdate(s);
			s.pop();
		}
	}

	@Override
	public String toString() {
		return "PortUDP{" +
				"manager=" + manager +
				'}';
	}
}
