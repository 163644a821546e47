/*
 * Finds and decodes J2K reader reply frames. Each frame is a length byte counting the bytes after
 * it, then address, command and status bytes, an optional payload, and a two-byte CRC sent low
 * byte first. findPackage locates a frame in a DataPipe by its CRC, and checkParser reads one from
 * an array, checks the CRC and hands command, status and payload to parser. parser reports refused
 * commands and picks a per-command decoder that fills a result object. checkParser then raises
 * tag, read and response events from that object, using the errorCode field that parser resets on
 * every call, so parser must run before errorCode is read.
 */
package com.jalrator.rfidlib.rfid.j2000;

import com.jalrator.rfidlib.bytes.ByteObject;
import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseAck;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.BaseSet;
import com.jalrator.rfidlib.rfid.sets.ECmd;
import com.jalrator.rfidlib.rfid.sets.EResponseType;

import java.util.ArrayList;
import java.util.List;

public class RfidJ2KAck extends BaseAck {
    private final static String TAG = "RfidJ2KAck";
    /**
     * True, so parser prints every reply's command name and payload to standard output.
     */
    private static final boolean DEBUG = true;
    private static final boolean DEBUG_ERROR = false;

    /**
     * The decoders below later use this reader: its set for tx power and the no-tag count, its cmd
     * for command names and the last read EPC, and its err to format status codes.
     */
    public RfidJ2KAck(BaseReader reader) {
        super(reader);
    }

    /**
     * Slides a start offset from 0 and takes the byte there as the length l. It accepts the first
     * offset where the CRC of l - 1 bytes from that start equals the word at start + l - 1, low
     * byte first. For l = 5 the frame is length, address, command, status, CRC low, CRC high: six
     * bytes, so posEnd is start + 6, one past the CRC, while posLen holds 5. Returns null on fewer
     * than 4 bytes or when none of the first _len offsets matches.
     */
    @Override
    public synchronized FindResult findPackage(DataPipe _pipe, int _len) {
        FindResult result = new FindResult();

        int l, p_offset = 0;

        if (_len < 4) return null;

        short crc16, crcHigh;
        for (int i = 0; i < _len; i++) {
            l = _pipe.getAt(p_offset) & 0x00ff;

            crc16 = (short) (_pipe.getAt(p_offset + l - 1) & 0xff);
            crcHigh = (short) (_pipe.getAt(p_offset + l) & 0xff);
            // The compound assignment narrows back to short, so the rebuilt word compares bit for
            // bit with the short that make_crc returns.
            crc16 |= crcHigh << 8;

            int posLen = l + 1;
            int posEnd = p_offset + posLen;
            short newCrc = RfidJ2KCmd.make_crc(_pipe, p_offset, l - 1);

            if ((newCrc == crc16)) {
                result.posHead = p_offset;
                result.posEnd = posEnd;
                result.posLen = l;

                return result;
            } else {
                // A mismatch is treated as noise or a partial frame, so the scan moves one byte on
                // and retries with the next byte as the length.
                p_offset++;
            }
        }


        System.err.println("无有效数据!队列(" + _pipe.size() + ")");
        return null;
    }

