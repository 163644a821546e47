package com.jalrator.rfidlib.rfid;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.port.ble.ManagerBLE;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.BaseSet;

/**
 * 配置协议，主要用于设备内部配置的协议
 * 
 */
public class RfidConfig {
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_CONFIG = false;

    private static final byte CFG_HEAD_D1 = (byte) 0xff;
    private static final byte CFG_HEAD_D2 = (byte) 0xee;
    private static final byte CFG_HEAD_D3 = (byte) 0xfb;
    private static final byte CFG_HEAD_D4 = (byte) 0xbf;
    public static final byte CFG_TYPE_READ = (byte)(0x80|0x00);
    public static final byte CFG_TYPE_SET_BEEPER = 0x00;
    public static final byte CFG_TYPE_SET_POWER = 0x01;
    public static final byte CFG_TYPE_SET_AUTO = 0x02;
    public static final byte CFG_TYPE_SET_MODE = 0x03;
    public static final byte CFG_TYPE_SET_SSID = 0x04;
    public static final byte CFG_TYPE_SET_PWD = 0x05;
    public static final byte CFG_TYPE_SET_HOST = 0x06;
    public static final byte CFG_TYPE_SET_PORT = 0x07;

    public static final byte CFG_TYPE_SET_BLOCK = 0x08;
    public static final byte CFG_TYPE_SET_RANGE = 0x09;
    public static final byte CFG_TYPE_SET_CON_TYPE = 0x0a;
    public static final byte CFG_TYPE_SET_APN_NAME = 0x0b;
    public static final byte CFG_TYPE_SET_DEV_NAME = 0x0c;

    public static final byte CFG_TYPE_SET_BUFFER_START = 0x0d;
    public static final byte CFG_TYPE_SET_BUFFER_STOP = 0x0e;
    public static final byte CFG_TYPE_SET_BUFFER_CLEAR = 0x0f;
    public static final byte CFG_TYPE_SET_BUFFER_TEST = 0x10;
    public static final byte CFG_TYPE_SET_DATE_TIME = 0x11;
    public static final byte CFG_TYPE_SET_POST_URL = 0x12;
    public static final byte CFG_TYPE_SET_POST_DELAY = 0x13;
    public static final byte CFG_TYPE_SET_POST_RADAR = 0x14;
    public static final byte CFG_TYPE_GET_DEVICE_SN         = 0x15;
    public static final byte CFG_TYPE_GET_DEVICE_AP_IP      = 0x16;
    public static final byte CFG_TYPE_GET_DEVICE_ST_IP      = 0x17;

    public static final byte CFG_TYPE_SET_RESET = 0x7f;
    private final RfidManager rfidMan;
    private IConfigEvent even;
    public RfidConfig(RfidManager ctl) {
        rfidMan = ctl;
    }
    /**
     * 16-bit running sum of bytes, each taken unsigned; for example, 0xFF and 0x02 give 0x0101.
     * The bound i < a.length does not include offset, so offset plus lenght must stay within the
     * array.
     */
    private static short mk_crc(byte[] a,int offset,int lenght) {
        int d = 0;
        for(int i=0;i< a.length&&i<lenght;i++){
            d += a[i+offset]&0x00FF;
            d &= 0x00FFFF;
        }
        return (short)( d&0x00FFFF);
    }
    /**
     * XOR of 16-bit little-endian words: the byte at an even position goes to the low half, the
     * next byte to the high half, and an odd trailing byte to the low half. Example: 01 02 03
     * gives 0x0201 ^ 0x0003 = 0x0202.
     */
    private static short mk_crc16(byte[] a,int offset,int lenght) {
        int d = 0;
        for(int i=0;i< a.length&&i<lenght;i++){
            if( i < lenght)   d ^= (a[offset+i]&0x00FF);
            if((i+1) < lenght) { d ^= ((a[offset+i+1]&0x00FF)<<8); i++; }
            d &= 0x00FFFF;
        }
        return (short)( d&0x00FFFF);
    }
    private static short mk_crc(DataPipe pipe,int offset,int lenght) {
        int d = 0;
        for(int i=0;i< pipe.size()&&i<lenght;i++){
            d += pipe.getAt(i+offset)&0x00FF;
            d &= 0x00FFFF;
        }
        return (short)( d&0x00FFFF);
    }
    private static short mk_crc16(DataPipe pipe,int offset,int lenght) {
        int d = 0;
        for(int i=0;i< pipe.size()&&i<lenght;i++){
            if( (i+0) < lenght)   {
                d ^= (0x00FFFF) &((pipe.getAt(i+offset+0)&0x00FF)<<0);
            }
            if((i+1) < lenght) {
                d ^= (0x00FFFF) &((pipe.getAt(i+offset+1)&0x00FF)<<8);
                i++;
            }
            d &= 0x00FFFF;
        }
        return (short)( d&0x00FFFF);
    }

