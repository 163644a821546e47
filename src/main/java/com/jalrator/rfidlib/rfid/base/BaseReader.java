/*
 * Ties one reader's reply decoder, command builder, error table and settings together, and tracks
 * which antenna ports are enabled. The enabled set is a bit mask over the first channels ports;
 * resetAntenna rebuilds a list of enabled port numbers from it, and getNextAntenna cycles through
 * that list. checkData and the event accessors forward to ack, so ack must be assigned before they
 * are called. Settings pass through a SetupReadWrite, with the set object nested under a "set"
 * section.
 */
package com.jalrator.rfidlib.rfid.base;

import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.rfid.BlockLevel;
import com.jalrator.rfidlib.rfid.IRfidEvent;
import com.jalrator.rfidlib.rfid.sets.EReaderType;

import java.util.ArrayList;
import java.util.List;

public class BaseReader implements ISettingEven {
    private static final String TAG = "BaseReader";
    private static final boolean DEBUG = true;
    protected EReaderType type;
    protected String name = "BaseReader";

    public BaseAck ack;
    public BaseCmd cmd;
    public BaseErr err;
    public BaseSet set;
    /**
     * Starts at 0xFFFF, but the rotation list stays empty until setChannels, setAntennas or
     * OnSetupUpdate runs, so getNextAntenna returns 0 until then.
     */
    private long antennas = 0xFFFF;
    private int antennaIndex = 0;
    private int channels = 1;

    public EReaderType getType() {return type;}

    public String getName() {return name;}

    public int getChannels() { return channels; }

    /**
     * Replaces the mask with the lowest ch bits set, enabling every port; for example, 4 channels
     * give mask 0xF and list [0,1,2,3].
     */
    public void setChannels(int ch) {
        channels = ch;
        antennas = 0;
        for(int i=0;i<channels;i++){
            antennas |= (1<<i);
        }
        resetAntenna();
    }

    public boolean checkAntennas(int ant) {
        return (antennas & (1<<ant)) != 0;
    }

    public long getAntennas(){return antennas;}

    /**
     * Bits at or above channels stay in the mask but are left out of the rotation list.
     */
    public void setAntennas(long ant) {
        System.out.printf("setAntennas(%d)",ant);
        antennas = ant;
        resetAntenna();
    }

    private void resetAntenna(){
        antennaIndex = 0;
        listAntenna.clear();
        for(int i=0;i<channels;i++){
            if( (antennas & (1<<i))!=0 )
                listAntenna.add(i);
        }
    }


    /**
     * Works round robin: the counter only grows and is taken modulo the list size, so with ports
     * [0,2] the calls return 0, 2, 0 and so on. An empty list returns port 0.
     */
    public int getNextAntenna() {        // 获自动天线序列
        if( listAntenna.size() > 0 )
            return listAntenna.get(antennaIndex++ % listAntenna.size());
        return 0;
    }

    public int getAntennaCount() { return listAntenna.size(); }

    public int battery = 0;
    public boolean isHasBuffer = false;
    public boolean isReady = false;
    public BlockLevel blocks = new BlockLevel(0);

    //region Settings---

    private final List<Integer> listAntenna = new ArrayList<>();

    //endregion

    //region functions---
    public void setEvent(IRfidEvent ev){ ack.setRfidEvent(ev);}

    public IRfidEvent getEvent() { return ack.getRfidEvent();}

    /**
     * @param pipe 接受到的数据
     * @return true.有数据
     * false.没有数据
     */
    public boolean checkData(DataPipe pipe) {
        return ack.checkData(pipe);
    }

    public BaseAck getAck(){return ack;}

    public BaseCmd getCmd(){return cmd;}

    public BaseSet getSet(){return set;}

    public BaseErr getErr(){return err;}

    //endregion functions---
    public void setupUpdate(Context context, boolean write){
        SetupReadWrite s = new SetupReadWrite(context,write, this.getClass().getName() + this.name);
        OnSetupUpdate(s);
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite s) {
        // channels is read before antennas so that resetAntenna filters the restored mask by the
        // restored port count.
        channels = s.readWrite("channels", channels);
        antennas = s.readWrite("antennas",antennas);
        resetAntenna();
        if( set != null) {
            s.push("set");
            set.OnSetupUpdate(s);
            s.pop();
        }
    }

    @Override
    public String toString() {
        return "Reader{" +
                "type=" + type +
                ",name='" + name + '\'' +
                ",ack=" + ack +
                ",cmd=" + cmd +
                ",err=" + err +
                ",ch=" + channels +
                '}';
    }
}
