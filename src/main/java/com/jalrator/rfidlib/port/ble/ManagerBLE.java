/*
 * Runs one BLE link through a NativeBle handle and moves bytes over it. connect() opens the link
 * at mSelectPath, raises port events and starts a reader thread that passes each non-null read to
 * mStream; disconnect() stops that thread, closes the link and raises DISCONNECTED. portWrite()
 * splits outgoing data into 20-byte packets with a pause between them. mIsConnected is shared with
 * the reader thread, which stops once it reads false. Release() must call disconnect() before
 * close() so the link is down before POWER_OFF is raised; the class also has static helpers that
 * strip a 4-byte header and substitute bytes through tables.
 */
package com.jalrator.rfidlib.port.ble;

import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortMessage;
import com.jalrator.rfidlib.port.ManagerBase;

import java.util.Arrays;

public class ManagerBLE extends ManagerBase {

    private static final boolean DEBUG = true;
    private static final boolean DEBUG_BLE = false;

    private static final String TAG = "ManagerBLE";

    /**
     * Payload size of one write in portWrite: a 45-byte buffer goes out as packets of 20, 20 and 5
     * bytes.
     */
    private static final int BLE_DATA_SIZE = 20;
    /**
     * Pause in milliseconds between packets, never before the first, so a 45-byte buffer waits
     * twice, about 240 ms in all.
     */
    private static final int BLE_WRITE_DELAY = 120;

    public static final int REQUEST_ENABLE_BT = 10000;

    /**
     * Appended to each 8-hex-digit prefix below to build the full UUID strings.
     */
    private static final String UUID_ENDFIX = "-0000-1000-8000-00805f9b34fb";

    private static final String[] array_uuid_service = {
            "0000ffe0" + UUID_ENDFIX,
            "0000ae00" + UUID_ENDFIX,
            "0000aaaa" + UUID_ENDFIX,
    };
    private static final String[] array_uuid_charact_tx = {
            "0000bbb0" + UUID_ENDFIX,
            "0000ffe1" + UUID_ENDFIX,
            "0000ae01" + UUID_ENDFIX,
    };
    private static final String[] array_uuid_charact_rx = {
            "0000bbb1" + UUID_ENDFIX,
            "0000ffe1" + UUID_ENDFIX,
            "0000ae02" + UUID_ENDFIX,
    };
    private static final String default_uuid_descript =
            "00002902" + UUID_ENDFIX;

    private String findUuidService = null;
    private String findUuidCharactTx = null;
    private String findUuidCharactRx = null;

    public final static int MSG_BLE_DEVICE_UPDATE = 20003;
    public final static int MSG_BLE_SERVICE_UPDATE = 20004;
    public final static int MSG_BLE_CHARACTER_UPDATE = 20005;
    public final static int MSG_BLE_DESCRIPTOR_UPDATE = 20006;

    // for bmw lock/unlock
    private static final boolean USE_BLE_PACKAGE = false;
    private static final boolean USE_BLE_LOCK_UNLOCK = true;

    /**
     * Capacity handed to the input pipe.
     */
    private static final int BUFFER_SIZE = 1024;

    private boolean mScanning;
    /**
     * Set only after Open succeeds and cleared before Close; the reader thread checks it after
     * every read to decide whether to stop.
     */
    private boolean mIsConnected;
    private boolean mIsCharWriteDone = false;

    private byte[] arrayBuffer;
    private DataPipe pipeInp = new DataPipe(BUFFER_SIZE);

    private IPortMessage mMessage;

    /**
     * Every open, close, read and write in this class goes through this one instance.
     */
    private NativeBle nativeAPI = new NativeBle();
    private BleReadThread bleReadThread;

    private static final int BLE_REPORT_HEAD = 172;
    private static final int BLE_DATA_MAX = 200;

    /**
     * Starts disconnected and not scanning; no link is opened until connect() is called.
     */
    public ManagerBLE(Context context) {
        super();
        mName = "ManagerBLE";

        mContext = context;
        mIsConnected = false;
        mScanning = false;
        mIsCharWriteDone = false;
    }
    
    /**
     * Only prints the requested state to standard output; mScanning is not changed here.
     */
    public synchronized void scan(boolean enable)
    {
        System.out.print("扫描("+enable+")\n");
    }

    private int findItem(String addr)
    {
        return 0;
    }