    /**
     * 封装配置数据包
     * 
     * @param msg
     *            配置类型，参见CFG_TYPE_XX
     * @param msg2
     *            偏移
     * @param ps
     *            数据体内容
     * @return 封装过的数据 可以直接发送不用额外处理
     */
    private static byte[] mk_pack(byte msg,byte msg2,byte[] ps) {
        int pos = 0, crc = 0, len = 0;
        if (ps != null) len = ps.length;

        // Frame: four header bytes, msg, msg2, one length byte, the payload, then the checksum
        // over the first 7+len bytes, high byte first. A null or empty ps gives a 9-byte frame.
        byte[]pout = new byte[len + 9];
        pout[pos++] = CFG_HEAD_D1;
        pout[pos++] = CFG_HEAD_D2;
        pout[pos++] = CFG_HEAD_D3;
        pout[pos++] = CFG_HEAD_D4;
        pout[pos++] = msg;
        pout[pos++] = msg2;
        pout[pos++] = (byte) (len & 0xff); // lenl
        if (ps != null) {
            for (int i = 0; i < len; i++) {
                pout[pos++] = ps[i];
            }
        }
        crc = mk_crc16(pout, 0, 7+len);
        pout[pos++] = (byte) ((crc >> 8) & 0x00ff); // crc高字节
        pout[pos++] = (byte) ((crc) & 0x00ff); // crc低字节
        return pout;
    }

    public void setEven(IConfigEvent even) {
        this.even = even;
    }

    public RfidManager getManager() {
        return rfidMan;

    }

    /**
     * Only builds the frame; nothing is sent here. cfgType and data keep just their low 8 bits.
     */
    public byte[] send( int cfgType,int data,byte[] ps){
        byte[] out = mk_pack((byte)(cfgType&0x00ff), (byte) data, ps);
        return out;
    }

    /**
     * Recognition packet by configuration protocol<br/>
     * if data is HEAD_FLAG(4 Bytes) then callback data the packet function!<br/>
     * 
     * @param array
     *                   收到的数据
     * @return boolean
     *                   返回true的话说明识别了一个完整的数据帧<br>
     *                   如果返回false则说明是其他不完整的数据
     */
    boolean findConfigData(byte[] array) {
        // The BLE stream filter runs first, so the checks below apply to its output.
        array = ManagerBLE.checkBmwDataStream(array);
        if (array.length < 9) return false;
        if(array[0] != CFG_HEAD_D1) return false;
        if(array[1] != CFG_HEAD_D2) return false;
        if(array[2] != CFG_HEAD_D3) return false;
        if(array[3] != CFG_HEAD_D4) return false;
        int pos = 4;
        byte type = array[pos++];
        byte offset = array[pos++];
        byte len = array[pos++];
        // The array must hold exactly one frame, with no leading or trailing bytes.
        if( len != array.length - 9){// 0~3:head,4:type,5:offset,6:len
            System.err.printf( "#ERROR:(len=%d,l=%d)\n",len,array.length);
            return false;
        }
        byte[]dat = new byte[len];
        for(int i=0;i<dat.length;i++){
            dat[i] = array[pos++];
        }
        int curCrc = array[pos++]&0x00FF;
                curCrc <<= 8;
                curCrc |= array[pos++]&0x00FF;
                curCrc &= 0x00FFFF;
        // Covers the same span the sender covers: header, type, offset, length byte and payload.
        int newCrc = mk_crc16(array, 0, len+7);
                newCrc &= 0x00FFFF;
        if( curCrc != newCrc){
            System.err.printf("校验码错误!(%02x,%02x)",curCrc,newCrc);
            System.err.println("数据:"+ SDK.arrayToText(array));
            return false;
        }
        onEven( type, offset, dat);
        return true;
    }

