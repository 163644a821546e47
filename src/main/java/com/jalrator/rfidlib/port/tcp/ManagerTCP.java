/*
 * Runs a TCP client connection on background threads and reports its progress through IPortEvent
 * callbacks. connect tears down any reader and socket, creates a fresh unconnected Socket and
 * starts a ConnectThread that connects it with a five-second timeout. On success that thread
 * starts a TcpReadThread, which forwards received chunks to mStream.OnReceive. connect, disconnect
 * and the threads' final steps synchronize on the manager. ConnectThread acts only if the socket
 * it connected is still current, and the reader tears down only while it is still the current
 * reader.
 */
package com.jalrator.rfidlib.port.tcp;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.IPortStream;
import com.jalrator.rfidlib.port.ManagerBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * 管理对象类，专门用于TCP网络端口的管理，目前仅支持TCP协议的客户端连接；
 */
public class ManagerTCP extends ManagerBase{

	private static final String TAG = "ManagerTCP";
	private static final boolean DEBUG = true;
	
	private static final String DEFAULT_TCP_HOST = "192.168.2.200";
	private static final int DEFAULT_TCP_PORT = 6000;

	private String mHost = DEFAULT_TCP_HOST;
	private int mPort = DEFAULT_TCP_PORT;
	private Socket mTcpSocket;
	private TcpReadThread mTcpReadThread;
	private ConnectThread mConnectThread;
	
		// ----------------------预连接参数----------------------
	public void setHost(InetAddress host) {
		// getHostName may do a reverse lookup, and the stored name is resolved again by
		// ConnectThread.
		this.mHost = host.getHostName();
	}
	public void setHost(String host) {
		this.mHost = host;
	}
	public String getHost() {
		return this.mHost;
	}

	public void setPort(int port) {
		this.mPort = port;
	}
	public int getPort() {
		return this.mPort;
	}

	@Override
	public void setEvent(IPortEvent e){
		this.mEvent =e;
	}
	@Override
	public void setStream(IPortStream stream){
		this.mStream = stream;
	}

	public ManagerTCP(Context context) {
		mContext = context;
	}

	public boolean isConnected() {
		if (mTcpSocket == null) {
			System.err.println("mTcpSocket is (null)");
			return false;
		} else {
			return mTcpSocket.isConnected();
		}
	}

	/**
	 * Returns true as soon as the attempt is started; the outcome arrives later as a CONNECTED or
	 * CONNECT_FAILED event from ConnectThread.
	 */
	public synchronized boolean connect() {
		if (mTcpReadThread != null) {
			if (mTcpReadThread.isAlive()) {
				mTcpReadThread.interrupt();
			}
			mTcpReadThread = null;
		}

		if (mTcpSocket != null) {
			if (!mTcpSocket.isClosed()) {
				try {
					mTcpSocket.close();
				} catch (IOException e) {
					if (DEBUG) {
						e.printStackTrace();
					}
				}
			}
			mTcpSocket = null;
		}

		// The new socket must be in the field before ConnectThread is constructed, because that
		// thread captures the field value in its constructor.
		mTcpSocket = new Socket();
		if (mConnectThread != null) {
			if (mConnectThread.isAlive()) {
				mConnectThread.interrupt();
			}
			mConnectThread = null;
		}
		mConnectThread = new ConnectThread();
		mConnectThread.start();

		return true;
	}

	public synchronized boolean disconnect() {
		if (mTcpReadThread != null) {
			if (mTcpReadThread.isAlive()) {
				mTcpReadThread.interrupt();
			}
			mTcpReadThread = null;
		}

		if (mConnectThread != null) {
			if (mConnectThread.isAlive()) {
				mConnectThread.interrupt();
			}
			mConnectThread = null;
		}

		if (mTcpSocket != null) {
			if (!mTcpSocket.isClosed() || mTcpSocket.isConnected()) {
				try {
					// Closing the socket also ends a reader blocked in read, which sees an
					// exception after being interrupted above and exits quietly.
					mTcpSocket.close();
				} catch (IOException e) {
					if (DEBUG) {
						e.printStackTrace();
					}
				}
			}
			mTcpSocket = null;

			// DISCONNECTED is sent only when a socket existed, so a second disconnect stays
			// silent.
			if (mEvent != null) {
				mEvent.OnPortEvent(EPortType.PORT_TYPE_TCP,
						EPortEven.PORT_EVENT_DISCONNECTED, 0, null,
						"disconnected");
			}
		}

		return true;
	}

	public void sendData(byte[] bytes) {
		if (mTcpSocket == null) {
			System.err.println("mTcpSocket is (null)!");

		} else {
			if (!mTcpSocket.isClosed()) {
				try {
					// Any IOException is only printed, so sendData returns normally either way.
					OutputStream outputStream = mTcpSocket.getOutputStream();
					outputStream.write(bytes);
				} catch (IOException e) {
					if (DEBUG) {
						e.printStackTrace();
					}
				}
			} else {
				System.err.println("mTcpSocket is closed!");
			}
		}
	}