    /**
     * Decodes the frame starting at start in array. Returns 1 only when the CRC matches, parser
     * left errorCode at 0 and a response listener is set. Returns 0 on any early rejection, on a
     * CRC mismatch, for a refused command, or when no listener is set.
     */
    @Override
    public int checkParser(byte[] array, int start, int len) {
        byte rf_addr, rf_cmd, rf_status, param[] = null;
        int rf_len;
        short rf_crc, new_crc;
        int posBegin, pos = start;

        if (pos + 4 >= array.length || pos < 0) {
            System.out.printf("错误 : 长度溢出:%d!\n", pos);
            return 0;
        }

        if (len < 4) {
            System.out.printf("错误 : 长度不够:%d!\n", len);
            return 0;
        }

        posBegin = pos;

        if (pos + 2 >= array.length) {
            System.err.printf("错误 : 长度溢出!(%d>%d)\n", pos + 2, array.length);
            return 0;
        }

        // Indexes are taken modulo array.length, so a frame that runs past the end continues from
        // index 0, as in a ring buffer.
        rf_len = array[pos++ % array.length] & 0xff;
        rf_addr = array[pos++ % array.length];
        rf_cmd = array[pos++ % array.length];
        rf_status = array[pos++ % array.length];

        if (rf_len > array.length) {
            System.err.printf("长度异常:(%d + %d > %d)\n", pos, rf_len, array.length);

            return 0;
        }

        // The payload is what rf_len covers beyond address, command, status and the two CRC bytes,
        // so rf_len 9 gives a 4-byte param. With rf_len 5 or less, param stays null and every
        // decoder must accept that.
        if (rf_len > 5) {
            param = new byte[(rf_len - 5)];
            for (int i = 0; i < rf_len - 5; i++) {
                param[i] = array[pos++ % array.length];
            }
        }

        // Low byte first, high byte second, so bytes 0x34 0x12 give 0x1234.
        rf_crc = (short) (array[pos++ % array.length] & 0xff);
        rf_crc |= (short) ((array[pos % array.length] & 0xff) << 8 & 0xffff);

        // CheckCRC
        new_crc = RfidJ2KCmd.make_crc(array, posBegin, rf_len - 1);

        // The CRC covers rf_len - 1 bytes from the frame start: the length byte through the last
        // payload byte.
        if (rf_crc != new_crc) {
            System.err.printf("效验码不对!(%04x / %04x)\n", rf_crc & 0xffff, new_crc & 0xffff);
            return 0;
        }

        // Masking the command lets codes above 0x7F match the positive case constants. The status
        // is passed as a sign-extended byte, and parser masks it itself.
        Object obj = parser(rf_cmd & 0xff, rf_status, param);

        if ((obj instanceof TagItem) && (getTagEvent() != null)) {
            getTagEvent().onRfidInventory(EResponseType.RESPONSE_TYPE_RESPONSE, rf_cmd, (TagItem) obj);
        }

        // Each tag in an inventory reply becomes its own event. An empty tag list counts as a
        // no-tag round. The 0x26 summary reply leaves tagItems null, so it neither resets nor adds
        // to the count. All of this runs only while a tag listener is set.
        if (obj instanceof AckInventory) {
            AckInventory a = (AckInventory) obj;

            if ((getTagEvent() != null)) {

                if (a.tagItems != null) {
                    if (a.tagItems.size() > 0) {
                        for (TagItem e : a.tagItems) {
                            getTagEvent().onRfidInventory(EResponseType.RESPONSE_TYPE_RESPONSE, rf_cmd, e);
                        }
                        reader.set.current_no_tag_count = 0;
                    } else {
                        reader.set.current_no_tag_count++;
                        System.err.println("无标签:" + reader.set.current_no_tag_count);
                        // With session_invert_number 3, the count reaches 4 on the fourth empty
                        // reply in a row, and the session target is inverted then. Here, only a
                        // reply that carries tags resets the count.
                        if (reader.set.current_no_tag_count > reader.set.session_invert_number) {
                            reader.set.invertCurrentTarget();
                            System.err.println("翻转目标:" + reader.set.getCurrentTarget());
                        }
                    }
                }
            }
        }

        // A read reply carries the data only; it is filed under the EPC that the read frame
        // selected, in the bank the read asked for.
        if (obj instanceof AckReadWriteLockKill && (rf_cmd & 0xff) == RfidJ2KCmd.CMD_J2K_READ && errorCode == 0
                && getTagEvent() != null) {
            AckReadWriteLockKill m = (AckReadWriteLockKill) obj;
            // Length is given in 16-bit words, so 8 data bytes report 4. mBank and mReadEpc hold
            // whatever the last read command stored, so this reply must answer that read.
            if (m.readData != null)
                getTagEvent().onRfidRead(BaseCmd.mBank, ((RfidJ2KCmd) reader.cmd).mReadEpc, m.readData, m.readData.length / 2);
        }

        // obj may be null here, as ack_inventory returns for an inventory reply without payload,
        // and it is passed on as is.
        if ((getRfidEvent() != null) && (errorCode == 0)) {
            getRfidEvent()
                    .OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_RESPONSE, convertLocalToCommon(rf_cmd & 0xff), param, obj);
            return 1;
        }