    // 去掉数据流开头的4字节bmw标志
    public static byte[] checkBmwDataStream(byte[] data)
    {
        // Byte 2 is never compared, so any value there matches; example: {7B, BE, 05, 7B, 01, 02}
        // returns {01, 02}.
        byte[] flags = {0x7B, (byte)0xBE, 0x00, 0x7B};
        // The input must be longer than 4 bytes, so a buffer holding only the 4 header bytes comes
        // back unchanged; when nothing matches, the same array instance is returned.
        if(data.length>4){
            if ((data[0]==flags[0])&&(data[1]==flags[1])&&(data[3]==flags[3])) {
                byte[] bytes = new byte[data.length-4];
                System.arraycopy(data,4,bytes,0,data.length-4);
                data =  bytes;
            }
        }

        return data;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Returns true only when a link that was open closes with a non-negative result from Close.
     */
    public synchronized boolean disconnect() {
        if(bleReadThread != null){
            if(bleReadThread.isAlive()){
                // The interrupt ends the reader loop at its next isInterrupted check or sleep;
                // this method does not wait for the thread to finish.
                bleReadThread.interrupt();
            }
            bleReadThread = null;
        }
        // Only an open link is closed, so DISCONNECTED fires once per connect.
        if(mIsConnected){
            // Cleared before Close so the reader loop stops even if Close fails; in that case no
            // event is raised and false is returned, but the state still reads as disconnected.
            mIsConnected = false;
            if(nativeAPI.Close() >= 0){
                if (mEvent != null) {
                    mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE,
                            EPortEven.PORT_EVENT_DISCONNECTED, 0, null, "disconnected");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Raises POWER_OFF on every call whether or not a link is open; it does not close the link
     * itself.
     */
    public  synchronized void close()
    {
        if(mScanning){

        }
        mScanning = false;
        if (mEvent != null) {
            mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE,
                    EPortEven.PORT_EVENT_POWER_OFF, 0, null, "str_ble_closing");
        }



    }

    public void setMessage(IPortMessage e)
    {
        mMessage = e;
    }

    // 校验 -------------------------------------
    private int make_checksum(byte[] array, int len)
    {
        int n, i;
        int cs;

        cs = 0;
        for(i=0; i<len; i++){
            // Masking makes a byte 0xFF count as 255 rather than -1.
            n = array[i] & 0xFF;
            cs += n;
        }
        // Example: a sum of 70000 becomes 70000 - 65536 = 4464.
        cs &= 0xffff;// make 16 bit checksum
        return(cs);
    }

    // 加解密 -----------------------
    private static final int tab_dolock[] = {
            154,	4,  34, 98, 202,	77, 255, 233, 28, 220,
            2,	18, 75, 146, 88,	231, 134, 241, 76, 22,
            46,	14, 162, 64, 136,	179, 215, 109, 217, 126,
            131,	107,	94, 99, 168,	12, 183, 239, 101, 235,
            178,	135,	95, 199, 70,	137, 204, 165, 1, 230,
            185,	108,	194, 161, 203,	243, 155, 125, 251, 3,
            92, 73, 144, 193, 142,	181, 20, 187, 159, 196,
            186,	87, 245, 7, 	100, 43, 111, 74, 119, 163,
            60, 17, 37, 117,	200, 153, 133, 86, 31, 150,
            116,	47, 158, 63, 	224, 32, 227, 167, 169, 240,
            104,	132, 247, 140, 84,	139, 54, 149, 80, 184,
            164,	170, 36, 57, 	9, 177, 207, 71, 105, 141,
            33,	89, 182, 0, 	174, 91, 29, 249, 121, 82,
            191,	122, 118, 152, 209,	129, 232, 90, 252, 151,
            223,	138, 49, 78, 	23,	96, 172, 79, 106, 81,
            6,	45, 237, 127, 48, 	180, 93, 10, 211, 58,
            44,	113, 156, 59, 15, 51,	157, 38, 195, 5,
            39,	21, 210, 19, 	56,	226, 62, 192, 124, 206,
            65,	214, 50, 197, 112,	130, 120, 102, 250, 254,
            25,	176, 246, 198, 83, 69,	208, 115, 72, 128,
            248,	244, 40, 52, 	8, 13,	27, 26, 35, 147,
            205,	225, 222, 61, 110, 189,	53, 221, 236, 143,
            234,	213, 67, 175, 16, 190,	216, 24, 41, 148,
            123,	171, 228, 173, 145, 218,	242, 160, 188, 85,
            42,	166, 55, 212, 219, 114, 97, 253, 238, 229,
            66,	103, 30, 201, 68, 11,

    };

    private static final int tab_unlock[] = {
            123,	48,	10,	59,	1, (int)0xA9, (int)0x96,	73,	204,	114,
            157,	(int)0xFF,	35,	205, 21,	164,	(int)0xE0, 81,	11, (int)0xAD,
            66,	(int)0xAB,	19,	(int)0x90,	(int)0xE3,	(int)0xBE,	(int)0xCF, (int)0xCE,	8,	126,
            (int)0xFC,	88,	95, 120,	2, (int)0xD0,	112,	82, (int)0xA7, (int)0xAA,
            (int)0xCA,	(int)0xE4,	(int)0xF0,	75,	(int)0xA0,	(int)0x97,	20,	91,	(int)0x9A,	(int)0x8E,
            (int)0xB6,	(int)0xA5,	(int)0xCB,	(int)0xD8,	106, (int)0xF2, (int)0xAE,	113,	(int)0x9F,	(int)0xA3,
            80,	(int)0xD5,	(int)0xB0, 93,	23,	(int)0xB4,	(int)0xFA,	(int)0xDE,	(int)0xFE,	(int)0xC3,
            44,	117,	(int)0xC6, 61,	77, 12,	18,	5,	(int)0x8F,	(int)0x93,
            108,	(int)0x95,	(int)0x81,	(int)0xC2,	104, (int)0xEF,	87,	71,14,	121,
            (int)0x89,	125,	60,	(int)0x9C,	32, 42,	(int)0x91, (int)0xF6,	3, 33,
            74,38,	(int)0xBB,	(int)0xFB,	100,	118,	(int)0x94,	31,	51, 27,
            (int)0xD6,	76,	(int)0xB8,	(int)0xA1, (int)0xF5, (int)0xC5, 90,	83, (int)0x84,	78,
            (int)0xBA,	(int)0x80,	(int)0x83, (int)0xE6,(int)0xB2, 57, 29,	(int)0x99, (int)0xC7,	(int)0x87,
            (int)0xB9,	30, 101,	86,	16, 41, 24,	45,
            (int)0x8D,	105,	103,	119,	64, (int)0xDB, 62,(int)0xEA, 13, (int)0xD1,
            (int)0xE5, 107, 89,139, (int)0x85,	85,	0,	56,	(int)0xA2, (int)0xA6, 92, 68,
            (int)0xED, 53, 22, 79,	110,	47,	(int)0xF1,	97,	34,	98,
            111,	(int)0xE7,(int)0x92,	(int)0xE9,	124,	(int)0xDF, (int)0xBF, 115, 40, 25,
            (int)0x9B, 65,	122, 36, 109,50, 70,	67,	(int)0xEE, (int)0xD7, (int)0xE1, (int)0x82, (int)0xB1, 63, 52,
            (int)0xA8,	69,	(int)0xB7,	(int)0xC1,	43, 84,	(int)0xFD,	4, 54,	46,
            (int)0xD2,	(int)0xB3, 116,	(int)0xC4,	(int)0x86,	(int)0xAC,	(int)0x9E, (int)0xF3,(int)0xDD,(int)0xB5,
            26, (int)0xE2, 28, (int)0xEB,(int)0xF4, 9,(int)0xD9, (int)0xD4, (int)0x8C, 94,
            (int)0xD3, (int)0xAF,	96,	(int)0xE8,	(int)0xF9,	49, 15,	(int)0x88,	7, (int)0xDC,
            39,(int)0xDA,	(int)0x98,	(int)0xF8,	37,	99, 17,(int)0xEC,	55,(int)0xC9, 72,
            (int)0xC0, 102, (int)0xC8, 127,(int)0xBC, 58, (int)0x8A, (int)0xF7,	(int)0xBD,6,
    };

    /**
     * Works in place: each byte is replaced by the table entry at the byte's unsigned value (0 to
     * 255); a null array is left alone.
     */
    private static void make_dolock(byte array[])
    {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length; i++)
            array[i] = (byte)tab_dolock[array[i] & 0xFF];
    }

    /**
     * Same in-place lookup as make_dolock, but through tab_unlock.
     */
    private static void make_unlock(byte array[])
    {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length; i++)
            array[i] = (byte)tab_unlock[array[i] & 0xFF];
    }

    public synchronized boolean portWrite(String txt)
    {
        // Converts with the platform default charset; a null txt throws.
        return portWrite(txt.getBytes());
    }

    /**
     * Sends BLE_DATA_SIZE bytes per packet, BLE_WRITE_DELAY ms apart; false as soon as a packet
     * does not go out whole.
     */
    public synchronized boolean portWrite(byte[] arrayBuffer)
    {
        // An empty array sends nothing and returns true; if a pause is interrupted, false is
        // returned after the earlier packets have already gone out.
        for(int i=0; i<arrayBuffer.length; i+=BLE_DATA_SIZE){
            if(i>0){
                try {
                    Thread.sleep(BLE_WRITE_DELAY);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            // Only the last packet can be short: 45 bytes give the ranges [0,20), [20,40) and
            // [40,45).
            byte[] packet = Arrays.copyOfRange(arrayBuffer, i, Math.min(i+BLE_DATA_SIZE, arrayBuffer.length));
            // A short or negative count from Write counts as a failed send.
            if(nativeAPI.Write(packet) != packet.length){
                return false;
            }
        }
        return true;
    }

    @Override
    public void Release()
    {
        // disconnect() runs first so the reader stops and DISCONNECTED is raised before close()
        // raises POWER_OFF.
        disconnect();
        close();
    }

    /*
     * ------------------------publich method to setup and config--------------------------
     */
    @Override
    public void setupUpdate(boolean write)
    {
        // The settings namespace is the class name plus mName; the same two keys are used in the
        // same order as in OnSetupUpdate.
        if(mContext!=null){
            SetupReadWrite set = new SetupReadWrite(mContext, write, this
                    .getClass().getName() + mName);
            mSelectPath = set.readWrite("mSelectPath", mSelectPath);
            mSelectIndex = set.readWrite("mSelectIndex", (Integer) mSelectIndex);
        }
    }

    @Override
    public String toString()
    {
        // The mDeviceAddress label shows mSelectPath.
        return
                "ManagerBLE{"+
                        "mScanning="+mScanning+
                        ",mIsConnected="+mIsConnected+
                        ",mIsCharWriteDone="+mIsCharWriteDone+
                        ",arrayBuffer="+Arrays.toString(arrayBuffer)+
                        ",mDeviceAddress='" + mSelectPath + '\'' +
                        ",mMessage="+mMessage+
                        '}';
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite set)
    {
        // Works on the caller's set, so any scope the caller pushed (such as PortBLE's "port_ble")
        // applies to these keys.
        mSelectPath = set.readWrite("mSelectPath", mSelectPath);
        mSelectIndex = set.readWrite("mSelectIndex", (Integer) mSelectIndex);

    }

    public boolean isScanning()
    {
        return mScanning;
    }

    /**
     * If a link is already open, returns false without raising an event. On success, CONNECTED is
     * raised before the reader thread starts, so received data arrives only after the handler has
     * returned.
     */
    public synchronized boolean connect()
    {
        if(!mIsConnected){
            if(nativeAPI.Open(mSelectPath) >= 0){
                mIsConnected = true;
                if (mEvent != null) {
                    mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE,
                            EPortEven.PORT_EVENT_CONNECTED, 0, null, "connected");
                }
                // A new reader is made for each connect; disconnect() drops the previous one.
                bleReadThread = new BleReadThread();
                bleReadThread.start();
                return true;
            }
            if (mEvent != null) {
                mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE,
                        EPortEven.PORT_EVENT_CONNECT_FAILED, 0, null, "connect failed");
            }
        }
        return false;
    }

    /**
     * Polls the native handle in a loop and hands each received chunk to mStream.
     */
    private class BleReadThread extends Thread {
        public BleReadThread() {
            setName("BleReadThread");
        }

        @Override
        public void run() {
            byte[] data = null;

            // Each read brings at most one notification. The loop ends on interrupt, a closed
            // link or any exception.
            while (!isInterrupted()) {
                try {
                    // Data is passed on as read; no header is stripped here.
                    data = nativeAPI.Read();

                    // Checked after the read returns, so a read that finishes after a disconnect
                    // is dropped and ends the loop.
                    if (mIsConnected) {
                        if( data != null ) {
                            if( mStream != null ) {
                                mStream.OnReceive(data);
                            }
                        }
                    } else {
                        break;
                    }

                    try {
                        // A 1 ms pause between reads; an interrupt during the pause ends the loop.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
            }
        }
    }

}