    private void onEven(byte msg, byte even, byte[] a) {
        boolean isWrite = false;
        ByteStream bs = new ByteStream(0);
        BaseReader rd = this.rfidMan.getReader();
        BaseSet pa = rd.set;
        // Bit 0x80 set marks a reply to a read. Only those replies update the reader settings;
        // write frames just reach the listener.
        if (0 == (msg & 0x80)) {
            isWrite = true;
        }
        switch(msg&0x7f){
            // Beeper, power and mode read the first payload byte, so their replies need at least
            // one.
            case CFG_TYPE_SET_BEEPER: if (isWrite == false) pa.set_beeper  = (a[0] != 0);     break;
            case CFG_TYPE_SET_POWER : if (isWrite == false) pa.set_power_save   = (a[0] != 0);    break;
            case CFG_TYPE_SET_MODE  : if (isWrite == false) pa.set_mode     = a[0];         break;
            case CFG_TYPE_SET_SSID  : byte[] ps = pa.set_wifi_ssid.getBytes(); if (isWrite == false) pa.set_wifi_ssid = StringUtils.makeStringNoZero(a);break;
            case CFG_TYPE_SET_PWD   : if (isWrite == false) pa.set_wifi_pwd  = StringUtils.makeStringNoZero(a);     break;
            // Copies at most the length of the host array; extra bytes are dropped, and a shorter
            // reply leaves the tail unchanged.
            case CFG_TYPE_SET_HOST  : if (isWrite == false) { for(int i=0; i<a.length&&i<pa.set_wifi_host.length;i++)pa.set_wifi_host[i]=a[i]; } break;
            case CFG_TYPE_SET_CON_TYPE: if (isWrite == false) pa.set_con_type = StringUtils.makeStringNoZero(a); break;
            case CFG_TYPE_SET_APN_NAME: if (isWrite == false) pa.set_apn_name = StringUtils.makeStringNoZero(a); break;
            case CFG_TYPE_SET_DEV_NAME: if (isWrite == false) pa.set_dev_name = StringUtils.makeStringNoZero(a); break;
            case CFG_TYPE_GET_DEVICE_SN: if (isWrite == false) pa.set_device_id = a.clone();             break;
            case CFG_TYPE_GET_DEVICE_AP_IP: if (isWrite == false) pa.set_device_ap_ip = a.clone();       break;
            case CFG_TYPE_GET_DEVICE_ST_IP: if (isWrite == false) pa.set_device_st_ip = a.clone();       break;
        }
        // The listener gets every frame that passed the checks, including types with no case
        // above.
        if (this.even != null)
            this.even.OnConfigEvent(this, msg, even, a);
        else System.err.println("even is (null)");
    }

    /**
     * 在pack中查找配置数据包 如果数据为包头(4个字节),回调接收函数, 否则返回
     * 
     * @param pack
     *            数据管道
     * @param len
     *            要查找的数据长度
     */
    void findConfigPackage(DataPipe pack,int len) {
        // The smallest frame is these 7 bytes plus the 2 checksum bytes.
        int offset = 7; // 头:4+类型:1+消息:1+长度:1
        if (len < offset + 2) return; // 包长度不够

        for (int i = 0; i < len; i++) {
            if (pack.getAt(i + 0) != CFG_HEAD_D1) continue;
            if (pack.getAt(i + 1) != CFG_HEAD_D2) continue;
            if (pack.getAt(i + 2) != CFG_HEAD_D3) continue;
            if (pack.getAt(i + 3) != CFG_HEAD_D4) continue;
                int pos = 4;
                byte type = pack.getAt(i+pos++);
                byte msg2 = pack.getAt(i+pos++);
            int size = pack.getAt(i + pos++) & 0x00FF; // lenl
            
                // A declared size that does not fit in len ends the scan and leaves the pipe
                // untouched until more data arrives.
                if( size > len - offset - 1) { return; }
                byte[]dat = new byte[size];
                for(int j=0;j<dat.length;j++){
                    dat[j] = pack.getAt(i+pos++);
                }

            int curCrc = pack.getAt(i+pos++)&0x00FF;
                curCrc <<= 8;
                curCrc |= pack.getAt(i+pos++)&0x00FF;
                    curCrc &= 0x00FFFF;
            int newCrc = mk_crc16(pack, i, size+7);
                newCrc &= 0x00FFFF;
            // On a checksum mismatch, scanning continues from the next byte. On a match,
            // everything up to the end of this frame is removed from the pipe, including any bytes
            // before the header. At most one frame is handled per call.
            if( curCrc == newCrc){
                onEven( type,msg2,dat);
                byte[]drop = new byte[i + pos];
                pack.pipeOut(drop);
                return;
            }
        }
    }
}
