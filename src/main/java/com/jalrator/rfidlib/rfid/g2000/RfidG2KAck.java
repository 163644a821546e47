/*
 * Decodes replies from a G2000 RFID module, framed as a head byte, a 4-byte command, a 2-byte
 * big-endian data length, the data, and a 2-byte checksum over command, length and data.
 * findPackage finds a complete frame with a valid checksum in a DataPipe. checkParser checks a
 * frame in a byte array, pulls out the command and data, and passes them to parser. parser resets
 * and sets the inherited errorCode, reports status-byte errors itself, and picks an ack_* decoder
 * by command. checkParser then turns the decoded object into tag, read and response events.
 */
package com.jalrator.rfidlib.rfid.g2000;

import com.jalrator.rfidlib.bytes.ByteObject;
import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseAck;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.BaseSet;
import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.sets.ECmd;
import com.jalrator.rfidlib.rfid.sets.EResponseType;

/**
 * G2000模块应答
 * - 应答协议实现
 */
public class RfidG2KAck extends BaseAck {
    private static final String TAG = "RfidG2KAck";
    private static final boolean DEBUG = true;
    private static final boolean DEBUG_ERROR = false;

    public RfidG2KAck(BaseReader reader) {
        super(reader);
    }

    @Override
    public synchronized FindResult findPackage(DataPipe pipe, int len) {
        FindResult result = new FindResult();
        for (int i = 0; i < len; i++) {
            if (pipe.getAt(i) != RfidG2KCmd.RFID_G2K_CMD_HEAD) {
                continue;
            }
            int posHead = i;
            // The data length sits big-endian right after the head byte and the 4 command bytes,
            // at offsets 5 and 6 from the head.
            int posLen = pipe.getAt(1 + posHead + 4) & 0xff;
            posLen <<= 8;
            posLen |= pipe.getAt(1 + posHead + 5) & 0xff;
            // Frame size is head(1) + cmd(4) + len(2) + data + crc(2); for posHead=0 and posLen=3,
            // posEnd=12, the CRC is at indices 10 and 11, and the checksum covers the 9 bytes
            // 1..9.
            int posEnd = posHead + 6 + posLen + 2 + 1;
            if (posEnd <= 0 || posEnd > pipe.size()) {
                continue;
            }
            int cur_crc = ((pipe.getAt(posEnd - 2) & 0xff) << 8);
            cur_crc |= (pipe.getAt(posEnd - 1) & 0xff);
            int new_crc = RfidG2KCmd.pipe_checksum(pipe, posHead + 1, posLen + 6) & 0xffff;
            // The result is filled before the CRC test, but a failing candidate is dropped, since
            // only a match returns it.
            result.posHead = posHead;
            result.posLen = posLen;
            result.posEnd = posEnd;
            if ((cur_crc & 0xffff) == (new_crc & 0xffff)) {
                return result;
            }
        }
        return null;
    }

