/*
 * Combines several RfidSystem instances into one: each added system's RFID manager reports its
 * responses to this object, which passes them on to a single listener set with setEven. Tag
 * queries concatenate the current tag lists of all systems, and setup data for the systems is read
 * or written nested under per-system keys.
 */
package com.jalrator.rfidlib;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.rfid.IRfidEvent;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.sets.ECmd;
import com.jalrator.rfidlib.rfid.sets.EResponseType;

import java.util.ArrayList;
import java.util.List;

public class RfidMatrix implements IRfidEvent, ISettingEven {

    private final List<RfidSystem> list = new ArrayList<>();
    private IRfidEvent even;

    public void setEven(IRfidEvent even) {
        this.even = even;
    }

    public synchronized void add(RfidSystem rs) {
        list.add(rs);
        // Routes this system's RFID responses through OnRfidResponse; remove does not undo this
        // registration.
        rs.getRfidManager().setRfidEvent(this);
    }

    public synchronized void remove(RfidSystem rs) {
        list.remove(rs);
    }

    public synchronized void clear() {
        list.clear();
    }

    public int getTagSize() {
        return getTagList().size();
    }

    /**
     * Builds a new list on every call by appending each system's tags in list order, without
     * merging tags seen by more than one system; getTagSize rebuilds it as well.
     */
    public ArrayList<TagItem> getTagList() {
        ArrayList<TagItem> l = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            l.addAll(list.get(i).getRfidManager().getList());
        }
        return l;
    }

    @Override
    public void OnRfidResponse(BaseReader reader, EResponseType responseType, ECmd cmd, byte[] id, Object obj) {
        // With no listener set, responses are dropped.
        if (even != null) {
            even.OnRfidResponse(reader, responseType, cmd, id, obj);
        }
    }

    public void setupUpdate(Context context, boolean write) {
        SetupReadWrite set = new SetupReadWrite(context, write, this.getClass().getName());
        set.readWrite("Matrix", this);
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite s) {
        int i = 0;
        // Keys follow list position: the third system is stored under RfidSystem2, so removing a
        // system shifts the keys of those after it.
        for (RfidSystem e : list) {
            s.push("RfidSystem" + i);
            e.OnSetupUpdate(s);
            s.pop();
            i++;
        }
    }
}
