/*
 * Holds the input and output streams for a stream port and persists its selected path and index
 * through SetupReadWrite. PortSIO creates it, takes the streams from it to start reading and to
 * write, and drops it on Release. close only forgets the two stream references.
 */
package com.jalrator.rfidlib.port.sio;

import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.ManagerBase;

import java.io.InputStream;
import java.io.OutputStream;

public class ManagerSIO extends  ManagerBase{
	private static final String TAG = "ManagerSIO";
	private static final boolean DEBUG = true;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	
	ManagerSIO( InputStream inputStream, OutputStream outputStream)
	{
		mInputStream = inputStream;
		mOutputStream = outputStream;
	}

	public  InputStream getInputStream() 
	{
		return mInputStream;
	}

	public  OutputStream getOutputStream() 
	{
		return mOutputStream;
	}
	
	/**
	 * The streams themselves are not closed here.
	 */
	public void close()
	{
		mInputStream = null;
		mOutputStream = null;
	}

	@Override
	public void Release()
	{
		close();
		mEvent = null;
	}
	
	@Override
	public void setupUpdate(boolean write)
	{
		SetupReadWrite set = new SetupReadWrite( mContext, 
					write,getClass().getName() + mName );
		mSelectPath = set.readWrite("mSelectPath",mSelectPath);
		mSelectIndex = set.readWrite("mSelectIndex",mSelectIndex);
	}
	//读取或写入参数配置；
	@Override
	public void OnSetupUpdate(SetupReadWrite set)
	{
		mSelectPath = set.readWrite("mSelectPath",mSelectPath);
		mSelectIndex = set.readWrite("mSelectIndex",mSelectIndex);
	}

}