	@Override
	public void Release()
	{
		// disconnect runs first so the DISCONNECTED event still reaches the listener before it is
		// dropped.
		disconnect();
		mEvent = null;
		mStream = null;
		if (mTcpSocket != null) {
			mTcpSocket = null;
		}
	}
	@Override
	protected void finalize() throws Throwable {
		Release();
		super.finalize();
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
	public void OnSetupUpdate(SetupReadWrite set) {
		mHost = set.readWrite("Host", mHost);
		mPort = set.readWrite("Port", mPort);
	}

	// Socket及InputStream数据读取线程
	private class TcpReadThread extends Thread {
		// @override Thread
		@Override
		public void run() {
			try {
				// Keep listening to the InputStream while connected
				while (!isInterrupted()) {
					// The loop checks the shared field on each pass, so it keeps polling while
					// connect or disconnect replaces the socket. It ends on interrupt, on the
					// first IOException or when the peer closes the connection.
					if ( (mTcpSocket != null) && mTcpSocket.isConnected() ) {
						// Read from the InputStream; the read blocks until data or end of stream
						InputStream is = mTcpSocket.getInputStream();
						int len = is.available();
						// When available() reports nothing, a 1024-byte buffer is used and read
						// blocks for the next data; copyOf then trims to the bytes read, so a
						// 37-byte reply arrives as a 37-byte array.
						byte[] array = new byte[len > 0 ? len : 1024];
						int readLen = is.read(array);
						// A negative count means the peer closed the stream.
						if (readLen < 0) {
							break;
						}
						if (readLen > 0) {
							if (mStream != null) {
								mStream.OnReceive(Arrays.copyOf(array, readLen));
							}
						}
					}
				}// while
			} catch (IOException e) {
				// disconnect and connect close the socket under a blocking read after interrupting
				if (!isInterrupted()) {
					e.printStackTrace();
				}
			}
			// Not stopped by connect or disconnect: the peer closed or broke the connection.
			synchronized (ManagerTCP.this) {
				// Runs disconnect only when this thread ended on its own and is still the current
				// reader. The listener then learns of a lost connection, while a stop requested by
				// connect or disconnect causes no second event.
				if (!isInterrupted() && mTcpReadThread == this) {
					disconnect();
				}
			}

			System.err.println(TAG + "." + getName() + " 线程结束!");
		}
		//构造函数；
		TcpReadThread() {
			setName("TcpReadThread");
		}
	};

	//TCP-连接线程;
	private class ConnectThread extends Thread {
		// The socket this thread connects; connect or disconnect may replace the shared field meanwhile.
		private final Socket mSocket = mTcpSocket;

		ConnectThread() {
			setName("ConnectThread");
		}
		@Override
		public synchronized void run() {
			try {
				// 建立连接
				System.err.println("-->(Host : " + mHost + ",Port : " + mPort
						+ ")");

				InetSocketAddress sockaddr = new InetSocketAddress(mHost, mPort);
				// SocketException 被忽略，随后按连接状态判断是否成功
				try {
					// SocketTimeoutException is not a SocketException, so a timeout skips the
					// checks below and lands in its own catch. Other socket errors fall through
					// and, if the socket is still current, are reported as CONNECT_FAILED by the
					// state check.
					mSocket.connect(sockaddr, 5 * 1000);
				} catch (SocketException e) {
				}

				// connect or disconnect may have replaced or nulled the socket from another thread
				// while connect was blocking.
				synchronized (ManagerTCP.this) {
					// If connect or disconnect replaced the socket meanwhile, this attempt ends
					// without starting a reader or sending any event.
					if (mTcpSocket == mSocket) {
						if (mTcpSocket.isConnected()) {
							if (mTcpReadThread == null) {
								mTcpReadThread = new TcpReadThread();
								mTcpReadThread.setName("TCP Reader");
								// The reader runs at the lowest priority.
								mTcpReadThread.setPriority(Thread.MIN_PRIORITY);
							}

							if (mTcpReadThread != null) {
								mTcpReadThread.start();
							}
							if (mEvent != null) {
								mEvent.OnPortEvent(EPortType.PORT_TYPE_TCP,
										EPortEven.PORT_EVENT_CONNECTED, 0, null,
										"connected");
							}
							System.err.println(getName() + " TCP - 连接成功!");

						} else {
							System.err.println(getName() + " TCP - 连接失败!");
							if (mEvent != null) {
								mEvent.OnPortEvent(EPortType.PORT_TYPE_TCP,
										EPortEven.PORT_EVENT_CONNECT_FAILED, 0,
										null, "connected failed");
							}
						}
					}
				}
			} catch (SocketTimeoutException e) {
				// A timeout reports CONNECT_FAILED but keeps the socket field, so a later connect
				// or disconnect still closes it.
				System.err.println(getName() + " TCP - 连接失败!(超时)");
				if (mEvent != null) {
					mEvent.OnPortEvent(EPortType.PORT_TYPE_TCP,
							EPortEven.PORT_EVENT_CONNECT_FAILED, 0, null,
							"connected failed");
				}
			} catch (IOException e) {
				System.err.println(getName() + " TCP - 连接失败!(IO异常)");
				// An unresolved host arrives here as UnknownHostException, an IOException, and
				// clears the shared socket field before failure is reported.
				mTcpSocket = null;
				if (mEvent != null) {
					mEvent.OnPortEvent(EPortType.PORT_TYPE_TCP,
							EPortEven.PORT_EVENT_CONNECT_FAILED, 0, null,
							"connected failed");
				}
			}
			System.err.println(TAG + "." + getName() + " 线程结束!");
		} // ConnectThread.run()

	}; //ConnectThread 

	@Override
	public String toString() {
		return "ManagerTCP{" + "mHost='" + mHost + '\'' + "," + "mPort="
				+ mPort + '}';
	}
}