        // Reached for refused commands and when no response listener is set; the frame has still
        // been decoded, and tag events may already have fired.
        System.err.println("未处理 - " + rf_cmd);

        return 0;
    }

    /**
     * Maps J2K command codes to the common ECmd. All nine inventory variants become CMD_INVENTORY.
     * Any code not listed, including the buffer read and the 6B commands, becomes CMD_UNKNOW,
     * which is why isInventoryReply checks those separately.
     */
    @Override
    public ECmd convertLocalToCommon(int cmd) {
        switch (cmd) {
            case RfidJ2KCmd.CMD_J2K_INVENTORY:
            case RfidJ2KCmd.CMD_J2K_INVENTORY_1:
            case RfidJ2KCmd.CMD_J2K_INVENTORY_BUFFER:
            case RfidJ2KCmd.CMD_J2K_INVENTORY_MIX:
            case RfidJ2KCmd.CMD_J2K_INVENTORY_EPC:
            case RfidJ2KCmd.CMD_J2K_INVENTORY_QT:
            case RfidJ2KCmd.CMD_J2K_INVENTORY_NXP_FAST_BID:
            case RfidJ2KCmd.CMD_J2K_INVENTORY_NXP_FAST_TID:
            case RfidJ2KCmd.CMD_J2K_INVENTORY_ANT_EPC:
                return ECmd.CMD_INVENTORY;
            case RfidJ2KCmd.CMD_J2K_READ: return ECmd.CMD_READ;
            case RfidJ2KCmd.CMD_J2K_WRITE:
            case RfidJ2KCmd.CMD_J2K_WRITE_EPC: return ECmd.CMD_WRITE;

            case RfidJ2KCmd.CMD_J2K_KILL: return ECmd.CMD_KILL;
            case RfidJ2KCmd.CMD_J2K_LOCK: return ECmd.CMD_LOCK;
            case RfidJ2KCmd.CMD_J2K_SET_POWER: return ECmd.CMD_SET_POWER;
            case RfidJ2KCmd.CMD_J2K_SET_CUSTOMER_TAG: return ECmd.CMD_SET_SELECT;

            case RfidJ2KCmd.CMD_J2K_GET_READER_POWER: return ECmd.CMD_GET_POWER;
        }

        return ECmd.CMD_UNKNOW;
    }

    /**
     * Reports a refused command, then still decodes the payload by command code, so decoders also
     * see payloads of refused replies; codes without a case fall to ack_normal.
     */
    @Override
    public Object parser(int cmd, int status, byte[] param) {
        if (DEBUG) {
            System.out.printf("应答:(%02x)-%s,", cmd & 0xff, reader.cmd.toText(cmd & 0xff));
            System.out.print("数据[]=" + SDK.dumpArray(param) + "\n");
        }

        // errorCode is shared with checkParser, which reads it right after this call; resetting it
        // here keeps a previous frame's error from blocking this one.
        errorCode = 0;

        // Outside the inventory replies (whose status tells how the round ended), a status other
        // than 0 is the reader refusing the command: it goes to the event as ERROR, and no
        // RESPONSE follows.
        if ((status & 0xff) != RfidJ2KErr.ERR_J2K_SUCCESS && !isInventoryReply(cmd)) {
            // status arrives as a sign-extended byte, so it is masked: 0xF9 comes in as -7 and is
            // stored as 249, matching the RfidJ2KErr constants.
            errorCode = status & 0xff;
            if (getRfidEvent() != null)
                getRfidEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_ERROR, convertLocalToCommon(cmd), param,
                        reader.err.format(errorCode));
        }

        // Several codes share a decoder: the buffer read reuses ack_inventory, while EAS testing
        // and M4QT parameters use ack_normal like the default.
        switch (cmd) {
            case RfidJ2KCmd.CMD_J2K_INVENTORY:
            case RfidJ2KCmd.CMD_J2K_INVENTORY_1:
            case RfidJ2KCmd.CMD_J2K_INVENTORY_BUFFER:
            case RfidJ2KCmd.CMD_J2K_INVENTORY_MIX:
            case RfidJ2KCmd.CMD_J2K_INVENTORY_EPC:
            case RfidJ2KCmd.CMD_J2K_INVENTORY_QT:
            case RfidJ2KCmd.CMD_J2K_INVENTORY_NXP_FAST_BID:
            case RfidJ2KCmd.CMD_J2K_INVENTORY_NXP_FAST_TID:
            case RfidJ2KCmd.CMD_J2K_INVENTORY_ANT_EPC: return ack_inventory(status, param);
            case RfidJ2KCmd.CMD_J2K_READ:
            case RfidJ2KCmd.CMD_J2K_WRITE:
            case RfidJ2KCmd.CMD_J2K_WRITE_EPC:
            case RfidJ2KCmd.CMD_J2K_KILL:
            case RfidJ2KCmd.CMD_J2K_LOCK: return ack_read_write_lock_kill(status, param);

            case RfidJ2KCmd.CMD_J2K_IS_LOCKED:
                return ack_get_read_protect(status, param);

            case RfidJ2KCmd.CMD_J2K_EAS_TESTING: return ack_normal(status, param);
            case RfidJ2KCmd.CMD_J2K_GET_M4QT_PARAM: return ack_normal(status, param);

            case RfidJ2KCmd.CMD_J2K_GET_INFOMATION:
                return ack_get_information(status, param);

            case RfidJ2KCmd.CMD_J2K_GET_GPIO:
                return ack_get_gpio(status, param);

            case RfidJ2KCmd.CMD_J2K_GET_SN:
                return ack_get_sn(status, param);

            case RfidJ2KCmd.CMD_J2K_6B_INVENTORY:
            case RfidJ2KCmd.CMD_J2K_6B_nINVENTORY: return ack_6b_inventory(status, param);

            case RfidJ2KCmd.CMD_J2K_6B_READ:
            case RfidJ2KCmd.CMD_J2K_6B_WRITE:
            case RfidJ2KCmd.CMD_J2K_6B_CHECK_LOCK:
            case RfidJ2KCmd.CMD_J2K_6B_LOCK: return ack_6b_read_write_lock(status, param);

            case RfidJ2KCmd.CMD_J2K_GET_EPC_TID_LEN:
                return ack_get_epc_tid_len(status, param);

            case RfidJ2KCmd.CMD_J2K_BUFFER_READ:
                return ack_inventory(status, param);

            case RfidJ2KCmd.CMD_J2K_BUFFER_GET_COUNT:
                return ack_get_buffer_count(status, param);

            case RfidJ2KCmd.CMD_J2K_GET_WORK_MODE:
                return ack_get_work_mode(status, param);

            case RfidJ2KCmd.CMD_J2K_RW_INVENTORY_TIME:
                return ack_rw_work_mode(status, param);

            case RfidJ2KCmd.CMD_J2K_GET_WRITE_POWER:
                return ack_get_write_power(status, param);

            case RfidJ2KCmd.CMD_J2K_RW_WRITE_RETRY_TM:
                return ack_rw_write_retry_tm(status, param);

            case RfidJ2KCmd.CMD_J2K_GET_CUST_USER_PASSWORD:
                return ack_get_user_password(status, param);

            case RfidJ2KCmd.CMD_J2K_RW_PROFILE_CMD:
                return ack_rw_profile_cmd(status, param);

            case RfidJ2KCmd.CMD_J2K_GET_EM4325_TEMP:
                return ack_get_em4325_temp(status, param);

            case RfidJ2KCmd.CMD_J2K_GET_EM4325_SPI_DATA:
                return ack_get_em4325_spi_data(status, param);

            case RfidJ2KCmd.CMD_J2K_RW_DRM:
                return ack_rw_drm(status, param);

            case RfidJ2KCmd.CMD_J2K_GET_ANTANNA_LOSS:
                return ack_get_return_loss(status, param);

            case RfidJ2KCmd.CMD_J2K_GET_READER_TEMP:
                return ack_get_reader_temperature(status, param);

            case RfidJ2KCmd.CMD_J2K_GET_READER_POWER:
                return ack_get_reader_power(status, param);

            default:
                return ack_normal(status, param);
        }
    }

    // The inventory replies: those convertLocalToCommon names so, the buffer read and the 6B inventories.
    private boolean isInventoryReply(int cmd) {
        return convertLocalToCommon(cmd) == ECmd.CMD_INVENTORY || cmd == RfidJ2KCmd.CMD_J2K_6B_INVENTORY || cmd == RfidJ2KCmd.CMD_J2K_6B_nINVENTORY || cmd == RfidJ2KCmd.CMD_J2K_BUFFER_READ;
    }

    /**
     * Reads one antenna byte and a 10-byte UID only when the payload holds at least those 11
     * bytes; a shorter or null payload leaves Ant 0 and UID null.
     */
    private Ack6BInventory ack_6b_inventory(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        Ack6BInventory a = new Ack6BInventory();


        //只处理一组返回
        if (param != null && param.length >= 11) {
            a.Ant = bs.get(a.Ant);
            a.UID = bs.get(a.UID, 10);
        }

        return a;
    }

    private Ack6BReadWriteLock ack_6b_read_write_lock(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        Ack6BReadWriteLock a = new Ack6BReadWriteLock();

        // Data is read only from a non-empty payload; otherwise data stays null.
        if (param != null && param.length > 0) {
            a.data = bs.getData();
        }

        return a;
    }

    /*
     * 获取访问密码
     * */
    private AckSetting ack_get_user_password(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckSetting a = new AckSetting();

        a.UserPwd = bs.get(a.UserPwd);

        return a;
    }

    /*
     * 获取天线功率列表
     * */
    private AckSetting ack_get_reader_power(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckSetting a = new AckSetting();

        // Pwrs starts as 16 bytes, so 16 power bytes are requested whatever the payload length.
        a.Pwrs = bs.get(a.Pwrs, a.Pwrs.length);
        // One power byte per antenna; antenna 0's power becomes tx_power.
        if (a.Pwrs != null && status == RfidJ2KErr.ERR_J2K_SUCCESS) {
            // The status check matters because decoding also runs for refused replies; & 0xff
            // turns a power byte of 0xC8 into 200, not -56.
            reader.getSet().tx_power = a.Pwrs[0] & 0xff;
            reader.getSet().PropertyChange(false, new ByteObject(BaseSet.PROF_GET_TX_POWER, reader.getSet().tx_power));
        }

        return a;
    }

    /*
     * 获取回波损耗值
     * */
    private AckSetting ack_get_return_loss(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckSetting a = new AckSetting();

        a.ReturnLoss = bs.get(a.ReturnLoss);

        return a;
    }

    /*
     * 读写DRM模式
     * */
    private AckSetting ack_rw_drm(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckSetting a = new AckSetting();

        a.DRMMode = bs.get(a.DRMMode);

        return a;
    }

    /*
     * 获取em4325的SPI数据
     * */
    private AckSetting ack_get_em4325_spi_data(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckSetting a = new AckSetting();

        // The whole payload is the SPI response, so its length sets the read size; without a
        // payload, SpiResData stays null.
        if (param != null)
            a.SpiResData = bs.get(a.SpiResData, param.length);

        return a;
    }

    /*
     * 获取em4325温度
     * */
    private AckSetting ack_get_em4325_temp(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckSetting a = new AckSetting();

        // The three values come off the stream in turn, so these lines must follow the reply
        // layout; swapping two of them would misread both.
        a.UID = bs.get(a.UID);
        a.SensorData = bs.get(a.SensorData);
        a.UTC = bs.get(a.UTC);

        return a;
    }

    /*
     * 读写细节配置
     * */
    private AckSetting ack_rw_profile_cmd(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckSetting a = new AckSetting();

        a.profile = bs.get(a.profile);

        return a;
    }

    /*
     * 读写写错误重试时间
     * */
    private AckSetting ack_rw_write_retry_tm(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckSetting a = new AckSetting();

        a.RetryTimes = bs.get(a.RetryTimes);

        return a;
    }

    /*
     * 获取写功率
     * */
    private AckSetting ack_get_write_power(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckSetting a = new AckSetting();

        a.WritePower = bs.get(a.WritePower);

        return a;
    }

    /*
     * 读写工作模式
     * */
    private AckSetting ack_rw_work_mode(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        // Decodes nothing: the result is an empty AckSetting whatever the payload.
        AckSetting a = new AckSetting();

        return a;
    }

    /*
     * 获取工作模式
     * */
    private AckSetting ack_get_work_mode(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckSetting a = new AckSetting();

        // Reads run in reply order, and MaskLen must come before MaskData, whose byte count is
        // MaskLen / 2; MaskLen 8 gives 4 mask bytes.
        a.ReadMode = bs.get(a.ReadMode);
        a.TagProtocol = bs.get(a.TagProtocol);
        a.ReadPauseTime = bs.getMsb(a.ReadPauseTime);
        a.FliterTime = bs.get(a.FliterTime);
        a.QValue = bs.get(a.QValue);
        a.Session = bs.get(a.Session);
        a.MaskMem = bs.get(a.MaskMem);
        a.MaskAddr = bs.get(a.MaskAddr);
        a.MaskLen = bs.get(a.MaskLen);
        a.MaskData = bs.get(a.MaskData, a.MaskLen / 2);
        a.AdrTid = bs.get(a.AdrTid);
        a.LenTid = bs.get(a.LenTid);

        return a;
    }

    /*
     * 获得标签缓存数量
     * */
    private AckSetting ack_get_buffer_count(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckSetting a = new AckSetting();

        a.Count = bs.get(a.Count);

        return a;
    }

    /*
     * 获得EPC-ID长度
     * */
    private AckSetting ack_get_epc_tid_len(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckSetting a = new AckSetting();

        a.SaveLen = bs.get(a.SaveLen);

        return a;
    }

    /*
     * 获得读写器SN
     * */
    private AckSetting ack_get_sn(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckSetting a = new AckSetting();

        a.SeriaNo = bs.get(a.SeriaNo);

        return a;
    }

    /*
     * 获取GPIO参数
     * */
    private AckSetting ack_get_gpio(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckSetting a = new AckSetting();

        // Decoded only on status 0; otherwise OutputPin keeps its default of 0.
        if (status == 0) {
            a.OutputPin = bs.get(a.OutputPin);
        }

        return a;
    }

    /*
     * 获取读写器信息
     * */
    private AckSetting ack_get_information(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckSetting a = new AckSetting();

        // As with GPIO, fields are read only on status 0. Version is a short and the rest are
        // single bytes, taken in reply order.
        if (status == 0) {
            a.Version = bs.get(a.Version);
            a.type = bs.get(a.type);
            a.Tr_Type = bs.get(a.Tr_Type);
            a.dMaxFre = bs.get(a.dMaxFre);
            a.dMinFre = bs.get(a.dMinFre);
            a.Power = bs.get(a.Power);
            a.ScanTime = bs.get(a.ScanTime);
            a.AntCfg0 = bs.get(a.AntCfg0);
            a.BeepEn = bs.get(a.BeepEn);
            a.AntCfg1 = bs.get(a.AntCfg1);
            a.CheckAnt = bs.get(a.CheckAnt);
        }

        return a;
    }

    /*
     * parser cmd : 默认命令
     * */
    private AckNormal ack_normal(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckNormal a = new AckNormal();

        // The first payload byte, if any, becomes status; an empty or null payload leaves it 0.
        if (param != null && param.length > 0) {
            a.status = bs.get(a.status);
        }

        return a;
    }

    /*
     * 读取读写器温度
     * */
    private AckSetting ack_get_reader_temperature(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckSetting a = new AckSetting();

        // PlusMinus is read first and Temp second; swapping the lines would swap the values.
        a.PlusMinus = bs.getMsb(a.PlusMinus);
        a.Temp = bs.getMsb(a.Temp);

        return a;
    }

    /*
     * 读取当前的GPIO
     * */
    private AckSetting ack_read_gpio_value(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckSetting a = new AckSetting();

        a.OutputPin = bs.getMsb(a.OutputPin);

        return a;
    }

    /*
     * 获取读保护允许
     * */
    private AckSetting ack_get_read_protect(int status, byte[] param) {
        AckSetting a = new AckSetting();
        if (param != null) {
            ByteStream bs = new ByteStream(param);
            // A null or empty payload leaves ReadPro 0.
            if (param.length > 0) {
                a.ReadPro = bs.getMsb(a.ReadPro);
            }
        }

        return a;
    }

    /*
     * parser cmd : 盘点
     * */
    private AckInventory ack_inventory(int status, byte[] param) {
        // A null payload yields null, so checkParser raises no tag events and passes null to the
        // response event.
        if (param != null) {
            ByteStream bs = new ByteStream(param);
            AckInventory a = new AckInventory();

            // Status 0x26 marks a summary reply that carries antenna, read rate and total count,
            // but no tag list.
            if (status == RfidJ2KErr.ERR_J2K_TOTAL_TAG) {
                a.Ant = bs.getMsb(a.Ant);
                a.ReadRate = bs.getMsb(a.ReadRate);
                a.TotalCount = bs.getMsb(a.TotalCount);
            } else {
                a.Ant = bs.getMsb(a.Ant);
                a.Num = bs.getMsb(a.Num);

                // Always true for the fresh object. The list exists before the loop, so a round
                // without tags gives an empty, non-null list, which checkParser counts as a no-tag
                // round.
                if (a.tagItems == null) {
                    a.tagItems = new ArrayList<>();
                }

                // 数据从偏移2开始:长度(1),EPC+TID(长度),RSSI(1)
                int pos = 2;
                // pos walks the raw payload alongside bs and checks that each record fits before
                // ack_read_epc_id consumes it. A record spans tagLen + 2 bytes: its length byte,
                // tagLen data bytes and one RSSI byte. With Num 2, a 0x0C record moves pos from 2
                // to 16, and a 0x98 record (TID flag, 24 bytes) moves it from 16 to 42.
                for (int i = 0; i < a.Num; i++) {
                    if (pos >= param.length) break;
                    int tagLen = param[pos] & 0x7f;
                    // A TID flag with fewer than 12 bytes would give ack_read_epc_id a negative
                    // EPC length, so decoding stops there and keeps the tags already read.
                    if ((param[pos] & 0x80) != 0 && tagLen < 12) break;
                    // A record running past the payload also ends the loop, so a Num larger than
                    // the records present just yields fewer tags.
                    if (pos + tagLen + 2 > param.length) break;
                    pos += tagLen + 2;

                    TagItem e = ack_read_epc_id(bs);
                    e.ant = a.Ant;
                    a.tagItems.add(e);
                }
            }

            return a;
        }
        return null;
    }

    /*
     * parser cmd : 读写锁定销毁
     * */
    private AckReadWriteLockKill ack_read_write_lock_kill(int status, byte[] param) {
        AckReadWriteLockKill a = new AckReadWriteLockKill();

        if (param != null) {
            ByteStream bs = new ByteStream(param);
            if (param.length > 0) {
                // The whole payload becomes readData; for a read it is the tag data, which
                // checkParser reports in words.
                a.readData = bs.getMsb(a.readData, param.length);
            }
        }
        return a;
    }

    /*
     * 读取ID
     * */
    private TagItem ack_read_epc_id(ByteStream bs) {
        //长度,EPC,TID,RSSI
        byte _rssi = 0;
        byte[] _epc = null, _tid = null;
        short _crc = 0, _pc = 0;
        byte len = 0;
        // tid_len starts at 12 and drops to 0 when bit 7 of the length byte is clear; the low 7
        // bits count EPC plus TID. 0x98 gives 24 - 12 = 12 EPC bytes and a 12-byte TID, and 0x0C
        // gives 12 EPC bytes and no TID.
        int epc_len = 0, tid_len = 12;

        len = bs.getMsb(len);

        // 数据域的最高位是否为1 是->tid 否->不带tid
        if ((len & 0x80) == 0) tid_len = 0;

        len &= ~0x80;
        epc_len = len - tid_len;

        _epc = bs.getMsb(_epc, epc_len);
        _tid = bs.getMsb(_tid, tid_len);
        _rssi = bs.getMsb(_rssi);

        // PC and CRC are derived from the EPC by TagItem, not read from the reply, which carries
        // neither.
        _pc = TagItem.makePC(_epc);
        _crc = (short) TagItem.makeCrc(_pc, _epc);

        return new TagItem(_rssi, _pc, _epc, _tid, _crc);
    }

    /**
     * The result types are inner, non-static classes, so each instance keeps a reference to this
     * RfidJ2KAck, and their fields are package-private.
     */
    public class Ack6BInventory {
        byte Ant;
        byte[] UID;
    }

    public class Ack6BReadWriteLock {
        byte[] data;
    }

    public class AckPacket {
        byte PacketParam;
        byte Len;
        byte[] Data;
        byte Rssi;
    }

    public class AckEPCData {
        byte Ant;
        byte Len;
        byte[] Data;
        byte Rssi;
        byte Count;
    }

    /**
     * ack_inventory fills either Ant, ReadRate and TotalCount for a summary reply, or Ant, Num and
     * tagItems for a tag reply.
     */
    public class AckInventory {
        List<TagItem> tagItems;
        byte Ant;
        short ReadRate;
        int TotalCount;
        byte Num;
        short BufferCount;
        short TagNum;
        List<AckPacket> PackList;
        short Count;
        int PackNo;
        int AntStatus;
    }

    public class AckReadWriteLockKill {
        byte[] readData;
    }

    /*
     * 参数设置
     * */
    public class AckSetting {
        /**
         * Preallocated to 16 bytes so ack_get_reader_power knows how many power bytes to read. The
         * other fields start at Java defaults, and each decoder fills only its own.
         */
        byte[] Pwrs = new byte[16];
        byte Count;
        byte ReadPro;
        byte NC, QTcontrol, lockState;
        short Version;
        byte type;
        byte Tr_Type;
        byte dMaxFre;
        byte dMinFre;
        byte Power;
        byte ScanTime;
        byte AntCfg0;
        byte BeepEn;
        byte AntCfg1;
        byte Reserved1;
        byte Reserved2;
        byte CheckAnt;
        byte MaxFre;
        byte MinFre;
        byte OutputPin;
        int SeriaNo;
        byte InlayType;
        byte ReturnLoss;
        byte SaveLen;
        byte ReadMode, TagProtocol;
        byte ReadPauseTime, FliterTime, QValue, Session, MaskMem, MaskAddr, MaskLen;
        byte[] MaskData;
        byte AdrTid, LenTid, HeartBeatTime;
        byte WritePower, RetryTimes;
        int UserPwd;
        byte profile, UID;
        int SensorData, UTC;
        byte[] SpiResData;
        byte DRMMode;
        byte PlusMinus;
        byte Temp;
    }

    public class AckNormal {
        byte status;
    }
}
