/*
 * Opens a serial device through NativeUart, wraps the returned FileDescriptor in a FileInputStream
 * and a FileOutputStream, and reports connect, failure and disconnect to the inherited mEvent
 * listener when one is set. When the device file is not readable or writable, the File constructor
 * first runs su with a chmod command to widen its permissions. The nested UartFinder finds serial
 * devices in two steps. It parses /proc/tty/drivers for serial drivers, then matches files under
 * /dev against each driver's device path prefix. close releases the native handle, Release also
 * drops the streams, and finalize calls Release.
 */
package com.jalrator.rfidlib.port.uart;

import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.ManagerBase;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

public class ManagerUART extends ManagerBase{
    private static final String TAG = "ManagerUART";
    private static final boolean DEBUG = true;
    /**
     * Native handle from NativeUart.open; it is null before a successful open and after close.
     * Both streams wrap this one descriptor.
     */
    private FileDescriptor mFileHandler=null;
    /**
     * Stays null when the open fails or the device argument is null. PortUART checks it through
     * getInputStream to decide whether the connection worked.
     */
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    /**
     * flags is passed unchanged to NativeUart.open. A null device returns at once with every field
     * left null.
     */
    ManagerUART(File device,int baudrate,int flags) throws SecurityException{
        if(device==null) return;
        System.err.printf("串口设备:(%s)\n",device.getAbsoluteFile());
        // no access to the device: try to make it readable/writable through su
        if( !device.canRead() || !device.canWrite() ){
            // Any failure while starting su or writing the command is only printed, and the open
            // below is attempted anyway.
            try{
                Process su=null;
                // su is looked for first in /system/xbin, then in /system/bin. If neither exists,
                // su stays null and no chmod is tried.
                File fileSu=new File("/system/xbin/su");
                if(fileSu.exists()){
                    su=Runtime.getRuntime().exec(fileSu.getAbsolutePath());
                }else{
                    fileSu=new File("/system/bin/su");
                    if(fileSu.exists())  su = Runtime.getRuntime().exec(fileSu.getAbsolutePath());
                }
                // The trailing exit line ends the su shell so that waitFor below can return.
                String cmd = "chmod 666 " + device.getAbsolutePath()+"\nexit\n";
                if(su!=null) {
                    su.getOutputStream().write(cmd.getBytes());
                    // A nonzero exit code, or a device that is still not readable and writable,
                    // only prints a warning; the constructor goes on to the open.
                    if( (su.waitFor() != 0)|| !device.canRead() || !device.canWrite() ){
                        System.err.print("权限不够!\n");
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        // A null descriptor means the open failed. The constructor then returns before creating
        // streams, so getInputStream later yields null.
        mFileHandler=NativeUart.open(device.getAbsolutePath(), baudrate, flags);
        if(mFileHandler== null){
            System.err.print("ManagerUARTOpen Error for Device (null)\n");
            return ;
        }else{

            // This event fires before the streams are assigned, so getInputStream still returns
            // null inside the callback.
            if(mEvent!=null){
                mEvent.OnPortEvent(EPortType.PORT_TYPE_UART, EPortEven.PORT_EVENT_CONNECTED,0, mFileHandler,"CONNECTED");
            }
        }
        mFileInputStream=new FileInputStream(mFileHandler);
        mFileOutputStream=new FileOutputStream(mFileHandler);
    }

    /**
     * Opens with flags 0 and makes no permission change. Unlike the File constructor, it reports
     * CONNECT_FAILED when the descriptor is null.
     */
    public ManagerUART(String path, int baudrate){
        mFileHandler=NativeUart.open(path, baudrate, 0);
        if(mFileHandler== null){
            System.err.print("ManagerUARTOpen Error for Device (null)\n");
            if(mEvent!=null){
                mEvent.OnPortEvent(EPortType.PORT_TYPE_UART, EPortEven.PORT_EVENT_CONNECT_FAILED,0, mFileHandler,"connect failed");
            }
            return ;
        }else {
            if(mEvent!=null){
                mEvent.OnPortEvent(EPortType.PORT_TYPE_UART, EPortEven.PORT_EVENT_CONNECTED,0, mFileHandler,"CONNECTED");
            }
        }
        mFileInputStream=new FileInputStream(mFileHandler);
        mFileOutputStream=new FileOutputStream(mFileHandler);
    }

    /**
     * Assigns the new descriptor and streams over the current fields without closing an earlier
     * handle, so close should come first if one is open.
     */
    public void connect(String path, int baudrate){
        System.err.printf("串口设备:(%s)\n",path);
        mFileHandler=NativeUart.open(path, baudrate, 0);
        if(mFileHandler== null){
            if(mEvent!=null){
                mEvent.OnPortEvent(EPortType.PORT_TYPE_UART, EPortEven.PORT_EVENT_CONNECT_FAILED,0, mFileHandler,"connect failed");
            }
            return ;
        }else {
            if(mEvent!=null){
                mEvent.OnPortEvent(EPortType.PORT_TYPE_UART, EPortEven.PORT_EVENT_CONNECTED,0, mFileHandler,"CONNECTED");
            }
        }
        mFileInputStream=new FileInputStream(mFileHandler);
        mFileOutputStream=new FileOutputStream(mFileHandler);
    }

    InputStream getInputStream() {
        return mFileInputStream;
    }
    OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    /**
     * The native close runs only while a handle is held, and the handle is then nulled, so
     * repeated calls skip it. The DISCONNECTED event still fires on every call and receives the
     * now-null handle.
     */
    public void close(){
        if(mFileHandler!=null){
            NativeUart.close(mFileHandler);
            mFileHandler=null;
        }
        if(mEvent!=null){
            mEvent.OnPortEvent(EPortType.PORT_TYPE_UART, EPortEven.PORT_EVENT_DISCONNECTED,0, mFileHandler,"DISCONNECTED");
        }
    }

    /**
     * Only the native handle is closed, through close; the stream objects are then dropped without
     * their own close call.
     */
    public void Release(){
        close();
        mFileInputStream = null;
        mFileOutputStream = null;
    }

    /**
     * On garbage collection, Release runs before the superclass finalizer.
     */
    protected void finalize() throws Throwable {
        Release();
        super.finalize();
    }


    static class UartFinder {
        private static final String TAG = "UartFinder";
        private static final boolean DEBUG = true;

        /**
         * One shared instance, created on the first getInstance call, so its cached driver and
         * device lists last for the life of the process.
         */
        private static UartFinder mInstance=null;
        static UartFinder getInstance() {
            if (mInstance==null) {
                mInstance = new UartFinder();
            }
            return mInstance;
        }

        private Vector<Driver> mDrivers=null;
        /**
         * Reads the driver table only on the first call and caches the result. The cache holds an
         * empty or partial list when the file is missing or reading fails, and later calls never
         * rescan.
         */
        private Vector<Driver> getDrivers() {
            final String DRIVER_FILE_PATH="/proc/tty/drivers";
            if (mDrivers==null) {
                mDrivers=new Vector<Driver>();
                if(DEBUG) System.err.println("getDrivers()");
                try {
                    {
                        File file=new File(DRIVER_FILE_PATH);
                        if(file.exists()==false){
                            System.err.println("\n设备路径不存在!"+DRIVER_FILE_PATH);
                            return mDrivers;
                        }
                    }
                    // If the file vanishes between the exists check and this open, the
                    // FileNotFoundException is swallowed and the list stays empty.
                    FileReader  fReader=new FileReader(DRIVER_FILE_PATH);
                    LineNumberReader r = new LineNumberReader(fReader);
                    for (String l = null; (l = r.readLine()) != null; ) {
                        // The first 21 characters hold the padded driver name column. A line
                        // shorter than that throws, and the general catch prints it and ends the
                        // scan with the drivers found so far.
                        String driverName=l.substring(0, 21).trim();
                        String[] w=l.split(" +");
                        // Fields are counted from the end so that names containing spaces do not
                        // shift them. For example, "ttyS  /dev/ttyS  4 64-111 serial" splits into
                        // five fields, the last is serial, and w[1] gives the prefix /dev/ttyS.
                        if( (w.length>= 5)&&(w[w.length-1].equals("serial"))) {
                            if(DEBUG){
                                System.out.print("UartFinder"+"Found new driver "+driverName+" on "+w[w.length-4]);
                            }
                            mDrivers.add(new Driver(driverName,w[w.length-4]));
                        }
                    }
                    r.close();
                }catch(FileNotFoundException e){

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            return mDrivers;
        }

        /**
         * Builds labels of the form "ttyS0 (serial)", in the order drivers were read and their
         * files were listed.
         */
        String[] getAllDevices() {
            Vector<String> devices=new Vector<String>();
            Iterator<Driver> idrv=getDrivers().iterator();
            while (idrv.hasNext()) {
                Driver driver=idrv.next();
                Iterator<File>  idev=driver.getDevices().iterator();
                while(idev.hasNext()){
                    File file=idev.next();
                    String device= file.getName();
                    String value=String.format("%s (%s)", device,driver.getName());
                    devices.add(value);
                }
            }
            return devices.toArray(new String[0]);
        }

        /**
         * Walks the same cached lists as getAllDevices, so each path has the same index as its
         * label there. PortUART picks a device from this array by port index.
         */
        String[] getAllDevicesPath() {
            Vector<String> devices=new Vector<String>();
            Iterator<Driver> idrv=getDrivers().iterator();
            while (idrv.hasNext()) {
                Driver driver=idrv.next();
                Iterator<File>  idev=driver.getDevices().iterator();
                while(idev.hasNext()){
                    File file=idev.next();
                    String device= file.getAbsolutePath();
                    devices.add(device);
                }
            }
            return devices.toArray(new String[0]);
        }

        /**
         * Pairs a driver name with the path prefix its device nodes start with.
         */
        private static class Driver {
            private String mDriverName;
            private String mDeviceRoot;
            private Vector<File> mDevices=null;
            Driver(String name,String root) {
                mDriverName=name;
                mDeviceRoot=root;
            }
            /**
             * Scans /dev once per driver and caches the matches. Matching is a plain prefix test,
             * so the prefix /dev/ttyS matches both /dev/ttyS0 and /dev/ttyS10. A null listing
             * leaves the list empty.
             */
            Vector<File> getDevices() {
                if (mDevices==null) {
                    mDevices= new Vector<File>();
                    File dev= new File("/dev");
                    File[] files=dev.listFiles();
                    if(files!=null)
                        for (File file : files) {
                            if ( (file!=null)&& file.getAbsolutePath().startsWith(mDeviceRoot)){
                                if(DEBUG)  System.out.println("Found New Device : "+file);
                                mDevices.add(file);
                            }
                        }
                }
                return mDevices;
            }

            public String getName() {
                return mDriverName;
            }
        }
    }

    /**
     * Does nothing here; the two settings are exchanged only through OnSetupUpdate.
     */
    public void setupUpdate(boolean write){
        return ;
    }
    /**
     * Each value goes through readWrite under its key, and the returned value is stored back into
     * the field.
     */
    public void OnSetupUpdate(SetupReadWrite s){
        mSelectPath=s.readWrite("mSelectPath", mSelectPath);
        mSelectIndex=s.readWrite("mSelectIndex", mSelectIndex);
    }
}
