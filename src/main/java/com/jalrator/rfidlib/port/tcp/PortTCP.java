/*
 * Exposes a ManagerTCP as a port by passing configuration, connection calls, status checks and
 * writes to the manager. The listener and stream set here are copied to the manager, so its
 * threads report events and received data directly. The manager is built in the constructor and
 * dropped by Release, after which connect, disconnect, isConnected and sendData return false or do
 * nothing.
 */
package com.jalrator.rfidlib.port.tcp;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.IPortStream;
import com.jalrator.rfidlib.port.PortBase;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class PortTCP extends PortBase {
	private static final boolean DEBUG = true;
	private static final String TAG = "PortTCP";
	private ManagerTCP manager; // 管理对象需要单独维护

	public PortTCP(Context context) {
		super(context);
		this.mType = EPortType.PORT_TYPE_TCP;
		this.mName = "TCP";
		this.manager = new ManagerTCP(context);
	}

	// @override
	@Override
	public void config(ParaBuilder pb) {
		// "ip" is passed on as text and resolved only when the connection is made; a missing
		// "port" item keeps the current port.
		ParaItem item = pb.get("ip");
		if (item != null) {
			String sHost = item.getTextValue();
			if (sHost != null) { 
				manager.setHost(sHost);
				System.out.println(">>>地址 : " + sHost);
			}
		}
		item = pb.get("port");
		if (item != null) {
			int port = item.getIntValue();
			manager.setPort(port);
			System.out.println(">>>端口 : " + port);
		}
	}

	@Override
	public ManagerTCP getManager() {
		return manager;
	}

	@Override
	public void setEvent(IPortEvent e) {
		this.mEvent = e;
		manager.setEvent(e);
	}

	@Override
	public void setStream(IPortStream stream) {
		// The stream goes to the base class, this class and the manager, since received data is
		// delivered by the manager's reader thread.
		super.setStream(stream);
		this.mStream = stream;
		this.manager.setStream(stream);
	}

	// 设置IP地址和端口号
	public void config(String host, int port) {
		try {
			// The name is resolved now; if that fails, the host, port and listener all stay
			// unchanged.
			manager.setHost(InetAddress.getByName(host));
			manager.setPort(port);
			// Passes along whatever listener was set before this call, possibly null.
			manager.setEvent(this.mEvent);
		} catch (UnknownHostException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}
	}

	// 构析函数
	@Override
	protected void finalize() throws Throwable {
		disconnect();
		mEvent = null;
		manager = null;
		super.finalize();
	}

	// 连接和断开；
	@Override
	public boolean connect() {
		if (manager != null) {
			return manager.connect();
		}
		return false;
	}

	@Override
	public boolean disconnect() {
		if (manager != null) {
			return manager.disconnect();
		}
		return false;
	}

	@Override
	public void sendData(byte[] bytes) {
		if (manager != null) {
			// 模拟IO的 流响应；
			if (mStream != null) {
				// OnSended fires before the manager writes, and also when the manager has no
				// socket and writes nothing.
				mStream.OnSended(bytes);
			}
			manager.sendData(bytes);
		}
	}

	@Override
	public boolean isConnected() {
		if (manager != null) {
			return manager.isConnected();
		}
		return false;
	}
	// 析构函数；
	@Override
	public void Release() {
		disconnect();
		mEvent = null;

		if (this.manager != null) {
			manager.Release();
			manager = null;
		}
	}
	
	@Override
	public void setupUpdate(boolean write) {
		if (mContext != null) {
			SetupReadWrite set = new SetupReadWrite(mContext, write,
					getClass().getName() + mName);
			OnSetupUpdate(set);
		} else {
			System.err.println("mContext is (null)");
		}
	}
	
	@Override
	public String toString() {
		return "PortTCP{" + "manager=" + manager + '}';
	}

	@Override
	public void OnSetupUpdate(SetupReadWrite set) {

		if (manager != null) {
			// Manager settings live under the "port_tcp" scope, the same nesting PortSIO uses with
			// its own scope name.
			set.push("port_tcp");
			manager.OnSetupUpdate(set);
			set.pop();
		}
	}
}
