package com.jalrator.rfidlib.rfid;

import com.jalrator.rfidlib.comm.SDK;

import java.util.Arrays;

/**
 * A tag seen by the reader. The arrays hold the bytes as the acks read them, in reverse of tag
 * order; the getText methods show them in tag order, most significant byte first.
 */
public class TagItem {
    public byte[] epc;
    public byte[] tid;
    public byte[] user;
    public byte[] rfu;
    public short pc;
    public int crc;
    public int rssi;
    public int ant;
    public int count = 1;
    public long time = System.currentTimeMillis();

    public TagItem(int rssi, short pc, byte[] epc, int crc) {
        this.rssi = rssi;
        this.pc = pc;
        this.epc = epc;
        this.crc = crc;
    }

    public TagItem(int rssi, short pc, byte[] epc, int crc, int ant) {
        this(rssi, pc, epc, crc);
        this.ant = ant;
    }

    public TagItem(int rssi, short pc, byte[] epc, byte[] tid, int crc) {
        this(rssi, pc, epc, crc);
        this.tid = tid;
    }

    private static byte[] msb(byte[] array) {
        byte[] r = new byte[array == null ? 0 : array.length];
        for (int i = 0; i < r.length; i++)
            r[i] = array[array.length - 1 - i];
        return r;
    }

    // The PC of an EPC with no flags: its length in words in the top five bits.
    public static short makePC(byte[] epc) {
        return (short) (((epc == null ? 0 : epc.length) / 2) << 11);
    }

    // The tag's CRC-16 over PC and EPC in tag order (polynomial 1021, preset FFFF, inverted).
    public static int makeCrc(short pc, byte[] epc) {
        byte[] e = msb(epc);
        byte[] data = new byte[2 + e.length];
        data[0] = (byte) (pc >> 8);
        data[1] = (byte) pc;
        System.arraycopy(e, 0, data, 2, e.length);
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return ~crc & 0xFFFF;
    }

    public boolean isSameTag(TagItem tag) {
        return tag != null && Arrays.equals(epc, tag.epc);
    }

    public boolean equal(TagItem tag) {
        return isSameTag(tag);
    }

    public boolean isMatchEpc(byte[] e) {
        return Arrays.equals(epc, e);
    }

    public boolean isMatchTid(byte[] t) {
        return Arrays.equals(tid, t);
    }

    public String getTextEpc() {
        return SDK.arrayToText(msb(epc));
    }

    public String getTextTidMsb() {
        return SDK.arrayToText(msb(tid));
    }

    public String getTextUsrMsb() {
        return SDK.arrayToText(msb(user));
    }

    @Override
    public String toString() {
        return "TagItem{epc=" + getTextEpc() + ",tid=" + getTextTidMsb() + ",user=" + getTextUsrMsb()
                + String.format(",pc=%04X,crc=%04X,rssi=%d,ant=%d,count=%d}", pc & 0xFFFF, crc & 0xFFFF, rssi, ant, count);
    }
}
