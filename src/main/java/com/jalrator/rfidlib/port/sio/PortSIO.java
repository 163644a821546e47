/*
 * Adapts a caller-supplied InputStream and OutputStream pair to the port interface. Config wraps
 * the streams in a ManagerSIO once. connect then starts an IOReadThread that polls the input
 * stream and hands each chunk to mStream.OnReceive. sendData reports bytes to mStream.OnSended and
 * writes them to the output stream. The port counts as connected only while the reader thread is
 * alive, and disconnect or Release stop that thread and emit a DISCONNECTED event.
 */
package com.jalrator.rfidlib.port.sio;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.PortBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PortSIO extends PortBase {

	private static final String TAG = "PortSIO";

	private static final boolean DEBUG = true;
	private static final boolean SUPPORT_SIO = false;

	private ManagerSIO manager; // 管理对象需要单独协调管理
	private IOReadThread mReadThread;

	public PortSIO(Context context) {
		super(context);
		mType = EPortType.PORT_TYPE_STREAM;
		mName = "Stream";
	}

	// @override
	@Override
	public void config(ParaBuilder pb) {
		// The "type" item is taken as the path; a missing item or null text leaves the path
		// unchanged.
		ParaItem item = pb.get("type");
		if (item != null) {
			String path = item.getTextValue();
			if (path != null) {
				setPath(path);
			}
		}
	}

	/**
	 * 配置输入输出流；
	 * 
	 * @param inputStream
	 * @param outputStream
	 */
	public void Config(InputStream inputStream, OutputStream outputStream) {
		// The first pair of streams wins: once a manager exists, later calls are ignored until
		// Release clears it.
		if (manager == null) {
			manager = new ManagerSIO(inputStream, outputStream);
		}
	}

	// @override
	@Override
	public ManagerSIO getManager() {
		return manager;
	}

	// @override
	@Override
	public synchronized boolean connect() {
		// Returns false without an event when Config was never called or the manager holds no
		// input stream; otherwise the CONNECTED event fires on every call.
		if (manager != null) {
			InputStream input = manager.getInputStream();
			if (input != null) {
				// A reader still running from an earlier connect is kept; a Thread starts only once.
				if (mReadThread == null || !mReadThread.isAlive()) {
					mReadThread = new IOReadThread(input);
					mReadThread.setName("IOReadThread");
					mReadThread.start();
				}
				if (mEvent != null) {
					/*
					 * 连接成功后，也要触发连接事件；
					 */
					mEvent.OnPortEvent(EPortType.PORT_TYPE_STREAM,
							EPortEven.PORT_EVENT_CONNECTED, 0, null, "connected");
				}
				return true;
			} else {
				if (DEBUG) {
					System.err.println("getInputStream() is (null)!");
				}
			}
		}
		return false;
	}

	// @override
	@Override
	public boolean disconnect() {
		if (mReadThread != null) {
			// Clearing the stream first makes the loop stop at its next pass even if the interrupt
			// is missed, since a null stream breaks out of run.
			mReadThread.close();
			if (mReadThread.isAlive()) {
				mReadThread.interrupt();
			}
			mReadThread = null;
		}
		// DISCONNECTED is reported on every call, even when no reader was running.
		if (mEvent != null) {
			mEvent.OnPortEvent(EPortType.PORT_TYPE_STREAM,
					EPortEven.PORT_EVENT_DISCONNECTED, 0, null, "disconnected");
		}
		return true;
	}

	// @override
	@Override
	public boolean isConnected() {
		if (mReadThread == null || !mReadThread.isAlive()) {
			return false;
		} else {
			return true;
		}
	}

	// @override
	@Override
	public void sendData(byte[] bytes) {
		try {
			if (manager != null) {
				OutputStream output = manager.getOutputStream();
				if (output != null) {
					// OnSended fires before the write, so it is reached even when the write then
					// throws; a missing manager or output stream skips both the event and the
					// write.
					if (mStream != null) {
						mStream.OnSended(bytes);
					} else {
						System.err.println(TAG + " mStream is (null)!\n");
					}

					output.write(bytes);
					output.flush();
				} else {
					System.err.println(TAG + " OutputStream is (null)!\n");
				}
			}
		} catch (IOException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			// 写入出错时同样通知已发送
			if ( mStream != null ){
				mStream.OnSended(bytes);
			}
		}
	}

	// @override
	@Override
	public void Release() {
		disconnect();
		mEvent = null;
		if (manager != null) {
			manager.Release();
			manager = null;
		}
	}

	// @override
	@Override
	protected void finalize() throws Throwable {
		Release();
		super.finalize();
	}

	// @override
	@Override
	public void setupUpdate(boolean write) {
		if (mContext != null) {
			SetupReadWrite set = new SetupReadWrite(mContext, write,
					getClass().getName() + mName);
			OnSetupUpdate(set);
		}
	}

	// @override
	@Override
	public void OnSetupUpdate(SetupReadWrite set) {
		// Manager settings are stored under the "port_sio" scope, and nothing is read or written
		// before Config has created a manager.
		if (manager != null) {
			set.push("port_sio");
			manager.OnSetupUpdate(set);
			set.pop();
		}
	}

	// InputStream读线程
	private class IOReadThread extends Thread {
		private InputStream inputStream;

		IOReadThread(InputStream is) {
			this.inputStream = is;
			setName("IOReadThread");
		}

		public void close() {
			inputStream = null;
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			inputStream = null;
		}
	
		// @override Thread
		@Override
		public void run() {
			// Counts IOExceptions over the thread's life without resetting on success, so the loop
			// ends at the sixth failure, for example five transient errors followed by one more.
			int errorCount = 0;
			// Keep listening to the InputStream while connected
			while (!isInterrupted()) {
				try {
					// Read from the InputStream
					if (inputStream != null) {
						// available() sizes the buffer so the read takes only what is already
						// buffered; when it returns 0 the loop simply tries again.
						int length = inputStream.available();
						if (length > 0) {
							byte[] buffer = new byte[length];
							// Read from the InputStream
							length = inputStream.read(buffer);
							if (length > 0 ) {
								if (mStream != null) {
									mStream.OnReceive(buffer);
								} else {
									System.err.println("mStream is (null)!\n");
								}
							}
						}
						
					} else {
						System.err.println("inputStream is (null)!\n");
						break;
					}
				} catch (IOException e) {
					if (DEBUG) {
						e.printStackTrace();
					}
					errorCount++;
					if (errorCount > 5) {
						break;
					}
				}
			}// while

			System.err.println("IOReadThread - 线程结束!\n");
		}// run
		
	};

	@Override
	public String toString() {
		return "PortUART{" + "," + "base=" + super.toString() + ","
				+ "manager=" + manager + '}';
	}
}
