/*
 * Presents a USB device as a PortBase port by handing connect, disconnect, send and status calls
 * to a ManagerUSB it owns. Its settings are pid, vid, a port index and a device path, set by the
 * config methods or by persisted setup. config(ParaBuilder) passes the path on to the manager.
 * Release disconnects and drops the manager. A later connect builds a new one and reapplies the
 * stored path, stream and event sink, so those must be set on this port and not only on the old
 * manager.
 */
package com.jalrator.rfidlib.port.usb;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.IPortStream;
import com.jalrator.rfidlib.port.PortBase;

public class PortUSB extends PortBase {
	private static final boolean DEBUG = true;
	private static final String TAG = "PortUSB";

	/**
	 * These defaults hold until config or setup replaces them; the manager built in the
	 * constructor receives them.
	 */
	private int pid = 0x1234;
	private int vid = 0x5678;
	private int port = 0;
	private String path = "/dev/usb/hiddev0";
	private ManagerUSB manager;
	
	public PortUSB(Context context)
	{
		super(context);
		mType = EPortType.PORT_TYPE_USB;
		mName = "USB";
		manager = new ManagerUSB(context,vid,pid);
	}
	
	//------------------------------------------------------------------------
	public String[] getDevices() {
		if( manager != null) 
		{
			return this.manager.getDeviceList();
		}
		
		return null;
	}
	//------------------------------------------------------------------------
	public int getPort() {
		return port;
	}
	//------------------------------------------------------------------------
	public void setPort(int port) {
		this.port = port;
	}
	//------------------------------------------------------------------------
	@Override
	public ManagerUSB getManager() {
		return this.manager;
	}
	//------------------------------------------------------------------------
	public void config(int vid,int pid)
	{
		// Only stores the ids; the current manager keeps the values it was built with, and new ids
		// reach a manager only when connect recreates one.
		this.pid = pid;
		this.vid = vid;
	}
	//------------------------------------------------------------------------
	/**
	 * 设置
	 * @param pb
	 */
	@Override
	public void config(ParaBuilder pb) {
		ParaItem item = null;

		item = pb.get("pid");
		if ( item != null ) {
			pid = item.getIntValue();
		}
		
		item = pb.get("vid");
		if ( item != null ) {
			vid = item.getIntValue();
		}	
		
		item = pb.get("index");
		if( item != null ) {
			port = item.getIntValue();
		}
		
		item = pb.get("sn");
		
		// "path" is read after "dev", so when both keys are present "path" wins.
		item = pb.get("dev");
		if( item != null ) {
			path = item.getTextValue();
		}
		
		
		item = pb.get("path");
		if( item != null) {
			path = item.getTextValue();
		}
		
		if( manager != null ) {
			// Only the path is passed on; pid, vid and index stay on this port.
			manager.setPath(path);
		}
	}
	
	@Override
	public void Release() {
		// After Release, isConnected and disconnect return false and sendData only logs, until
		// connect creates a new manager.
		disconnect();
		
		mEvent = null;
		if( manager != null ) {
			manager.Release();
			manager = null;
		}
		
	}
	@Override
	protected void finalize() throws Throwable {
		Release();
		super.finalize();
	}
	//------------------------------------------------------------------------
	@Override
	public void setStream(IPortStream stream) {
		super.setStream(stream);
		// The stream is also kept here so connect can give it to a recreated manager.
		mStream = stream;
		
		manager.setStream(stream);
	}
	//------------------------------------------------------------------------
	/**
	 * 连接USB 设备
	 */
	@Override
	public boolean connect() {		
		if( manager != null ) {
			return manager.connect();
		}
		
		// A manager recreated after Release gets the stored vid and pid through the two-int
		// constructor, and the configured path and the stream.
		manager = new ManagerUSB(mContext,vid,pid);
		manager.setPath(path);
		manager.setStream(mStream);
		manager.setEvent(mEvent);
		return manager.connect();
	}

	@Override
	public boolean disconnect() {
		if( manager != null) {
			return manager.disconnect();
		}
		
		return false;
	}@Override
	// 检测设备USB端口是否连接
	public boolean isConnected() {
		if( manager != null ) {
			return manager.isConnect();
		}
		
		return false;
	}
	//------------------------------------------------------------------------
	@Override
	public void sendData(byte[] data) {
		if ( manager != null ) {
			manager.sendData(data);
			// OnSended is reported after the write call whatever Write returned.
			if ( mStream != null )
				mStream.OnSended(data);
		} else {
			if ( DEBUG) System.out.println("PortUSB - manager is (null)");
		}
	}

	@Override
	public void setEvent(IPortEvent e) {
		super.setEvent(e);
		// Handed on: the manager raises CONNECTED and DISCONNECTED.
		if( manager != null ) {
			manager.setEvent(e);
		}
	}
	//------------------------------------------------------------------------
	@Override
	public void setupUpdate(boolean isWrite) {
		if( mContext != null ) {
			// Settings are keyed by class name plus mName, for example
			// "com.jalrator.rfidlib.port.usb.PortUSBUSB".
			SetupReadWrite set = new SetupReadWrite(mContext,isWrite,this.getClass().getName() +mName);			
			OnSetupUpdate(set);
		}
	}
	

	//------------------------------------------------------------------------
	/**
	 * 接收配置参数
	 */
	@Override
	public void OnSetupUpdate(SetupReadWrite set) {

		pid = set.readWrite("pid", pid);
		vid = set.readWrite("vid", vid);
		port = set.readWrite("port", port);
		path = set.readWrite("path", path);
		
		if ( manager != null ) {
			// The manager's keys are read and written inside a "port_usb" section, which is popped
			// again so any later keys stay at this port's level.
			set.push("port_usb");			
			manager.OnSetupUpdate(set);
			set.pop();
		}
	}
	
	@Override
	public String toString() {
		return "PortUSB{pid=" + pid + ",vid=" + vid + ",port=" + port + ",path=" + path + '}';
	}
}
