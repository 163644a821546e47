package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.rfid.TagItem;

/**
 * One tag record of a read-buffer reply: LEN (bytes of the record, this byte included), the
 * metadata fields that metaFlags selects in flag order (count 1, RSSI 1, antenna 1, frequency 3,
 * time 4, RFU 2, protocol 1, data length 2), then PC[2], EPC and CRC[2]; the EPC length is what
 * is left, as XSelect.getEpcLen counts it.
 */
public class XAckTag {
    public byte count;
    public byte rssi;
    public byte ant;
    public int freq;
    public int time;
    public short rfu;
    public byte protocol;
    public short dataLen;
    public short pc;
    public byte[] epc;
    public short crc;

    public void get(ByteStream bs, short metaFlags) {
        int total = bs.getUint8Msb() & 0xFF;
        int len = 1 + 2 + 2;
        if ((metaFlags & XSelect.META_FLAG_COUNT) != 0) { count = bs.getMsb(count); len++; }
        if ((metaFlags & XSelect.META_FLAG_RSSI) != 0) { rssi = bs.getMsb(rssi); len++; }
        if ((metaFlags & XSelect.META_FLAG_ANT) != 0) { ant = bs.getMsb(ant); len++; }
        if ((metaFlags & XSelect.META_FLAG_FREQ) != 0) {
            freq = ((bs.getUint8Msb() & 0xFF) << 16) | (bs.getUint16Msb() & 0xFFFF);
            len += 3;
        }
        if ((metaFlags & XSelect.META_FLAG_TIME) != 0) { time = bs.getMsb(time); len += 4; }
        if ((metaFlags & XSelect.META_FLAG_RFU) != 0) { rfu = bs.getMsb(rfu); len += 2; }
        if ((metaFlags & XSelect.META_FLAG_PROTOCOL) != 0) { protocol = bs.getMsb(protocol); len++; }
        if ((metaFlags & XSelect.META_FLAG_LENGHT) != 0) { dataLen = bs.getMsb(dataLen); len += 2; }
        pc = bs.getMsb(pc);
        epc = bs.getArrayMsb(Math.max(0, total - len));
        crc = bs.getMsb(crc);
    }

    public void getX(ByteStream bs, short metaFlags) {
        get(bs, metaFlags);
    }

    public TagItem toData() {
        return new TagItem(rssi, pc, epc, crc & 0xFFFF, ant & 0xFF);
    }

    @Override
    public String toString() {
        return "XAckTag{count=" + count + ",rssi=" + rssi + ",ant=" + ant + ",pc=" + pc
                + ",epc=" + java.util.Arrays.toString(epc) + ",crc=" + crc + '}';
    }
}
