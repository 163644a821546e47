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

    private NativeUsb nativeAPI = new NativeUsb();
    private UsbReadThread usbReadThread;

    public IPortEvent getEvent() {
        return mEvent;
    }

    @Override
    public void setEvent(IPortEvent value) {
        mEvent = value;
    }

    @Override
    public void setupUpdate(boolean input) {
    }

    /**
     * vid and pid are only printed; this constructor always selects the fixed hiddev0 node as the
     * device path.
     */
    public ManagerUSB(Context context,int vid,int pid) {
        System.out.printf("vid:%02x,pid:%02x\n",vid,pid);
        mContext = context;
        mSelectPath = "/dev/usb/hiddev0";
    }
    public ManagerUSB(Context context,String path){
        System.out.printf("path:%s\n",path);
        mContext = context;
        mSelectPath = path;
    }

    public void sendData(byte[] pc) {
        this.nativeAPI.Write(pc);
    }
    /**
     * Always returns exactly one entry: the name the native layer reports for index 1.
     */
    public String[] getDeviceList() {
        List<String> devs = new ArrayList<>();
        devs.add(nativeAPI.GetName(1));
        return devs.toArray(new String[0]);
    }

    public synchronized boolean connect() {

        // A second connect while the handle is open returns false and starts no thread.
        if (this.nativeAPI.IsOpened() == false) {
            int ret = this.nativeAPI.Open(mSelectPath);
            if (ret >= 0) {
                if (this.mEvent != null) {
                    this.mEvent.OnPortEvent(EPortType.PORT_TYPE_USB, EPortEven.PORT_EVENT_CONNECTED, 0, null, "connected");
                }
                // disconnect clears this reference, so each connect after a disconnect gets a
                // fresh thread, since a Thread object can be started only once.
                if (this.usbReadThread == null) {
                    this.usbReadThread = new UsbReadThread();
                    this.usbReadThread.setName("Usb Read Thread!");
                }
                this.usbReadThread.start();
                return true;
            } else {
                System.err.printf("device opened failed : %d!\r\n", ret);
                return false;
            }
        } else {
            System.err.println("device opened already!");
            return false;
        }
    }

    /**
     * Stops the reader before closing the handle. Returns true and fires DISCONNECTED only when
     * the device was open and Close returned zero or more.
     */
    public synchronized boolean disconnect() {
        if (this.usbReadThread != null) {
            if (this.usbReadThread.isAlive()){
                this.usbReadThread.interrupt();
            }
            this.usbReadThread = null;
        }
        if (this.nativeAPI.IsOpened()) {
            int ret = this.nativeAPI.Close();
            if (ret >= 0) {
                if (this.mEvent != null) {
                    this.mEvent.OnPortEvent(EPortType.PORT_TYPE_USB, EPortEven.PORT_EVENT_DISCONNECTED, 0, null, "disconnected");
                }
                return true;
            }
        }
        return false;
    }

    public boolean isConnect() {
        return this.nativeAPI.IsOpened();
    }

    @Override
    public void Release() {
        disconnect();
        mEvent = null;
        mStream = null;
        // Cleared after disconnect; the read loop treats a null nativeAPI as a stop signal.
        nativeAPI = null;
    }

    @Override
    protected void finalize() throws Throwable {
        Release();
        super.finalize();
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite set) {
        mSelectPath = set.readWrite("mSelectPath", mSelectPath);
        mSelectIndex = set.readWrite("mSelectIndex",mSelectIndex);
    }

    private class UsbReadThread extends Thread {
        public UsbReadThread() {
            setName("UsbReadThread");
            System.err.println("ManagerUSB." + getName() + " 线程开始!");
        }

        @Override
        public void run() {
            byte[] data = null;
            // A null Read result means nothing arrived and is skipped. Any exception, an interrupt
            // during the sleep, or a null nativeAPI ends the thread.
            while (!isInterrupted()) {
                try {
                    if (nativeAPI != null) {
                        data = nativeAPI.Read();
                        if (data != null) {
                            if (mStream != null) {
                                mStream.OnReceive(data);
                            } else {
                                System.err.println("ManagerUSB mStream is (null)");
                            }
                        }
                        try {
                            // The 1 ms pause keeps the poll loop from spinning. Catching
                            // InterruptedException clears the interrupt flag, so the break is what
                            // ends the loop.
                            sleep(1L);
                        } catch (InterruptedException ex) {
                            break;
                        }
                    } else {
                        break;
                    }
                } catch (Exception ex) {
                    break;
                }
            }
            System.err.println("ManagerUSB." + getName() + " 线程结束!");
        }
    }
}