    @Override
    public int checkParser(byte[] array, int offset, int limit) {
        int len = array.length;
        int pos = offset;
        // Needs at least a head plus seven header bytes after offset; otherwise 0 is returned and
        // nothing is parsed.
        if ((pos + 7) >= len || pos < 0) {
            System.out.printf("错误 : 长度溢出(%d)!\n", pos);
            return 0;
        }
        // Step-1:找到协议头
        for (; (array[pos % array.length] & 0xff) != RfidG2KCmd.RFID_G2K_CMD_HEAD && pos < limit; pos++) ;
        // The head scan stops at limit, so the byte at pos is tested again to tell a found head
        // from an exhausted search.
        if ((array[pos % array.length] & 0xff) != RfidG2KCmd.RFID_G2K_CMD_HEAD) {
            System.err.print("错误 : 没有数据头!\n");
            return 0;
        }
        // Step-2:取出参数
        int posBegin = pos;
        // [0] : 5a
        pos++;
        if ((pos + 7) >= len) {
            System.err.printf("错误 : 长度溢出!(%d>%d)\n", pos + 7, len);
            return 0;
        }
        // [1,2,3,4] : cmd
        int rf_cmd = (((0xff & array[pos++ % array.length]) << 24));
        rf_cmd |= (((0xff & array[pos++ % array.length]) << 16));
        rf_cmd |= (((0xff & array[pos++ % array.length]) << 8));
        rf_cmd |= (0xff & array[pos++ % array.length]);
        // [5,6] : rf_len
        short rf_len = (short) ((array[pos++ % array.length] & 0xff) << 8);
        rf_len |= (short) (array[pos++ % array.length] & 0xff);
        // Data lengths above 1024 or negative are rejected; the 6 bytes after the head are counted
        // as 7 header bytes, so when the data would run past the array, the reply is refused.
        if (rf_len > 1024 || rf_len < 0 || pos + (rf_len - 3) > len) {
            System.err.printf("长度异常:(%d + %d > %d)\n", pos, rf_len, len);
            return 0;
        }
        // [7...crc_h,crc_l]:data
        byte[] param = new byte[0];
        if (rf_len > 0) {
            param = new byte[rf_len];
            for (int i = 0; i < rf_len; i++) {
                param[i] = array[pos++ % array.length];
            }
        }
        // [len-2] : crc_h
        int rf_crc = ((array[pos++ % array.length] & 0xff) << 8);
        // [len-1] : crc_l
        rf_crc |= (array[pos % array.length] & 0xff);
        // The CRC is the last two bytes, high byte first, masked to 16 bits to compare with the
        // computed value.
        rf_crc &= 0xffff;
        // [校验] : checksum
        int new_crc = RfidG2KCmd.checksum(array, posBegin + 1, rf_len + 6) & 0xffff;
        if (rf_crc != new_crc) {
            System.err.printf("RfidG2KAck:校验错误 : (%02x-%02x)\n", rf_crc, new_crc);
            return 0;
        }
        // Step-3:数据处理
        Object obj = parser(rf_cmd, 0, param);
        if (obj instanceof TagItem) {
            if (getTagEvent() != null) {
                TagItem t = (TagItem) obj;
                getTagEvent().onRfidInventory(EResponseType.RESPONSE_TYPE_RESPONSE, rf_cmd, t);
                // Read results come only as tag notifies carrying TID, USER or RFU fields.
                if (t.tid != null) getTagEvent().onRfidRead(EBank.BANK_TID, t.epc, t.tid, 0);
                if (t.user != null) getTagEvent().onRfidRead(EBank.BANK_USR, t.epc, t.user, 0);
                if (t.rfu != null) getTagEvent().onRfidRead(EBank.BANK_RFU, t.epc, t.rfu, 0);
            } else {
                System.err.println("getTagEvent() is (null)");
            }
        }
        if (obj instanceof AckReadWriteLock) {
            AckReadWriteLock m = (AckReadWriteLock) obj;
            System.out.print(m.toString());
            if (getTagEvent() != null) {
                // The reply carries no bank, so the bank comes from the static BaseCmd.mBank; data
                // is reported under whatever bank that field holds at that moment.
                switch (BaseCmd.mBank) {
                    case BANK_EPC:
                        getTagEvent().onRfidRead(EBank.BANK_EPC, m.epc, m.dat, 0);
                        break;
                    case BANK_TID:
                        getTagEvent().onRfidRead(EBank.BANK_TID, m.epc, m.dat, 0);
                        break;
                    case BANK_RFU:
                        getTagEvent().onRfidRead(EBank.BANK_RFU, m.epc, m.dat, 0);
                        break;
                    case BANK_USR:
                        getTagEvent().onRfidRead(EBank.BANK_USR, m.epc, m.dat, 0);
                        break;
                }
            } else {
                System.err.println("getTagEvent() is (null)\n");
            }
        }
        // Returns 1 only when a response listener exists and parser left errorCode at 0; error
        // replies were already sent as RESPONSE_TYPE_ERROR inside parser, so they get 0 here.
        if (getRfidEvent() != null && errorCode == 0) {
            getRfidEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_RESPONSE, convertLocalToCommon(rf_cmd), param, obj);
            return 1;
        } else {// 错误响应
            System.err.printf("未处理消息!(%x),\n", errorCode);
        }
        return 0;
    }

    private static final int CMD_G2K_ERROR = 0x11000;

    @Override
    public ECmd convertLocalToCommon(int cmd) {
        // Commands whose bits 8 to 11 are all zero map to CMD_ERROR before the switch is tried;
        // for CMD_G2K_ERROR, 0x11000 & 0xf00 is 0, giving CMD_ERROR.
        if ((cmd & 0xf00) == 0) {
            return ECmd.CMD_ERROR;
        }
        switch (cmd) {
            case RfidG2KCmd.CMD_G2K_INVALID:
                return ECmd.CMD_INIT;
            case RfidG2KCmd.CMD_G2K_SET_POWER:
                return ECmd.CMD_SET_POWER;
            case RfidG2KCmd.CMD_G2K_SET_ANTANNA:
                return ECmd.CMD_SET_ANTENNA;
            case RfidG2KCmd.CMD_G2K_READ:
            case RfidG2KCmd.CMD_G2K_6B_READ:
            case RfidG2KCmd.CMD_G2K_GB_READ:
                return ECmd.CMD_READ;
            case RfidG2KCmd.CMD_G2K_WRITE:
            case RfidG2KCmd.CMD_G2K_6B_WRITE:
            case RfidG2KCmd.CMD_G2K_GB_WRITE:
                return ECmd.CMD_WRITE;
            case RfidG2KCmd.CMD_G2K_LOCK:
            case RfidG2KCmd.CMD_G2K_6B_LOCK:
            case RfidG2KCmd.CMD_G2K_GB_LOCK:
                return ECmd.CMD_LOCK;
            case RfidG2KCmd.CMD_G2K_KILL:
            case RfidG2KCmd.CMD_G2K_GB_KILL:
                return ECmd.CMD_KILL;
            case RfidG2KCmd.CMD_G2K_INVENTORY:
            case RfidG2KCmd.CMD_G2K_INVENTORY_END:
                return ECmd.CMD_INVENTORY;
            case RfidG2KCmd.CMD_G2K_INVENTORY_ANT:
                return ECmd.CMD_SET_ANTENNA;
        }
        // Any other command is logged in hex and reported as CMD_UNKNOW.
        System.err.printf("转换错误 : %08x\n", cmd);
        return ECmd.CMD_UNKNOW;
    }

    @Override
    public Object parser(int cmd, int status, byte[] param) {
        // errorCode is reset on every reply, so checkParser sees only this reply's status.
        errorCode = 0;
        // check error: a short reply, or the status byte that leads a read, write, lock or kill reply
        if (param.length < 2 || (cmd >= RfidG2KCmd.CMD_G2K_READ && cmd <= RfidG2KCmd.CMD_G2K_KILL)) {
            AckByte ackByte = ack_normal(param);
            if (ackByte.code != 0) {
                errorCode = ackByte.code;
                if (getRfidEvent() != null) {
                    // The error event carries the raw code turned into text by the reader's error
                    // table, and the AckByte is returned in place of a decoded reply.
                    getRfidEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_ERROR, convertLocalToCommon(cmd), param, reader.err.format(ackByte.code));
                }
                return ackByte;
            }
        }

        // parser data
        System.out.printf("cmd:%08x\n", cmd);
        // For read, write, lock and kill with a zero status, ack_read_write_lock_kill reads the
        // status byte again from the start of param.
        switch (cmd) {
            case RfidG2KCmd.CMD_G2K_INVALID:
                return ack_wrong_cmd(param);
            case RfidG2KCmd.CMD_G2K_SET_GPIO:
                return ack_set_gpio(param);
            case RfidG2KCmd.CMD_G2K_GET_GPIO:
                return ack_get_gpio(param);
            case RfidG2KCmd.CMD_G2K_READ:
            case RfidG2KCmd.CMD_G2K_WRITE:
            case RfidG2KCmd.CMD_G2K_LOCK:
            case RfidG2KCmd.CMD_G2K_KILL:
                return ack_read_write_lock_kill(param);
            case RfidG2KCmd.CMD_G2K_INVENTORY:
                return ack_inventory(param);
            case RfidG2KCmd.CMD_G2K_GET_POWER:
                return ack_get_output_power(param);
        }
        // return parser data
        return ack_normal(param);
    }

    /**
     * 错误指令
     */
    AckWrongCmd ack_wrong_cmd(byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckWrongCmd a = new AckWrongCmd();
        // Fields are read in declaration order, and the field's type picks each getMsb overload,
        // so the field types set the byte layout.
        a.code = bs.getMsb(a.code);
        a.state = bs.getMsb(a.state);
        a.ctrl = bs.getMsb(a.ctrl);
        a.length = bs.getMsb(a.length);
        return a;
    }

    /**
     * Set and get GPIO replies share one layout: two bytes, Gpio1 then Gpio2.
     */
    AckGpio ack_set_gpio(byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckGpio a = new AckGpio();
        a.Gpio1 = bs.getMsb(a.Gpio1);
        a.Gpio2 = bs.getMsb(a.Gpio2);
        return a;
    }

    AckGpio ack_get_gpio(byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckGpio a = new AckGpio();
        a.Gpio1 = bs.getMsb(a.Gpio1);
        a.Gpio2 = bs.getMsb(a.Gpio2);
        return a;
    }

    public AckPower ack_get_output_power(byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckPower a = new AckPower();
        a.power1 = bs.getMsb(a.power1);
        a.power2 = bs.getMsb(a.power2);
        a.power3 = bs.getMsb(a.power3);
        a.power4 = bs.getMsb(a.power4);
        // Besides decoding, this stores power1 into the reader settings as tx_power and fires a
        // property change; power2 to power4 are only returned.
        reader.getSet().tx_power = a.power1;
        reader.getSet().PropertyChange(false, new ByteObject(BaseSet.PROF_GET_TX_POWER, a.power1));
        return a;
    }

    /**
     * Reads two bytes in order into PlusMinus and Temp.
     */
    public AckTemperature ack_get_reader_temperature(byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckTemperature a = new AckTemperature();
        a.PlusMinus = bs.getMsb(a.PlusMinus);
        a.Temp = bs.getMsb(a.Temp);
        return a;
    }

    /**
     * 实时清点
     */
    private TagItem ack_inventory(byte[] param) {
        // Layout is a 2-byte EPC length, the EPC, the PC, one antenna byte, then tagged fields
        // each led by a one-byte pid.
        ByteStream bs = new ByteStream(param);
        TagItem a = new TagItem(0, (short) 0, null, 0);
        byte ParamType = 0;
        byte ParamCount = 0;
        short ParamLen = 0;
        int utcTime = 0;
        int utcMTime = 0;
        short tempo = 0;
        // EPC
        ParamLen = bs.getMsb(ParamLen);
        a.epc = bs.getMsb(a.epc, ParamLen);
        // PC
        a.pc = bs.getMsb(a.pc);
        // Antenna
        a.ant = bs.getMsb((byte) a.ant);
        // Param
        for (int i = 0; i < 0x12; i++) {
            byte pid = 0;
            if (bs.isEmpty()) {
                break;
            }
            pid = bs.getMsb(pid);
            switch (pid) {
                case 1:
                    // RSSI
                    a.rssi = bs.getMsb((byte) a.rssi) - 128;
                    break;
                case 2:
                    // ParamSum
                    ParamCount = bs.getMsb(ParamCount);
                    break;
                case 3:
                    ParamLen = bs.getMsb(ParamLen);
                    // TID, USER and RFU fields each carry their own 2-byte length, held in
                    // ParamLen, which is reused after the EPC length.
                    a.tid = bs.getMsb(a.tid, ParamLen);
                    break;
                case 4:
                    ParamLen = bs.getMsb(ParamLen);
                    a.user = bs.getMsb(a.user, ParamLen);
                    break;
                case 5:
                    ParamLen = bs.getMsb(ParamLen);
                    a.rfu = bs.getMsb(a.rfu, ParamLen);
                    break;
                case 6:
                    ParamType = bs.getMsb(ParamType);
                    break;
                case 7:
                    // The pids in this switch other than 1, 3, 4 and 5 only move the stream
                    // forward; the tag returned holds EPC, PC, antenna, RSSI, TID, USER and RFU.
                    utcTime = bs.getMsb(utcTime);
                    utcMTime = bs.getMsb(utcMTime);
                    break;
                case 8:
                    // skip an int field
                    bs.getMsb(0);
                    break;
                case 9:
                    ParamType = bs.getMsb(ParamType);
                    break;
                case 17:
                    tempo = bs.getMsb(tempo);
                    break;
                // An unknown pid falls through the switch and consumes only its own byte, so the
                // next byte is read as a pid.
                case 18:
                    tempo = bs.getMsb(tempo);
                    break;
            }
        }
        return a;
    }

    /**
     * 读卡,写卡,锁卡,销毁应答
     */
    AckByte ack_read_write_lock_kill(byte[] param) {
        // A status byte is always read, and a short param only when bytes remain after it.
        ByteStream bs = new ByteStream(param);
        AckByte a = new AckByte();
        a.code = bs.getMsb(a.code);
        if (!bs.isEmpty()) {
            a.param = bs.getMsb(a.param);
        }
        return a;
    }

    /**
     * normal 错误处理
     */
    AckByte ack_normal(byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckByte a = new AckByte();
        // An empty reply leaves code at 0, so it counts as success.
        if (param.length > 0) {
            a.code = bs.getMsb(a.code);
        }
        return a;
    }

    // ================ 数据描述 ================
    public static class AckByte {
        /**
         * toString prints only code; param is left out.
         */
        byte code;
        short param;

        @Override
        public String toString() {
            return "AckByte{" +
                    "code=" + code +
                    '}';
        }
    }

    public static class AckWrongCmd {
        byte code;
        byte state;
        short ctrl;
        short length;

        @Override
        public String toString() {
            return "AckWrongCmd{" +
                    "code=" + String.format("%04x", code) +
                    ",state=" + state +
                    ",ctrl=" + ctrl +
                    ",length=" + length +
                    '}';
        }
    }

    public static class AckPower {
        public byte power1;
        public byte power2;
        public byte power3;
        public byte power4;

        @Override
        public String toString() {
            return "AckPower{" +
                    "power1=" + power1 +
                    ",power2=" + power2 +
                    ",power3=" + power3 +
                    ",power4=" + power4 + '}';
        }
    }

    public static class AckTemperature {
        public byte PlusMinus;
        public byte Temp;

        @Override
        public String toString() {
            return "AckTemperature{" +
                    "PlusMinus=" + PlusMinus +
                    ", Temp=" + Temp +
                    '}';
        }
    }

    public static class AckGpio {
        public byte Gpio1;
        public byte Gpio2;

        @Override
        public String toString() {
            return "AckGpio{" +
                    "Gpio1=" + Gpio1 +
                    ", Gpio2=" + Gpio2 +
                    '}';
        }
    }

    public static class AckReadWriteLock {
        public byte AntID;
        public byte ReadCount;
        /**
         * Newline placed between the fields toString prints, so each field goes on its own line.
         */
        private static final String WARP_TXT = "\n";
        public short TagCount;
        public byte ReadLen;
        public byte DataLen;// data size
        public byte[] Data;
        public short pc;
        public byte[] epc;
        public byte[] dat;
        public short crc;

        @Override
        public String toString() {
            // pc and crc are printed as 4-digit hex, and the byte arrays through SDK.arrayToText.
            return "AckReadWriteLock{" + WARP_TXT +
                    "TagCount=" + TagCount + WARP_TXT +
                    ",DataLen=" + DataLen + WARP_TXT +
                    ",Data=" + SDK.arrayToText(Data) + WARP_TXT +
                    ",ReadLen=" + ReadLen + WARP_TXT +
                    ",AntID=" + AntID + WARP_TXT +
                    ",ReadCount=" + ReadCount + WARP_TXT +
                    ",pc=" + String.format("%04x", pc) + WARP_TXT +
                    ",epc=" + SDK.arrayToText(epc) + WARP_TXT +
                    ",crc=" + String.format("%04x", crc) + WARP_TXT +
                    ",dat=" + SDK.arrayToText(dat) + WARP_TXT +
                    '}';
        }
    }
}
