/*
 * Locates and decodes reader reply frames laid out as a head byte, a length, a command, two status
 * bytes, the parameters and a two-byte checksum, then turns them into result objects and listener
 * callbacks. findPackage scans a DataPipe for a frame whose checksum matches. checkParser decodes
 * one frame from a byte array, verifies it and passes the command, status and parameters to
 * parser. It then forwards the result to the tag and reader event listeners. parser reports a
 * non-zero status as an error and otherwise picks an ack_ helper by command code, and each helper
 * fills one of the nested stream classes from the parameter bytes.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.bytes.ByteObject;
import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseAck;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.IByteStream;
import com.jalrator.rfidlib.rfid.base.ITagEvent;
import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.sets.ECmd;
import com.jalrator.rfidlib.rfid.sets.EResponseType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reply decoder bound to one BaseReader passed to the superclass; it uses the inherited reader for
 * command names, error text and settings.
 */
public class RfidSLR1200Ack extends BaseAck {
    private static final boolean DEBUG = true;
    private static final boolean DEBUG_ACK = true;
    private static final boolean DEBUG_ERROR = true;
    private static final String TAG = "RfidSLR1200Ack";

    public RfidSLR1200Ack(BaseReader reader) {
        super(reader);
    }

    /**
     * Returns the first frame within the first len bytes whose stored checksum matches, or null if
     * none does. posHead is the head byte, posLen the parameter length and posEnd one past the
     * last checksum byte. A frame is length+7 bytes: for a head at 0 with length 3, posEnd is 10,
     * the checksum sits in bytes 8 and 9, and it is computed over bytes 1 to 7 (length, command,
     * two status bytes, three parameters). The method is synchronized, so calls on one instance
     * don't interleave.
     */
    @Override
    public synchronized BaseAck.FindResult findPackage(DataPipe pipe, int len) {
        FindResult result = new BaseAck.FindResult();
        int count=0;
        //读取缓冲区寻找起始符号
        for (int i=0;i<len;i++) {
            if (pipe.getAt(i) == (byte) RfidSLR1200Cmd.RFID_SLR1200_CMD_HEAD) {
                //找到起始符号,判断长度是否足够
                int posHead = i;
                // The length byte is taken unsigned, so a parameter length runs from 0 to 255.
                int posLen = pipe.getAt(posHead+1)&(0xFF);
                int posEnd = posHead + posLen + 7;

                // A frame that runs past the data already in the pipe is passed over and the scan
                // moves on to the next head byte, so a later call with more data can still find
                // it.
                if(posEnd>0&&posEnd<=pipe.size()) {
                    // The stored checksum is big-endian: the second to last byte of the frame is
                    // the high byte.
                    short cur_crc = (short) (((pipe.getAt(posEnd-1) & (0xFF))));
                    cur_crc   |= (((pipe.getAt(posEnd-2) & (0xFF))<<8));
                    cur_crc &=0xFFFF;
                    short new_crc = RfidSLR1200Cmd.pipe_checksum(pipe, posHead+1, posLen+4);
                    // The positions are written before the comparison, but the result is only
                    // returned on a match; on a mismatch the scan continues past this head byte.
                    result.posHead = posHead;
                    result.posEnd = posEnd;
                    result.posLen = posLen;
                    if(cur_crc ==new_crc)
                        return result;
                    else{
                        //校验码不对,继续搜索下一个起始符号
                        System.out.printf("(数据头:%d,长度:%d,数据尾:%d,大小:%d)",posHead,posLen,posEnd,pipe.size());
                        System.out.printf("(校验码不对:(%02x,%02x))",cur_crc,new_crc);
                    }
                }
            }
        }
        // Reached when no head byte in range starts a complete frame with a matching checksum.
        return null;
    }

