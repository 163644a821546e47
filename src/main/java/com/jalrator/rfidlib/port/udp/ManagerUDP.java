/*
 * Carries byte payloads over UDP between this host and one remote peer: connect opens a datagram
 * socket on a free local port and starts a background reader, and sendData sends each payload to
 * mHost:mPort through a short-lived writer thread that the caller waits on. Payloads go to the
 * stream listener (OnSended after a send, OnReceive for each accepted datagram). The listeners and
 * the socket come from ManagerBase fields shared by the caller, the reader and the writer. The
 * reader rewrites mHost and mPort to the sender of the last datagram it received, so later sends
 * reply to whoever spoke last. Host and port can also pass through a SetupReadWrite via
 * setupUpdate.
 */
package com.jalrator.rfidlib.port.udp;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.ManagerBase;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class ManagerUDP extends ManagerBase {

    private static final boolean DEBUG = true;
    private static final boolean DEBUG_THIS = DEBUG && false;
    private static final String TAG = ManagerUDP.class.getSimpleName();
    /**
     * Sets the socket send and receive buffers and the reader's packet buffer; a datagram is read
     * into at most this many bytes.
     */
    private static final int UDP_BUFFER_SIZE = 32768;
    private static final int DEFAULT_UDP_PORT = 7000;
    /**
     * Used by sendData when mHost is null.
     */
    private static final String DEFAULT_UDP_HOST = "192.168.1.100";
    private static final boolean USE_UDP_LOCK_UNLOCK = false;
    /**
     * When true, the reader sends replies back to the source of the last received datagram by
     * overwriting mHost and mPort.
     */
    private static final boolean USE_UDP_AUTO_PORT = true;

    /**
     * Shared by the caller, the reader and the writer; both threads copy it into a local first
     * because disconnect can null it at any time.
     */
    private DatagramSocket mUdpSocket = null;
    /**
     * Destination of sendData, changed by setHost, OnSetupUpdate and the reader's auto-port step.
     */
    private String mHost = DEFAULT_UDP_HOST;
    private int mPort = DEFAULT_UDP_PORT;
    /**
     * At most one reader is kept; connect and disconnect interrupt it and drop the reference.
     */
    private UdpReadThread mUdpReadThread = null;
    private UdpWriteThread mUdpWriteThread = null;

    public ManagerUDP(Context context) {
        super();
        mContext = context;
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

    public void setEvent(IPortEvent event) {
        this.mEvent = event;
    }

    /**
     * connect never calls DatagramSocket.connect, so the isBound half decides: the socket from the
     * no-argument constructor is bound at once, making this true from a successful connect until
     * disconnect clears the field.
     */
    public boolean isConnected() {
        return mUdpSocket != null && (mUdpSocket.isConnected() || mUdpSocket.isBound());
    }

    /**
     * Disconnect runs before mEvent is cleared so the DISCONNECTED event still reaches the
     * listener; each step checks for null, so a second call (as from finalize) does nothing more.
     */
    public void Release() {
        disconnect();
        mEvent = null;
        mStream = null;
        if (mUdpReadThread != null) {
            mUdpReadThread.interrupt();
            mUdpReadThread = null;
        }
        if (mUdpWriteThread != null) {
            mUdpWriteThread.interrupt();
            mUdpWriteThread = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        Release();
        super.finalize();
    }

    /**
     * Any earlier reader and socket are torn down first, so calling connect twice replaces the
     * socket. It returns false only when creating or configuring the socket throws; the reader
     * itself calls this again when it finds no socket.
     */
    public boolean connect() {
        if (mUdpReadThread != null) {
            if (mUdpReadThread.isAlive()) {
                mUdpReadThread.interrupt();
            }
            mUdpReadThread = null;
        }
        if (mUdpSocket != null) {
            if (!mUdpSocket.isClosed())
                mUdpSocket.close();
            mUdpSocket = null;
        }
        try {
            // A free local port; the device answers the sender. Binding mPort clashes with a device on this host.
            mUdpSocket = new DatagramSocket();
            mUdpSocket.setReceiveBufferSize(UDP_BUFFER_SIZE);
            mUdpSocket.setSendBufferSize(UDP_BUFFER_SIZE);
            // The 100 ms timeout makes receive return regularly so the reader can check for
            // interruption, which does not wake a blocked DatagramSocket.receive.
            mUdpSocket.setSoTimeout(100);
            // Lets mHost be a broadcast address.
            mUdpSocket.setBroadcast(true);
            // IPTOS_THROUGHPUT：吞吐量优先
            mUdpSocket.setTrafficClass(8);

            // Fired synchronously on the calling thread, before the reader starts.
            if (mEvent != null) {
                mEvent.OnPortEvent(EPortType.PORT_TYPE_UDP, EPortEven.PORT_EVENT_CONNECTED, 0, null, "connected");
            } else {
                System.err.println("mEvent is (null)");
            }

        } catch (SocketException e) {
            e.printStackTrace();
            return false;
        }
        // The field was cleared above, so a new Thread is made each time; a Thread object can be
        // started only once.
        if (mUdpReadThread == null) {
            mUdpReadThread = new UdpReadThread();
            mUdpReadThread.setName("UDP Reader");
            mUdpReadThread.setPriority(Thread.MIN_PRIORITY);
        }
        if (mUdpReadThread != null) {
            if (!mUdpReadThread.isAlive()) {
                mUdpReadThread.start();
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * Always returns true; DISCONNECTED fires only when a socket existed, so a repeated call
     * raises no second event.
     */
    public boolean disconnect() {
        if (mUdpReadThread != null) {
            if (mUdpReadThread.isAlive()) {
                mUdpReadThread.interrupt();
            }
            mUdpReadThread = null;
        }
        if (mUdpSocket != null) {
            // Closing makes a receive in progress in the reader throw, and the reader was already
            // interrupted above, so it leaves its loop at the next check.
            if (!mUdpSocket.isClosed() || mUdpSocket.isBound())
                mUdpSocket.close();
            mUdpSocket.disconnect();

            mUdpSocket = null;

            if (mEvent != null) {
                mEvent.OnPortEvent(EPortType.PORT_TYPE_UDP, EPortEven.PORT_EVENT_DISCONNECTED, 0, null, "disconnected");
            }
        }
        return true;
    }

    /**
     * The host is resolved on every call; if it cannot be resolved the exception is printed and
     * the payload is dropped without notice to the caller.
     */
    public void sendData(byte[] data) {
        try {
            if (mHost != null) {
                send(InetAddress.getByName(mHost), mPort, data);
            } else {
                send(InetAddress.getByName(DEFAULT_UDP_HOST), mPort, data);
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized, so only one writer runs at a time for this manager, and join makes the send
     * blocking; if the caller is interrupted while waiting it returns before the send completes.
     */
    private synchronized void send(InetAddress addr, int port, byte[] array) {

        if (mUdpWriteThread != null) {
            if (mUdpWriteThread.isAlive()) {
                mUdpWriteThread.interrupt();
            }
            mUdpWriteThread = null;
        }
        mUdpWriteThread = new UdpWriteThread(addr, port, array);
        mUdpWriteThread.start();

        try {
            mUdpWriteThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private class UdpWriteThread extends Thread {
        private DatagramPacket mWritePacket;

        UdpWriteThread(InetAddress addr, int port, byte[] data) {
            // A null payload throws here, on the caller's thread, before any thread starts.
            mWritePacket = new DatagramPacket(data, data.length, addr, port);
        }


        @Override
        public void run() {
            if (mWritePacket != null) {
                DatagramSocket socket = mUdpSocket; // disconnect may null the field meanwhile
                if (socket != null) {
                    try {
                        socket.send(mWritePacket);
                        // Reported only after socket.send returns without an IOException.
                        if (mStream != null) {
                            mStream.OnSended(mWritePacket.getData());
                        } else {
                            System.err.println("ManagerUDP mStream is (null)");
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    System.out.print("ManagerUDPmUdpSocket is (null)\n");
                }
            } else {
                System.out.print("ManagerUDPmWritePacket is (null)\n");
            }
        }
    }

    private class UdpReadThread extends Thread {
        private final boolean DEBUG_UDP = DEBUG && true;

        @Override
        public void run() {
            polling();
        }

        void polling() {
            // One buffer and packet are reused across iterations; a new packet's length starts at
            // the buffer size and its port at -1, so no redirect happens before the first
            // datagram.
            byte[] buf = new byte[UDP_BUFFER_SIZE];
            DatagramPacket pack = new DatagramPacket(buf, buf.length);
            while (!this.isInterrupted()) {
                DatagramSocket socket = mUdpSocket; // disconnect may null the field meanwhile
                if (socket != null) {
                    if (!socket.isClosed()) {
                        try {
                            // A timeout or a closed socket lands in the catch, leaving pack
                            // holding the previous datagram's address, port and length.
                            socket.receive(pack);
                        } catch (IOException ignored) {//No received

                        }
                        if (USE_UDP_AUTO_PORT) {
                            // After the first datagram this holds on every iteration, timeouts
                            // included, and rewrites the same sender; getHostName may do a reverse
                            // lookup, which sendData then resolves again.
                            if (pack.getPort() > 0) {
                                mPort = pack.getPort();
                                mHost = pack.getAddress().getHostName();
                            }
                        }
                        if (pack.getLength() > 0) {

                            // Zeroing the buffer below is what makes this work: after a 5-byte
                            // datagram, a timed-out pass still sees length 5, but byte 0 is now 0,
                            // so the old payload is not delivered twice. A real datagram starting
                            // with 0 is dropped the same way.
                            if (pack.getData()[0] == 0) {
                                // 以0字节开头的数据视为无效
                                continue;
                            }

                            System.err.print("地址:" + pack.getAddress().toString());
                            System.err.print(",端口:" + pack.getPort());
                            System.err.print(",长度:" + pack.getLength());
                            // The copy is handed to the listener, while the shared buffer is
                            // cleared for the next pass.
                            int len = pack.getLength();
                            byte[] array = new byte[len];
                            for (int i = 0; i < len; i++) {
                                array[i] = pack.getData()[i];
                                // 清空缓存
                                pack.getData()[i] = (byte) 0;
                            }
                            System.err.println(",内容:" + SDK.arrayToText(array));
                            if (mStream != null) {
                                // OnReceive runs on this reader thread, so a slow listener delays
                                // the next receive.
                                mStream.OnReceive(array);
                            } else {
                                System.err.println("ManagerUDPmStream is (null)");
                            }
                        } else {
                            // Reached for an empty datagram; the 1 ms sleep keeps the loop from
                            // spinning.
                            System.out.print("ManagerUDPpack is (null)");
                            try {
                                sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                interrupt(); // keep the stop request for the loop
                            }
                        }
                    } else {
                        // After disconnect closes the socket, the loop depends on the interrupt
                        // disconnect sent to stop.
                        System.out.print("ManagerUDPmUdpSocket is closed");
                    }
                } else {
                    System.out.print("ManagerUDPa-mUdpSocket is (null)");
                    // Not connected
                    if (!this.isInterrupted()) {
                        // connect interrupts the current reader and starts a new one, so when this
                        // thread is that reader it exits at its next loop check.
                        connect();
                    }
                }
            }
        }
    }

    public void setupUpdate(boolean write) {

        // The scope name is the class name followed by mName, and the write flag is passed through
        // unchanged.
        SetupReadWrite set = new SetupReadWrite(mContext, write, getClass().getName() + mName);
        this.OnSetupUpdate(set);
    }

    public void OnSetupUpdate(SetupReadWrite s) {
        // Each readWrite gets the current value and its result replaces the field; the next
        // sendData uses it, though the reader may overwrite it again when a datagram arrives.
        mHost = s.readWrite("Host", mHost);
        mPort = s.readWrite("Port", mPort);
    }

    /**
     * Indexed by an unsigned byte value, 0 to 255, in make_dolock; tab_unlock plays the same role
     * for make_unlock.
     */
    static private final int tab_dolock[] =
            {
                    0x9A, 0x04, 0x22, 0x62, 0xCA, 0x4D, 0xFF, 0xE9, 0x1C, 0xDC, 0x02, 0x12, 0x4B, 0x92, 0x58, 0xE7,
                    0x86, 0xF1, 0x4C, 0x16, 0x2E, 0x0E, 0xA2, 0x40, 0x88, 0xB3, 0xD7, 0x6D, 0xD9, 0x7E, 0x83, 0x6B,
                    0x5E, 0x63, 0xA8, 0x0C, 0xB7, 0xEF, 0x65, 0xEB, 0xB2, 0x87, 0x5F, 0xC7, 0x46, 0x89, 0xCC, 0xA5,
                    0x01, 0xE6, 0xB9, 0x6C, 0xC2, 0xA1, 0xCB, 0xF3, 0x9B, 0x7D, 0xFB, 0x03, 0x5C, 0x49, 0x90, 0xC1,
                    0x8E, 0xB5, 0x14, 0xBB, 0x9F, 0xC4, 0xBA, 0x57, 0xF5, 0x07, 0x64, 0x2B, 0x6F, 0x4A, 0x77, 0xA3,
                    0x3C, 0x11, 0x25, 0x75, 0xC8, 0x99, 0x85, 0x56, 0x1F, 0x96, 0x74, 0x2F, 0x9E, 0x3F, 0xE0, 0x20,
                    0xE3, 0xA7, 0xA9, 0xF0, 0x68, 0x84, 0xF7, 0x8C, 0x54, 0x8B, 0x36, 0x95, 0x50, 0xB8, 0xA4, 0xAA,
                    0x24, 0x39, 0x09, 0xB1, 0xCF, 0x47, 0x69, 0x8D, 0x21, 0x59, 0xB6, 0x00, 0xAE, 0x5B, 0x1D, 0xF9,
                    0x79, 0x52, 0xBF, 0x7A, 0x76, 0x98, 0xD1, 0x81, 0xE8, 0x5A, 0xFC, 0x97, 0xDF, 0x8A, 0x31, 0x4E,
                    0x17, 0x60, 0xAC, 0x4F, 0x6A, 0x51, 0x06, 0x2D, 0xED, 0x7F, 0x30, 0xB4, 0x5D, 0x0A, 0xD3, 0x3A,
                    0x2C, 0x71, 0x9C, 0x3B, 0x0F, 0x33, 0x9D, 0x26, 0xC3, 0x05, 0x27, 0x15, 0xD2, 0x13, 0x38, 0xE2,
                    0x3E, 0xC0, 0x7C, 0xCE, 0x41, 0xD6, 0x32, 0xC5, 0x70, 0x82, 0x78, 0x66, 0xFA, 0xFE, 0x19, 0xB0,
                    0xF6, 0xC6, 0x53, 0x45, 0xD0, 0x73, 0x48, 0x80, 0xF8, 0xF4, 0x28, 0x34, 0x08, 0x0D, 0x1B, 0x1A,
                    0x23, 0x93, 0xCD, 0xE1, 0xDE, 0x3D, 0x6E, 0xBD, 0x35, 0xDD, 0xEC, 0x8F, 0xEA, 0xD5, 0x43, 0xAF,
                    0x10, 0xBE, 0xD8, 0x18, 0x29, 0x94, 0x7B, 0xAB, 0xE4, 0xAD, 0x91, 0xDA, 0xF2, 0xA0, 0xBC, 0x55,
                    0x2A, 0xA6, 0x37, 0xD4, 0xDB, 0x72, 0x61, 0xFD, 0xEE, 0xE5, 0x42, 0x67, 0x1E, 0xC9, 0x44, 0x0B
            };
    static private final int tab_unlock[] =
            {
                    0x7B, 0x30, 0x0A, 0x3B, 0x01, 0xA9, 0x96, 0x49, 0xCC, 0x72, 0x9D, 0xFF, 0x23, 0xCD, 0x15, 0xA4,
                    0xE0, 0x51, 0x0B, 0xAD, 0x42, 0xAB, 0x13, 0x90, 0xE3, 0xBE, 0xCF, 0xCE, 0x08, 0x7E, 0xFC, 0x58,
                    0x5F, 0x78, 0x02, 0xD0, 0x70, 0x52, 0xA7, 0xAA, 0xCA, 0xE4, 0xF0, 0x4B, 0xA0, 0x97, 0x14, 0x5B,
                    0x9A, 0x8E, 0xB6, 0xA5, 0xCB, 0xD8, 0x6A, 0xF2, 0xAE, 0x71, 0x9F, 0xA3, 0x50, 0xD5, 0xB0, 0x5D,
                    0x17, 0xB4, 0xFA, 0xDE, 0xFE, 0xC3, 0x2C, 0x75, 0xC6, 0x3D, 0x4D, 0x0C, 0x12, 0x05, 0x8F, 0x93,
                    0x6C, 0x95, 0x81, 0xC2, 0x68, 0xEF, 0x57, 0x47, 0x0E, 0x79, 0x89, 0x7D, 0x3C, 0x9C, 0x20, 0x2A,
                    0x91, 0xF6, 0x03, 0x21, 0x4A, 0x26, 0xBB, 0xFB, 0x64, 0x76, 0x94, 0x1F, 0x33, 0x1B, 0xD6, 0x4C,
                    0xB8, 0xA1, 0xF5, 0xC5, 0x5A, 0x53, 0x84, 0x4E, 0xBA, 0x80, 0x83, 0xE6, 0xB2, 0x39, 0x1D, 0x99,
                    0xC7, 0x87, 0xB9, 0x1E, 0x65, 0x56, 0x10, 0x29, 0x18, 0x2D, 0x8D, 0x69, 0x67, 0x77, 0x40, 0xDB,
                    0x3E, 0xEA, 0x0D, 0xD1, 0xE5, 0x6B, 0x59, 0x8B, 0x85, 0x55, 0x00, 0x38, 0xA2, 0xA6, 0x5C, 0x44,
                    0xED, 0x35, 0x16, 0x4F, 0x6E, 0x2F, 0xF1, 0x61, 0x22, 0x62, 0x6F, 0xE7, 0x92, 0xE9, 0x7C, 0xDF,
                    0xBF, 0x73, 0x28, 0x19, 0x9B, 0x41, 0x7A, 0x24, 0x6D, 0x32, 0x46, 0x43, 0xEE, 0xD7, 0xE1, 0x82,
                    0xB1, 0x3F, 0x34, 0xA8, 0x45, 0xB7, 0xC1, 0x2B, 0x54, 0xFD, 0x04, 0x36, 0x2E, 0xD2, 0xB3, 0x74,
                    0xC4, 0x86, 0xAC, 0x9E, 0xF3, 0xDD, 0xB5, 0x1A, 0xE2, 0x1C, 0xEB, 0xF4, 0x09, 0xD9, 0xD4, 0x8C,
                    0x5E, 0xD3, 0xAF, 0x60, 0xE8, 0xF9, 0x31, 0x0F, 0x88, 0x07, 0xDC, 0x27, 0xDA, 0x98, 0xF8, 0x25,
                    0x63, 0x11, 0xEC, 0x37, 0xC9, 0x48, 0xC0, 0x66, 0xC8, 0x7F, 0xBC, 0x3A, 0x8A, 0xF7, 0xBD, 0x06
            };

    /**
     * Rewrites the array in place, one byte at a time; masking with 0xff turns a negative byte
     * into a valid index, for example -1 becomes 255. A null array is ignored.
     */
    private static void make_dolock(byte data[]) {
        if (data == null) return;
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (tab_dolock[data[i] & 0xff]);
        }
    }

    private static void make_unlock(byte data[]) {
        if (data == null) return;
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (tab_unlock[data[i] & 0xff]);
        }
    }


}
