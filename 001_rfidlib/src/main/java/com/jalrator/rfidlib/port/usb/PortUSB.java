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
    private static final boolean DEBUG = false;
    private static final String TAG = "PortUSB";
    private int pid = 0x1234;
    private int vid = 0x5678;
    private int port = 0;
    private String path = "/dev/usb/hiddev0";
    private ManagerUSB manager;

    public PortUSB(Context context) {
        super(context);
        this.mType = EPortType.PORT_TYPE_USB;
        this.mName = "USB";
        manager = new ManagerUSB(context,pid,vid);
    }
    public String[] getDevices(){
        if(manager != null) {
            return manager.getDeviceList();
        }
        return null;
    }
    public int getPort() {
        return port;
    }

    public void setPort(int value) {
        port = value;
    }

    @Override
    public ManagerUSB getManager() {
        return manager;
    }

    public void config(int vid,int pid){
        this.pid = pid;
        this.vid = vid;
    }
    /**
     * Only keys present in pb change a field. "path" is read after "dev", so "path" wins when both
     * are given, and the result is passed to the manager.
     */
    @Override
    public void config(ParaBuilder pb) {
        ParaItem rpi = null;
        rpi = pb.get("pid");
        if( rpi != null){
            this.pid = rpi.getIntValue();
        }
        rpi = pb.get("vid");
        if( rpi != null){
            this.vid = rpi.getIntValue();
        }
        rpi = pb.get("index");
        if( rpi != null){
            this.port = rpi.getIntValue();
        }
        rpi = pb.get("sn");

        rpi = pb.get("dev");
        if( rpi != null){
            path = rpi.getTextValue();
        }

        rpi = pb.get("path");
        if( rpi != null){
            path = rpi.getTextValue();
        }
        if( manager != null){
            manager.setPath(path);
        }
    }

    @Override
    public void Release() {
        // Disconnects before releasing the manager. With manager null, a later connect builds a
        // new one.
        disconnect();
        this.mEvent = null;
        if(manager != null) {
            manager.Release();
            manager = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        Release();
        super.finalize();
    }

    @Override
    public void setStream( IPortStream byteStream ){
        super.setStream(byteStream);
        mStream = byteStream;
        manager.setStream(byteStream);
    }

    @Override
    public boolean connect() {
        if (manager == null){
            manager = new ManagerUSB(mContext,vid,pid);
        }
        return manager.connect();
    }

    @Override
    public boolean disconnect() {
        // Returns false when there is no manager or nothing was open.
        return (manager != null&&manager.disconnect());
    }

    @Override
    public boolean isConnected() {
        return (manager != null&&manager.isConnect());
    }

    @Override
    public void sendData(byte[] pc) {
        // With no manager nothing is written and OnSended is not reported; otherwise OnSended
        // follows the native write.
        if(this.manager != null) {
            manager.sendData(pc);
            if (mStream != null) {
                mStream.OnSended(pc);
            }
        }
    }

    @Override
    public void setEvent(IPortEvent value) {
        super.setEvent(value);
    }
    @Override
    public void setupUpdate(boolean input) {
        if (mContext != null) {
            // The settings group is keyed by the class name followed by mName.
            SetupReadWrite set = new SetupReadWrite(mContext, input,getClass().getName()+this.mName);
            OnSetupUpdate(set);
        }
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite set) {
        pid = set.readWrite("pid", pid);
        vid = set.readWrite("vid", vid);
        port = set.readWrite("port", port);
        path = set.readWrite("path", path);
        if (manager != null) {
            // 管理器的配置放在 port_usb 分组下读写
            set.push("port_usb");
            manager.OnSetupUpdate(set);
            // pop must pair with push so that keys handled after this are not left inside the
            // port_usb group.
            set.pop();
        }
    }

    public String toString(){
        return "PortUSB{" +
                "pid="+pid+
                ",vid="+vid+
                ",port="+port+
                ",path="+path+'}';
    }
}
