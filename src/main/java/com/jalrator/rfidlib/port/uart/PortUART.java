/*
 * Drives a serial connection. It picks a device from an explicit path or from an index into the
 * paths UartFinder discovers, then opens it with ManagerUART at the configured baud rate. It then
 * starts a UartReadThread that polls the input stream and hands each chunk to mStream.OnReceive.
 * sendData writes through the manager's output stream and notifies mStream.OnSended. connect and
 * disconnect are synchronized on the port object, and once a device is chosen connect calls
 * disconnect before opening, so only one manager and one reader are active at a time. The port
 * index, path and baud rate persist through SetupReadWrite.
 */
package com.jalrator.rfidlib.port.uart;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.PortBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PortUART extends PortBase {
    private static final boolean DEBUG =true;
    private static final boolean DEBUG_UART =false;
    private static final String  TAG="PortUART";

    /**
     * Used until config, setBaudrate or stored settings change it.
     */
    private static final int DEFAULT_BAUDRATE=115200;

    private static final boolean USE_UART_LOCK_UNLOCK=false;

    /**
     * Null while disconnected, and replaced on each connect that gets past the range check.
     */
    private ManagerUART manager;
    private UartReadThread mReadThread;

    /**
     * Index into the getDevicePath results, used only while mPath is null.
     */
    private int mPort;
    private String mPath;
    private int mBaudrate;

    /**
     * Replaces each byte in place with the tab_dolock entry at the byte's unsigned value. The mask
     * turns a negative byte such as -1 into index 255, so indexes run from 0 to 255.
     */
    private synchronized void make_dolock(byte[] array){
        if(array==null) return ;
        for(int i=0;i<array.length;i++)  array[i] =(byte)tab_dolock[array[i]&0xff];
    }
    private static final int  tab_dolock[]={
            154,   4,    34,    98,   202,    77,   255,   233,    28,   220,
            2,   18,    75,   146,    88,   231,   134,   241,    76,    22,
            46,   14,   162,    64,   136,   179,   215,   109,   217,   126,
            131,  107,    94,    99,   168,    12,   183,   239,   101,   235,
            178,  135,    95,   199,    70,   137,   204,   165,     1,   230,
            185,  108,   194,   161,   203,   243,   155,   125,   251,     3,
            92,   73,   144,   193,   142,   181,    20,   187,   159,   196,
            186,  87,    245,     7,   100,    43,   111,    74,   119,   163,
            60,   17,     37,  117,   200,   153,   133,    86,    31,   150,
            116,  47,    158,    63,   224,    32,   227,   167,   169,   240,
            104,  132,   247,  140,    84,   139,    54,   149,    80,   184,
            164,  170,    36,    57,     9,   177,   207,    71,   105,   141,
            33,   89,    182,     0,   174,    91,    29,   249,   121,    82,
            191,  122,   118,  152,   209,   129,   232,    90,   252,   151,
            223,  138,    49,    78,    23,    96,   172,    79,   106,    81,
            6,    45,    237,   127,    48,   180,    93,    10,   211,    58,
            44,   113,   156,    59,    15,    51,   157,    38,   195,     5,
            39,   21,    210,    19,    56,    226,    62,   192,   124,   206,
            65,   214,    50,   197,   112,   130,   120,   102,   250,   254,
            25,   176,    246,   198,    83,    69,   208,   115,    72,   128,
            248,  244,    40,    52,     8,    13,    27,    26,   35,    147,
            205,  225,    222,   61,   110,   189,    53,   221,   236,   143,
            234,  213,   67,    175,    16,   190,   216,   24,    41,    148,
            123,  171,    228,   173,   145,   218,    242,   160,   188,   85,
            42,   166,     55,   212,   219,   114,   97,   253,   238,  229,
            66,  103,    30,   201,    68,   11};

    /**
     * The same in-place substitution as make_dolock, using tab_unlock; a null array is left
     * untouched.
     */
    private synchronized void make_unlock(byte[] array) {
        if (array==null) return ;
        for(int i=0;i<array.length;i++)  array[i] =(byte)tab_unlock[array[i]&0xff];
    }
    private static final int  tab_unlock[]=
            {123,  48,    10,    59,   1,  169,  150,    73,  204,   114,  157,  255,   35,
            205,    21,  164,  224,   81,   11,  173,    66,  171,    19,  144,  227,   190,
            207,  206,   8,  126,  252,   88,  95,   120,    2,  208,   112,   82,  167,   170,
            202,  228,  240,    75,  160   ,151,  20,   91,  154,    142,  182,  165,  203,   216,
            106,  242,  174 ,   113,  159,  163,  80,  213,    176,  93,    23,   180,  250,   222,
            254,  195,  44,    117,  198,   61,  77,   12, 18,   5 ,143,    147,  108,  149,   129,
            194,  104, 239,    87 ,  71, 14,   121,  137,  125,   60,  156,   32,  42,    145,   246,
            3,   33, 74,    38,  187, 251,  100,  118,  148,   31,  51,    27,  214, 76,    184,  161,
            245,  197,  90,   83,  132, 78,   186,   128,  131,  230,  178,  57,   29,  153,    199,  135,
            185,  30,  101,    86  , 16,  41,  24,    45,  141,   105,    103,  119, 64  ,  219,  62,    234,
            13, 209,  229,  107,    89, 139,  133,  85,   0,   56,  162,   166,   92,  68,    237,  53,
            22,  79  ,110,  47,  241, 97 , 34,  98,   111,  231,  146,  233,  124,  223,   191,   115,
            40,  25,  155,  65 ,122 , 36 ,109,  50  ,70  ,67  ,238, 215,  225,  130,  177,   63,   52,
            168, 69  ,183,  193,  43  ,84,253,    4,   54,    46, 210,  179,  116,  196,   134,   172,
            158,  243,  221,  181,   26,  226,  28,  235,  244,  9,   217,  212  ,140 ,  94 ,  211,  175,
            96, 232,  249,   49,   15, 136,   7,  220,   39,  218,   152,  248,  37,   99,   17,    236,
            55, 201  ,72,   192,  102 ,200 ,127, 188,   58,  138,  247 , 189 ,  6};

    /**
     * Starts with port index 0, no path and 115200 baud, so connect uses the first discovered
     * device unless it is configured otherwise.
     */
    public PortUART(Context context) {
        super(context);
        mType = EPortType.PORT_TYPE_UART;
        mName = "UART";
        mBaudrate = DEFAULT_BAUDRATE;
        mPort=0;
        mPath=null;
    }

    /**
     * Display labels whose positions match getDevicePath, so a chosen label's index can be passed
     * to setPort or config.
     */
    public String[] getDevices() {
        return ManagerUART.UartFinder.getInstance().getAllDevices();
    }

    String[] getDevicePath() {
        return ManagerUART.UartFinder.getInstance().getAllDevicesPath();
    }

    public void setPort(int port){
        mPort=port;
    }
    public int getPort(){
        return (mPort);
    }

    public void setBaudrate(int baudrate){
        mBaudrate=baudrate;
    }
    public int getBaudrate(){
        return (mBaudrate);
    }


    public ManagerUART getManager() {
        return manager;
    }

    /**
     * The index is stored without a range check; connect checks it against the current device
     * list.
     */
    public void config(int index,int baudrate){
        if(DEBUG){
            System.out.printf("index=%d,baudrate=%d\n",index,baudrate);
        }
        mPort=index;
        mBaudrate=baudrate;
    }
    /**
     * Only keys present in pb change their fields. A path set here wins over the index when
     * connect picks a device.
     */
    public void config(ParaBuilder pb){
        ParaItem  item=pb.get("path");
        if(item!=null)  mPath=item.getTextValue();
        item=pb.get("baud");
        if(item!=null)  mBaudrate= item.getIntValue();
        item=pb.get("index");
        if(item!=null)  mPort= item.getIntValue();
    }

    protected void finalize() throws Throwable {
        Release();
        super.finalize();
    }

    /**
     * The range check applies only when no path is set. With three discovered devices, port 3 or
     * -1 fails before anything is closed, and with no devices every index fails, which keeps the
     * modulo below from dividing by zero. For an index that passed, the modulo leaves it
     * unchanged.
     */
    public synchronized boolean connect() {
        String[] dev=getDevicePath();
        if((mPath==null)&&( (mPort<0)||(mPort>=dev.length))){
            System.err.print("PortUART端口范围("+mPort+"/"+dev.length+")超出!");
            return false;
        }
        // Tears down any earlier reader and manager first, which also emits a DISCONNECTED event
        // even when nothing was open.
        disconnect();
        File file;
        if(mPath==null){
            file = new File(dev[mPort%dev.length]);
        }else{
            file = new File(mPath);
        }
        if(DEBUG){
            System.err.println("PortUART,端口(port:"+mPort+",len:"+dev.length+")!");
            System.err.println("PortUART,路径(path:"+file.getAbsolutePath()+",len:"+dev.length+")!");
        }

        if(file.exists()){
            // ManagerUART may run su and chmod here. A failed native open leaves its input stream
            // null, and that is the only failure signal this method checks.
            manager=new ManagerUART(file,mBaudrate,0);
            if(manager.getInputStream()!= null){
                // The reader holds the stream captured now, so each connect starts a new thread
                // for its own stream.
                mReadThread =new UartReadThread(manager.getInputStream());
                mReadThread.start();
                if(mEvent!=null){
                    // This event carries the manager object, while ManagerUART's own events carry
                    // the descriptor.
                    mEvent.OnPortEvent(EPortType.PORT_TYPE_UART,EPortEven.PORT_EVENT_CONNECTED, 0,manager,"CONNECTED");
                }
                return true;
            }else{
                System.err.println("没有接收接口!");
            }
        }else{
            System.err.println("文件不存在!"+file.getPath());
        }

        // Reached for a missing file or a failed open. manager may be non-null here and stays
        // assigned until the next disconnect.
        if(mEvent!=null){
            mEvent.OnPortEvent(EPortType.PORT_TYPE_UART,EPortEven.PORT_EVENT_CONNECT_FAILED, 0,manager,"connected failed");
        }
        return false;
    }

    /**
     * interrupt only sets the flag the read loop checks between polls. The thread is not joined,
     * so it can still be running after the manager is closed. The method returns true and emits
     * DISCONNECTED whenever a listener is set.
     */
    public synchronized boolean disconnect() {
        if (mReadThread != null) {
            if(mReadThread.isAlive()) mReadThread.interrupt();
            mReadThread = null;
        }
        if (manager != null) {
            manager.close();
            manager = null;
        }
        if(mEvent!=null){
            mEvent.OnPortEvent(EPortType.PORT_TYPE_UART, EPortEven.PORT_EVENT_DISCONNECTED,0, manager,"disconnected");
        }
        return true;
    }

    /**
     * The connection state is the reader thread's liveness. A reader that ended after an
     * IOException reports false even though manager is still set.
     */
    public boolean isConnected() {
        if (mReadThread != null) {
            return mReadThread.isAlive();
        }
        return false;
    }

    /**
     * OnSended is called before the write and again if the write throws an IOException. When
     * manager is null, nothing is written and nothing is reported.
     */
    public void sendData(byte[] data) {
        try {
            if (manager != null) {
                OutputStream os = manager.getOutputStream();
                if (os != null) {
                    if (mStream != null) {
                        mStream.OnSended(data);
                    }
                    os.write(data);
                } else {
                    System.err.println("OutputStream is (null)!\n");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (mStream != null) mStream.OnSended(data);
        }
    }

    /**
     * Polls the stream until interrupted, with no sleep between available() checks.
     */
    class UartReadThread extends Thread {
        private final InputStream inputStream;
        UartReadThread(InputStream is){
            inputStream = is;
        }
        @Override
        public void run() {
            // The loop reads only when available() reports waiting bytes, and sizes the buffer to
            // that count. An IOException (device gone or failed) is logged and ends the loop.
            while (!isInterrupted()) {
                try {
                    int length = inputStream.available();
                    if(length>0){
                        byte[] buf=new byte[length];
                        length = inputStream.read(buf);
                        if ( (length > 0)) {
                            if (mStream != null) {
                                mStream.OnReceive(buf);
                            }else{
                                System.err.println("mStream is (null)!\n");
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }


    /**
     * mEvent is cleared only after disconnect, so the DISCONNECTED event from disconnect still
     * reaches the listener.
     */
    public void Release() {
        disconnect();
        mEvent = null;
        if(manager!=null) {
            manager.Release();
            manager = null;
        }
    }

    /**
     * Does nothing without a context; the write flag is passed to SetupReadWrite.
     */
    public void setupUpdate(boolean write){
        if(mContext!=null){
            // The settings key is the class name followed by mName, for example
            // "com.jalrator.rfidlib.port.uart.PortUARTUART".
            SetupReadWrite set=new  SetupReadWrite(mContext,write,this.getClass().getName()+mName);
            OnSetupUpdate(set);
        }
    }

    /**
     * Each field goes through readWrite under its uart_ key, and the returned value is stored
     * back. Manager settings are handled only while connected, between push("port_uart") and the
     * matching pop().
     */
    public void OnSetupUpdate(SetupReadWrite s){
        mPort=s.readWrite("uart_index",mPort);
        mPath=s.readWrite("uart_path",mPath);
        mBaudrate=s.readWrite("uart_baud",mBaudrate);
        if(manager!=null){
            s.push("port_uart");{
                manager.OnSetupUpdate(s);
            }
            s.pop();
        }
    }

    /**
     * The manager part prints as null while disconnected.
     */
    public String toString() {
        return "PortUART{" +
                "," +
                "base="+super.toString()+
                ",manager=" + manager +
                ",port=" + mPort +
                ",baudrate=" + mBaudrate +
                '}';
    }
}
