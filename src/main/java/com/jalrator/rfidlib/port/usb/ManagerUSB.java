/*
 * Drives one USB device node through the NativeUsb bindings and reports to the port layer. connect
 * opens the node at mSelectPath, raises a CONNECTED event and starts a background thread. That
 * thread polls Read and hands each non-null buffer to mStream.OnReceive, while sendData writes
 * straight through. disconnect interrupts and drops the thread, then closes the node and raises
 * DISCONNECTED. The event sink, stream, path and index fields come from ManagerBase and are shared
 * with the read thread, which stops once the node is closed or Release sets nativeAPI to null.
 */
package com.jalrator.rfidlib.port.usb;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.ManagerBase;

import java.util.ArrayList;
import java.util.List;

public class ManagerUSB extends ManagerBase {

	private static final String TAG = "ManagerUSB";
	private static final boolean DEBUG = true;
	//------------------------------------------------------------------------
	private NativeUsb nativeAPI = new NativeUsb();
	//------------------------------------------------------------------------
	private UsbReadThread usbReadThread;
	//------------------------------------------------------------------------
	@Override
	public void setupUpdate(boolean isWrite) {
		
	}
	//------------------------------------------------------------------------
	public IPortEvent getEvent() {
		return mEvent;
	}

	//------------------------------------------------------------------------
	@Override
	public void setEvent(IPortEvent event) {
		mEvent = event;
	}
	//------------------------------------------------------------------------
	public ManagerUSB(Context context,int vid,int pid)
	{
		// vid and pid are only printed here; the device path is set to the default node below.
		if(DEBUG)System.out.printf("vid:%02x,pid:%02x\n", vid,pid);
		
		this.mContext = context;
		mSelectPath = "/dev/usb/hiddev0";
	}
	//------------------------------------------------------------------------
	public ManagerUSB(Context context, String dev)
	{
		if(DEBUG) System.out.printf("path:%s\n", dev);
		
		this.mContext = context;
		mSelectPath = dev;
	}
	//------------------------------------------------------------------------
	public void sendData(byte[] data) {
		nativeAPI.Write(data);
	}
	//------------------------------------------------------------------------
	public String[] getDeviceList() {		
		List<String> list = new ArrayList<>();
		// The list holds exactly one entry: the name GetName returns for argument 1.
		list.add(nativeAPI.GetName(1));
		
		return list.toArray(new String[0]);
	}
	//------------------------------------------------------------------------
	/**
	 * 连接USB串口
	 * @return
	 */
	public synchronized boolean connect() 
	{
		// A second connect on an open node only logs and returns false, leaving the running thread
		// alone.
		if( nativeAPI.IsOpened() == false)
		{
			int ret = nativeAPI.Open(mSelectPath);
			
			// A negative result from Open counts as failure, while zero or any positive value
			// counts as success.
			if(  ret >= 0 ) 
			{
				if (mEvent != null) {
					mEvent.OnPortEvent(EPortType.PORT_TYPE_USB, EPortEven.PORT_EVENT_CONNECTED, 0, null, "connected");
				}
				
				if( usbReadThread == null ) {
					usbReadThread = new UsbReadThread();
					usbReadThread.setName("Usb Read Thread!");
				}
				
				usbReadThread.start();
				return true;
			} else {
				System.err.printf("device opened failed : %d!\r\n",ret);
			}
		} else {
			System.err.println("device opened already!");
		}
		
		return false;
	}
	//------------------------------------------------------------------------
	public synchronized boolean disconnect() 
	{
		// The thread is stopped before the node is closed; its loop also breaks by itself once
		// IsOpened turns false.
		if(usbReadThread != null) {
			if( usbReadThread.isAlive()) {
				usbReadThread.interrupt();
			}
			
			usbReadThread = null;
		}
		
		if( nativeAPI != null && nativeAPI.IsOpened() ) {
			int ret = nativeAPI.Close();
			
			// Returns true only when the node was open and Close returned a non-negative value,
			// and DISCONNECTED fires only in that case.
			if( ret >= 0 )
			{
				if (mEvent != null) {
					mEvent.OnPortEvent(EPortType.PORT_TYPE_USB, EPortEven.PORT_EVENT_DISCONNECTED, 0, null, "disconnected");
				}
				
				return true;
			}
		}
		return false;
	}
	//------------------------------------------------------------------------
	public boolean isConnect() {
		return nativeAPI != null && nativeAPI.IsOpened();
	}
	//------------------------------------------------------------------------
	@Override
	public void Release() {
		// Disconnecting first lets the event sink still receive DISCONNECTED before it is cleared
		// below.
		disconnect();
		
		mEvent = null;
		mStream = null;
		nativeAPI = null;
	}
	//------------------------------------------------------------------------
	@Override
	protected void finalize() throws Throwable {
		Release();
		super.finalize();
	}
	//------------------------------------------------------------------------
	@Override
	public void OnSetupUpdate(SetupReadWrite setup) {

		// Each readWrite takes a key and the current value, and its result replaces the field,
		// under whatever section the caller has pushed.
		mSelectPath = setup.readWrite("mSelectPath",mSelectPath);
		mSelectIndex = setup.readWrite("mSelectIndex", mSelectIndex);
	}	
	
	//------------------------------------------------------------------------
	private class UsbReadThread extends Thread {
		/**
		 * 构造函数
		 */
		public UsbReadThread() {
			setName("UsbReadThread");
			if(DEBUG) System.err.println("ManagerUSB." + getName() + " 线程开始!" );
		}

		@Override
		public void run() {
			byte[] data = null;
			
			// The loop also ends when nativeAPI becomes null, when the node is closed, when the
			// pause is interrupted, or on any exception from Read or the stream.
			while (!isInterrupted()) {
				try {
					if ( nativeAPI == null ) break;
					
					data = nativeAPI.Read();
					
					// The open check runs after Read, so a buffer read while the node is closing
					// is dropped instead of delivered.
					if ((nativeAPI != null) && (nativeAPI.IsOpened())) {
						if( data != null ) {
							if( mStream != null ) {
								mStream.OnReceive(data);
							} else {
								System.err.println("ManagerUSB mStream is (null)");
							}
						}
					} else {
						break;
					}

					try {
						// Pauses 1 ms between polls; an interrupt during the pause ends the loop.
						Thread.sleep(1);
					} catch (InterruptedException e) {
						break;
					}
				} catch (Exception e) {
					break;
				}
		     }
			
			if(DEBUG) System.err.println("ManagerUSB." + getName() + " 线程结束!" ); 		
		}
	}	
}