    //帧格式: 0xFF,长度,命令,状态(2),参数,校验(2)
    @Override
    public int checkParser(byte[] array, int start, int len) {
        // Decodes one frame found from start, checks it, parses it and fires events. It returns 1
        // only when a reader event listener is set and the command is not 0xFF. Otherwise it
        // returns 0, which includes a missing head, a short buffer and a checksum mismatch. The
        // value does not count consumed bytes. cmd_max_len covers the four bytes after the head:
        // length, command and two status bytes.
        int cmd_max_len = 4;
        int pos = start;
        int posBegin;
        // Indexes are taken modulo the array length, so reads that pass the end wrap to the start
        // of the array.
        if(pos+cmd_max_len < array.length && pos >=0 ) {
            //搜索包头
            while (((array[pos % array.length]&0xFF) != RfidSLR1200Cmd.RFID_SLR1200_CMD_HEAD) && (pos < len)) {
                pos++;
            }
            // The scan stops either on a head byte or when pos reaches len, and only the first
            // case goes on.
            if ((array[pos % array.length]&0xFF) != RfidSLR1200Cmd.RFID_SLR1200_CMD_HEAD) {
                System.err.print("错误 : 没有数据头!\n");
                return 0;
            }
            pos++;
            // After the head is skipped, the four header bytes must still start before the end of
            // the array.
            if (pos + cmd_max_len >= array.length) {
                System.out.print("长度溢出!\n");
                return 0;
            }
            // posBegin marks the length byte, where the checksummed range starts.
            posBegin = pos;
            int rf_len = (array[pos++ % array.length]&0xFF);
            int rf_cmd = (array[pos++ % array.length]&0xFF);
            // Status is read high byte first and kept as 16 bits; parser only tests it against
            // zero, so a value with the top bit set still counts as an error.
            short rf_status = (short) ((array[pos++ % array.length]<<8)&0x00FFFF);
               rf_status  |= (array[pos++ % array.length]&0xFF);
            // With a zero length, param stays null and the ack_ helpers receive that null.
            byte[] param = null;
            if (rf_len > 0) {
                param = new byte[rf_len];
                for(int i=0;i<rf_len;i++){
                    param[i] = array[pos++% array.length];
                }
            }
            // The checksum after the parameters is big-endian. It covers rf_len+4 bytes from
            // posBegin (length, command, status and parameters), so a length of 2 gives 6 bytes.
            short rf_crc = (short) ((array[pos++ % array.length]&0xFF)<<8);
               rf_crc  |= (array[pos++ % array.length]&0xFF);
            //计算校验
            short new_crc = RfidSLR1200Cmd.checksum(array, posBegin, (rf_len + 4));
            if (rf_crc != new_crc) {
                System.err.printf("RfidSLR1200Ack:校验错误 : (%02x-%02x)\n",rf_crc,new_crc);
                return 0;
            }
            Object obj;
            // parser returns null for a non-zero status, which suppresses the generic response
            // callback below while the method can still return 1.
            obj = parser(rf_cmd,rf_status,param);

            // A single TagItem comes from the inventory reply and a List from the buffer read;
            // each tag reaches the tag listener as its own inventory event.
            if(obj instanceof TagItem&&getTagEvent()!=null){
                getTagEvent().onRfidInventory(EResponseType.RESPONSE_TYPE_RESPONSE,rf_cmd,(TagItem)obj);
            }
            if(obj instanceof List){
                List l = (List)obj;
                for (Object t:l){
                    if(t instanceof TagItem) {
                        TagItem tag = (TagItem) t;
                        if (getTagEvent() != null)
                            getTagEvent().onRfidInventory(EResponseType.RESPONSE_TYPE_RESPONSE,rf_cmd,tag);
                    }
                }
            }
            //AckRead
            if(obj instanceof AckRead){
                AckRead m = (AckRead)obj;
                // The EPC reported with read data is the one parsed from the reply's selection,
                // replaced by the selection data held in RfidSLR1200Cmd whenever that is not null.
                byte[] epc = m.select.data;
                if(RfidSLR1200Cmd.GetSelectData()!=null) epc = RfidSLR1200Cmd.GetSelectData();

                ITagEvent ev = getTagEvent();
                if(ev!=null) {
                    // The bank comes from the shared BaseCmd.mBank rather than from the reply, so
                    // it reflects the last value stored there; a bank outside these four cases
                    // fires no read event.
                    switch (BaseCmd.mBank) {
                        case BANK_RFU:
                            ev.onRfidRead(EBank.BANK_RFU, epc, m.data, 0);
                            break;
                        case BANK_EPC:
                            ev.onRfidRead(EBank.BANK_EPC, epc, m.data, 0);
                            break;
                        case BANK_TID:
                            ev.onRfidRead(EBank.BANK_TID, epc, m.data, 0);
                            break;
                        case BANK_USR:
                            ev.onRfidRead(EBank.BANK_USR, epc, m.data, 0);
                            break;
                    }
                }
            }
            // The generic response goes out after the tag and read events, with the command mapped
            // to ECmd and the raw parameters alongside the parsed object.
            if(getRfidEvent()!=null) {
                if ((rf_cmd & 0xFF) != 0xFF) {
                    if(obj!=null){
                        getRfidEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_RESPONSE, convertLocalToCommon(rf_cmd), param, obj);
                    }
                    return 1;
                }
            }
            return 0;
        }else{
            System.out.printf("错误 : 长度溢出:%d!\n",pos);
            return  0;
        }
    }

    @Override
    public ECmd convertLocalToCommon(int cmd) {
        // Only the low byte counts. Both inventory commands and the buffer read map to inventory,
        // and codes without a case give CMD_UNKNOW.
        switch (cmd&0xFF) {
            case RfidSLR1200Cmd.CMD_SLR1200_INVENTORY:
            case RfidSLR1200Cmd.CMD_SLR1200_nINVENTORY:
            case RfidSLR1200Cmd.CMD_SLR1200_READ_BUFFER:
                return ECmd.CMD_INVENTORY;
            case RfidSLR1200Cmd.CMD_SLR1200_READ:
                return ECmd.CMD_READ;
            case RfidSLR1200Cmd.CMD_SLR1200_WRITE:
                return ECmd.CMD_WRITE;
            case RfidSLR1200Cmd.CMD_SLR1200_LOCK:
                return ECmd.CMD_LOCK;
            case RfidSLR1200Cmd.CMD_SLR1200_KILL:
                return ECmd.CMD_KILL;
            case RfidSLR1200Cmd.CMD_SLR1200_SET_REGION:
                return ECmd.CMD_SET_REGION;
            case RfidSLR1200Cmd.CMD_SLR1200_SET_GPIO:
                return ECmd.CMD_SET_GPIO;
            case RfidSLR1200Cmd.CMD_SLR1200_SET_ANTENNA:
                return ECmd.CMD_SET_ANTENNA;
        }
        return ECmd.CMD_UNKNOW;
    }

    @Override
    public Object parser(int cmd, int status, byte[] param) {
        // Logs the command name from the reader's command table and the raw parameters before any
        // decoding.
        System.err.printf("SLR1200-Parser(%02x)-<%s>,",cmd&0xFF,reader.cmd.toText(cmd&0xff));
        System.err.printf("Param : %s\n", SDK.dumpArray(param));

        // Any non-zero status ends parsing: the error listener gets the formatted status text and
        // the caller gets null, so no ack_ helper sees a non-zero status from here.
        if(status != 0){
            System.err.printf("ERROR : (%s)\n",reader.err.format(status));
            if(getRfidEvent()!=null) {
                getRfidEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_ERROR, convertLocalToCommon(cmd), param, reader.err.format(status));
            }
            return null;
        }
        // The switch uses the whole cmd value, unlike convertLocalToCommon, and codes without a
        // case fall through to ack_normal.
        switch (cmd) {
            case RfidSLR1200Cmd.CMD_SLR1200_WRITE:
                return ack_write(status, param);
            case RfidSLR1200Cmd.CMD_SLR1200_READ:
                return  ack_read(status, param);
            case RfidSLR1200Cmd.CMD_SLR1200_LOCK:
                return  ack_lock(status, param);
            case RfidSLR1200Cmd.CMD_SLR1200_KILL:
                return  ack_kill(status, param);
            case RfidSLR1200Cmd.CMD_SLR1200_INVENTORY:
                return ack_inventory(status, param);
            case RfidSLR1200Cmd.CMD_SLR1200_nINVENTORY:
                return ack_ninventory(status, param);
            case RfidSLR1200Cmd.CMD_SLR1200_GET_VERSION:
                return ack_get_version(status, param);
            case RfidSLR1200Cmd.CMD_SLR1200_READ_BUFFER:
                return ack_buffer_read(status, param);
            case RfidSLR1200Cmd.CMD_SLR1200_SET_SUB_CMD:
                return ack_sub_cmd(status, param);
            case RfidSLR1200Cmd.CMD_SLR1200_GET_READ_POWER:
                return ack_get_tx_power(status, param);
            default:
            return ack_normal(status,param);
        }
    }

    //BUFFER -> PARAMETER:
    private AckWrite ack_write(int status,byte[] param){
        // Each ack_ helper wraps the parameters in a ByteStream, lets the matching class read
        // itself from it and returns that object; this status test repeats the one parser already
        // made, so from parser it passes.
        if(status==0) {
            ByteStream bs = new ByteStream(param);
            AckWrite a = new AckWrite();
            a.fromStream(bs);
            return a;
        }else return null;
    }

    /**
     * The AckRead returned here is what checkParser turns into a read event.
     */
    private AckRead ack_read(int status,byte[] param){
        if(status==0) {
            ByteStream bs = new ByteStream(param);
            AckRead a = new AckRead();
            a.fromStream(bs);
            return a;
        }else return null;
    }

    private AckLock ack_lock(int status,byte[] param){
        if(status==0) {
            ByteStream bs = new ByteStream(param);
            AckLock a = new AckLock();
            a.fromStream(bs);
            return a;
        }else return null;
    }

    private AckKill ack_kill(int status,byte[] param){
        if(status==0) {
            ByteStream bs = new ByteStream(param);
            AckKill a = new AckKill();
            a.fromStream(bs);
            return a;
        }else return null;
    }

    /**
     * Builds the version reply without testing status, reading five int fields in order.
     */
    private AckVersion ack_get_version(int status,byte[] param){
        {
            ByteStream bs = new ByteStream(param);
            AckVersion a = new AckVersion();
            a.fromStream(bs);
            return a;
        }
    }

    private AckSubCmd ack_sub_cmd(int status, byte[] param){
        if(status==0) {
            ByteStream bs = new ByteStream(param);
            AckSubCmd a = new AckSubCmd();
            a.fromStream(bs);
            return a;
        }else return null;
    }

    private AckSetBaudrate ack_set_baudrate(int status,byte[] param){
        {
            ByteStream bs = new ByteStream(param);
            AckSetBaudrate a = new AckSetBaudrate();
            a.fromStream(bs);
            return a;
        }
    }

    /**
     * The inventory reply carries one tag in its selection, and only that tag, not the
     * AckInventor, goes back to the caller.
     */
    private TagItem ack_inventory(int status,byte[] param){
        if(status==0) {
            ByteStream bs = new ByteStream(param);
            AckInventor a = new AckInventor();
            a.fromStream(bs);
            return a.getTag();
        }else return null;
    }

    /**
     * The reader is handed on to AckNInventor, which keeps it for its lifetime.
     */
    private AckNInventor ack_ninventory(int status,byte[] param){
        if(status==0) {
            ByteStream bs = new ByteStream(param);
            AckNInventor a = new AckNInventor(reader);
            a.fromStream(bs);
            return a;
        }else return null;
    }

    /**
     * Returns the tags of a buffer read as a new list in reply order, which checkParser reports
     * one by one.
     */
    private ArrayList<TagItem> ack_buffer_read(int status,byte[] param){
        if(status==0) {
            ByteStream bs = new ByteStream(param);
            AckReadBuffer a = new AckReadBuffer(reader);
            a.fromStream(bs);
            return a.getTags();
        }else return null;
    }

    private int ack_get_query(int status,byte[] param){
        ByteStream bs = new ByteStream(param);
        return bs.getUint16Msb();
    }

    /**
     * Reads an unsigned 16-bit value, stores it in whole dBm in the reader settings and notifies
     * property listeners with the same figure. It returns the raw reading, which parser hands back
     * boxed. For example, 2650 sets tx_power to 26, because integer division drops the fraction.
     */
    private int ack_get_tx_power(int status,byte[] param){
        ByteStream bs = new ByteStream(param);
        int res = bs.getUint16Msb();
        // The reply is in 0.01 dBm.
        reader.getSet().tx_power = res / 100;
        reader.getSet().PropertyChange(false, new ByteObject("TX_POWER", res / 100));
        return res;
    }

    private int ack_get_rx_param(int status,byte[] param){
        ByteStream bs = new ByteStream(param);
        return bs.getUint16Msb();
    }

    private AckParam ack_normal(int status, byte[] param){
        // Generic reply: it reads one leading value whose width is the widest that the parameter
        // length allows. A 5-byte reply fills iparam from its first four bytes and ignores the
        // fifth. A null or empty one returns an AckParam with all fields zero.
        if(status==0) {
            AckParam a = new AckParam();
            if(param!=null) {
                ByteStream bs = new ByteStream(param);
                if (param.length >= 8) {
                    a.lparam = bs.getMsb(a.lparam);
                } else if (param.length >= 4) {
                    a.iparam = bs.getMsb(a.iparam);
                }else if (param.length >= 2) {
                    a.sparam = bs.getMsb(a.sparam);
                }else if (param.length >= 1) {
                    a.param = bs.getMsb(a.param);
                }
            }
            return a;
        }
        return null;
    }

    /**
     * Encodes a write request as timeout, selection option, address and bank, then the password
     * and selection only when the option is non-zero, and finally the data. select must be
     * assigned before toStream, since no constructor sets it.
     */
    public static class AckWriteEpc implements IByteStream {
        public short TimeOut;
        public int Address;
        public byte MemBank;
        public byte[] Data;
        public int AccessPassword;
        public XSelect select;

        @Override
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            bs.putMsb(TimeOut);
            bs.putMsb(select.option);

            bs.putMsb(Address);
            bs.putMsb(MemBank);

            if(select.option!=0){
                bs.putMsb(AccessPassword);
                select.put(bs);
            }
            bs.putMsb(Data);
            return bs;
        }

        @Override
        public void fromStream(ByteStream bs) {

        }
    }

    /**
     * Same request layout as AckWriteEpc, with the same need to assign select before encoding;
     * ack_write creates one for each write reply.
     */
    public static class AckWrite implements IByteStream {
        public short TimeOut;
        public int Address;
        public byte MemBank;
        public byte[] Data;
        public int AccessPassword;
        public XSelect select;

        @Override
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            bs.putMsb(TimeOut);
            bs.putMsb(select.option);

            bs.putMsb(Address);
            bs.putMsb(MemBank);

            if(select.option!=0){
                bs.putMsb(AccessPassword);
                select.put(bs);
            }
            bs.putMsb(Data);
            return bs;
        }

        @Override
        public void fromStream(ByteStream bs) {

        }
    }

    /**
     * Lock request layout: timeout, option, access password, mask bits and action bits, then the
     * selection only for a non-zero option. Unlike the write layout, the password is written in
     * every case. select must be set before encoding.
     */
    public static class AckLock implements IByteStream {
        public short TimeOut;
        public byte[] Data;

        public int AccessPassword;
        public short MaskBits;
        public short ActionBits;
        public XSelect select;

        @Override
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            bs.putMsb(TimeOut);
            bs.putMsb(select.option);

            bs.putMsb(AccessPassword);
            bs.putMsb(MaskBits);
            bs.putMsb(ActionBits);

            if(select.option!=0){
                select.put(bs);
            }
            return bs;
        }

        @Override
        public void fromStream(ByteStream bs) {

        }
    }

    /**
     * Kill request layout: timeout, option, kill password and the RFU word, then the selection for
     * a non-zero option; select must be set first, and Data is not encoded.
     */
    public static class AckKill implements IByteStream {
        public short RFU;
        public short TimeOut;
        public byte[] Data;

        public int KillPassword;
        public XSelect select;

        @Override
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            bs.putMsb(TimeOut);
            bs.putMsb(select.option);

            bs.putMsb(KillPassword);
            bs.putMsb(RFU);

            if(select.option!=0){
                select.put(bs);
            }
            return bs;
        }

        @Override
        public void fromStream(ByteStream bs) {

        }
    }

    /**
     * Read reply and request. Decoding reads the option byte, then either the selection when the
     * metadata flag bit is set or else every remaining byte as data, so a reply fills only one of
     * the two.
     */
    public static class AckRead implements IByteStream {
        public short timeout;
        public XSelect select;
        public byte bank;
        public int address;
        public byte count;
        public byte[] data;

        /**
         * XSelect(0) gives fromStream a selection to read into, and its data is the EPC that
         * checkParser reports when no stored selection data exists.
         */
        public AckRead(){
            select = new XSelect(0);
        }
        @Override
        public void fromStream(ByteStream bs) {
            select.option = bs.getMsb(select.option);
            if((select.option&XSelect.OPTION_BIT_META_FLAGS)!=0){
                select.get(bs);
            }else{
                int len = bs.getRemainSize();
                if(len>0){
                    data = bs.getMsb(data,len);
                }
            }
        }


        @Override
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            bs.putMsb(timeout);
            bs.putMsb(select.option);
            bs.putMsb(bank);
            bs.putMsb(address);
            bs.putMsb(count);
            // Encoding takes the access password from the shared BaseCmd.mAccessPassword, not from
            // this object, and writes it together with the selection only when the option is
            // non-zero.
            if(select.option!=0){
                bs.putMsb(BaseCmd.mAccessPassword);
                select.put(bs);
            }
            return bs;
        }

        @Override
        public String toString() {
            return "AckRead{" +
                    "timeout=" + timeout +
                    ", select=" + select +
                    ", bank=" + bank +
                    ", address=" + address +
                    ", count=" + count +
                    ", data=" + Arrays.toString(data) +
                    '}';
        }
    }

    /**
     * Decoding reads the option, the selection when the option is non-zero, and keeps every
     * remaining byte as data.
     */
    public static class AckSubCmd implements IByteStream {
        public short timeout;//2
        public byte chipType;//1
        public XSelect select;
        public short subCommand;
        public int AccessPassword;
        public byte Write_Flags;
        public byte bank;
        public int offset;
        public byte count;
        public byte[] data;

        public AckSubCmd(){
            select = new XSelect(0);
        }
        @Override
        public void fromStream(ByteStream bs) {
            select.option = bs.getMsb(select.option);
            if(select.option!=0){
                select.get(bs);
            }
            int len = bs.getRemainSize();
            if(len>0){
                data = bs.getMsb(data,len);
            }
        }

        @Override
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            bs.putMsb(timeout);
            bs.putMsb(chipType);
            bs.putMsb(select.option);
            if(select.option!=0){
                select.put(bs);
            }
            bs.putMsb(subCommand);
            bs.putMsb(BaseCmd.mAccessPassword);
            bs.putMsb(timeout);

            return null;
        }
    }

    /**
     * Buffer-read reply: metadata flags, read option and tag count, followed by that many tag
     * records.
     */
    public static class AckReadBuffer implements IByteStream {
        byte readOption;
        short metaFlags;
        byte tagCount;
        public List<XAckTag> list = new ArrayList<>();
        private final BaseReader reader;

        public static final byte OPTION_NEW_TAG = 0;
        public static final byte OPTION_PREV_TAG = 1;



        /**
         * Builds a new list on each call, converting each parsed record in order.
         */
        public ArrayList<TagItem> getTags(){
            ArrayList<TagItem> arrayList = new ArrayList<>();
            for (XAckTag a:list) {
                arrayList.add(a.toData());
            }
            return arrayList;
        }

        AckReadBuffer(BaseReader rd){
            reader = rd;
        }

        @Override
        public void fromStream(ByteStream bs) {
            // The flags are read first because each tag record below is decoded with them.
            metaFlags = bs.getMsb(metaFlags);
            readOption = bs.getMsb(readOption);
            tagCount = bs.getMsb(tagCount);
            if(tagCount>0){
                for (int i=0;i<tagCount;i++) {
                    XAckTag tag = new XAckTag();
                    tag.get(bs,metaFlags);
                    list.add(tag);
                }
            }else{
                if(reader!=null&&reader.cmd!=null){
                }
            }
        }

        @Override
        public ByteStream toStream() {
            // Encoding writes only metaFlags and readOption, in the same order decoding reads
            // them.
            ByteStream bs = new ByteStream(0);
            bs.putMsb(metaFlags);
            bs.putMsb(readOption);
            return bs;
        }

        @Override
        public String toString() {
            return "AckReadBuffer{" +
                    "readOption=" + readOption +
                    ",metaFlags=" + metaFlags +
                    ",tagCount=" + tagCount +
                    ",list=" + list +
                    '}';
        }
    }

    //AckVersion :
    public static class AckVersion implements IByteStream {
        public int BootloadVer;
        public int HardwareVer;
        public int FirmwareData;
        public int FirmwareVersion;
        public int SupportProtocol;

        @Override
        public void fromStream(ByteStream bs) {
            // Five int fields are read back to back in declaration order.
            BootloadVer = bs.getMsb(BootloadVer);
            HardwareVer = bs.getMsb(HardwareVer);
            FirmwareData = bs.getMsb(FirmwareData);
            FirmwareVersion = bs.getMsb(FirmwareVersion);
            SupportProtocol = bs.getMsb(SupportProtocol);
        }

        @Override
        public ByteStream toStream() {
            return null;
        }
    }

    //AckSetBaudrate :
    public static class AckSetBaudrate implements IByteStream {
        /**
         * Baud rate held as one int, read and written in the same form.
         */
        public int Baudrate;

        @Override
        public void fromStream(ByteStream bs) {
            Baudrate = bs.getMsb(Baudrate);
        }

        @Override
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);

            bs.putMsb(Baudrate);
            return bs;
        }
    }

    //AckInventor
    public static class AckInventor implements IByteStream{
        /**
         * timeout defaults to 200 for encoding, and the selection is built with XSelect(16).
         * Unlike the other encoders, toStream writes the selection without checking the option.
         */
        public short timeout = 200;
        public XSelect select;
        public AckInventor(){
            select = new XSelect(16);
        }


        @Override
        public void fromStream(ByteStream bs) {
            // Decoding hands the whole reply to select.getX, and getTag later converts the tag
            // that call filled.
            select.getX(bs);
            System.err.println(this);
        }

        @Override
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            bs.putMsb(timeout);
            bs.putMsb(select.option);
            select.put(bs);
            return bs;
        }
        public TagItem getTag(){
            return select.tag.toData();
        }

        @Override
        public String toString() {
            return "AckInventor{" +
                    "timeout=" + timeout +
                    ",select=" + select +
                    '}';
        }
    }


    //AckNInventor :bank,read data
    public static class AckNInventor implements IByteStream {
        /**
         * Multi-inventory reply: option, search flags and tag count, then any remaining bytes as
         * raw data; timeout defaults to 200 for encoding.
         */
        public short timeout = 200;
        public short searchFlags;
        public XSelect select;
        public XEmbedded embedded;//embedded read data
        public int TagFound;
        public byte[]  data;

        private final BaseReader reader;

        AckNInventor(BaseReader rd){
            select = new XSelect(16);
            reader = rd;
        }

        @Override
        public void fromStream(ByteStream bs) {
            select.option = bs.getMsb(select.option);
            searchFlags = bs.getMsb(searchFlags);

            //1.找到的TAG数目
            if((searchFlags & RfidSLR1200Cmd.SEARCH_FLAG_4_BYTES)!=0){
                // With SEARCH_FLAG_4_BYTES set, the count is a full int; otherwise it is one byte
                // taken unsigned, so 0xC8 gives 200 rather than -56.
                TagFound = bs.getMsb(TagFound);
            }else{
                byte tags = (byte) 0x00;
                tags = bs.getMsb(tags);
                TagFound = tags&0xff;
            }
            //3.读取的EMBEDDED数据解析
            if((searchFlags & 0)!=0){
                embedded.get(bs);
            }
            // Whatever follows the count is kept unparsed in data.
            int len = bs.getRemainSize();
            if(len>0){
                data = bs.getMsb(data,len);
            }
        }

        @Override
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            bs.putMsb(select.option);
            if(select.option!=0){
                select.put(bs);
            }
            bs.putMsb(timeout);
            return null;
        }

        @Override
        public String toString() {
            return "AckNInventor{" +
                    "timeout=" + timeout +
                    ",searchFlags=" + searchFlags +
                    ",select=" + select +
                    ",embedded=" + embedded +
                    ",TagFound=" + TagFound +
                    ",data=" + Arrays.toString(data) +
                    '}';
        }
    }

    /**
     * Decodes the option, the selection for a non-zero option, the search flags, an int tag count
     * and the remaining bytes. select has no default here and must be assigned before fromStream.
     */
    public static class AckXInventor implements IByteStream {
        public short timeout;
        public short searchFlags;
        public XSelect select;
        public XEmbedded embedded;
        public int TagFound;
        public byte[]  data;

        @Override
        public void fromStream(ByteStream bs) {
            select.option = bs.getMsb(select.option);
            if(select.option!=0){
                select.get(bs);
            }
            searchFlags = bs.getMsb(searchFlags);

            TagFound = bs.getMsb(TagFound);
            if((searchFlags & 0)!=0){
                embedded.get(bs);
            }

            int len = bs.getRemainSize();
            if(len>0){
                data = bs.getMsb(data,len);
            }


        }

        @Override
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            bs.putMsb(select.option);
            if(select.option!=0){
                select.put(bs);
            }
            bs.putMsb(timeout);
            return null;
        }
    }

    //AckGetAntConfig :get antenna config info
    public static class AckGetAntConfig implements IByteStream {
        /**
         * Antenna configuration reply whose first byte tells which kind of query it answers.
         */
        public static final byte OPTION_GET_WORK_ANTANNA = 0x02;
        public static final byte OPTION_GET_READ_WRITE_POWER=0x03;
        public static final byte OPTION_GET_READ_WRITE_POWER_TIME = 0x04;
        public static final byte OPTION_GET_DETECT_ANTANA=0x05;


        public byte option;
        public AntItem[] ant;

        @Override
        public void fromStream(ByteStream bs) {
            option = bs.getMsb(option);
            int n=0;
            switch (option){
                case OPTION_GET_WORK_ANTANNA:
                    // Only OPTION_GET_WORK_ANTANNA is decoded, and n counts two bytes per antenna.
                    // For example, 6 remaining bytes give 3 items of AntId and ReadPower.
                    // Other options leave ant null.
                    n = bs.getRemainSize()/2;//一个AntId,一个ReadPower
                    ant = new AntItem[n];
                    for(int i=0;i<n;i++){
                        ant[i] = new AntItem();
                        ant[i].AntId = bs.getMsb(ant[i].AntId);
                        // Power is one unsigned byte, so it ranges from 0 to 255.
                        ant[i].ReadPower = (short) (bs.getUint8Msb() & 0xFF);
                    }
                    break;
            }



        }

        @Override
        public ByteStream toStream() {
            // Encoding writes only the option byte.
            ByteStream bs = new ByteStream(0);
            bs.putMsb(option);
            return bs;
        }
    }

    /**
     * Holder for one antenna; the configuration decoder fills only AntId and ReadPower and leaves
     * the other fields zero.
     */
    public static class AntItem {
        public byte isTX;
        public byte AntId;
        public short ReadPower;
        public short WritePower;
        public short Time;
    }

    /**
     * Result of ack_normal: at most one field is set, the one whose width was chosen from the
     * parameter length, and the rest stay zero.
     */
    public static class AckParam {
        public byte param;
        public short sparam;
        public int   iparam;
        public long  lparam;

        @Override
        public String toString() {
            return "AckParam{" +
                    "param=" + param +
                    ",sparam=" + sparam +
                    ",iparam=" + iparam +
                    ",lparam=" + lparam +
                    '}';
        }
    }
}
