/*
 * Decodes reply frames from an R2000-protocol RFID reader. findPackage finds a checksummed frame
 * in a DataPipe. checkParser validates one frame in a byte array, extracts its command byte and
 * parameters, and passes them to parser, which dispatches on the command to an ack_* decoder that
 * returns a small Ack result object or a TagItem. Several decoders also write into the shared
 * reader: settings through PropertyChange, tx_power, isHasBuffer and the blocks tracker. The
 * errorCode field is cleared at the start of each parser call and set on its error paths;
 * checkParser reads it afterwards to decide whether to forward the result to OnRfidResponse.
 */
package com.jalrator.rfidlib.rfid.r2000;

import com.jalrator.rfidlib.bytes.ByteObject;
import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.BlockLevel;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseAck;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.ITagEvent;
import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.sets.ECmd;
import com.jalrator.rfidlib.rfid.sets.EResponseType;

import java.util.Arrays;

/**
 * R2000协议解析反馈命令
 */

public class RfidR2KAck extends BaseAck {
    private static final String TAG = RfidR2KAck.class.getSimpleName();
    /**
     * When true, ack_get_output_power prints each channel's decoded power to stderr.
     */
    private static final boolean DEBUG = true;
    private static final boolean DEBUG_ERROR = false;

    public RfidR2KAck(BaseReader _reader) {
        super(_reader);
    }

    /**
     * Scans the first len bytes for the head byte and treats the next byte as a length N counting
     * everything after it. The frame therefore runs from the head to the exclusive end head+N+2,
     * with its checksum in the last byte, computed over the N+1 bytes before it. Example: head at
     * 3 and N = 5 give posEnd 10, checksum at index 9, computed over bytes 3..8. A frame that does
     * not yet fit in the pipe or fails the checksum is skipped and the scan moves on to the next
     * head byte; null means no valid frame was found.
     */
    @Override
    public synchronized FindResult findPackage(DataPipe pipe, int len) {
        FindResult result = new FindResult();
        for (int i = 0; i < len; i++) {
            if (pipe.getAt(i) == (byte) RfidR2KCmd.RFID_R2K_CMD_HEAD) {           //找到包头

                int posHead = i;
                int posLen = pipe.getAt(posHead + 1) & 0xff;    //获取长度
                int posEnd = posHead + posLen + 1 + 1;     //长度+包头+长度字节

                if (posEnd > 0 && posEnd <= pipe.size()) {
                    byte cur_crc = pipe.getAt(posEnd - 1);    //包尾的校验字节
                    byte new_crc = RfidR2KCmd.pipe_checksum(pipe, posHead, posLen + 1);
                    result.posHead = posHead;
                    result.posLen = posLen;
                    result.posEnd = posEnd;
                    if (cur_crc == new_crc) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Parses one frame starting at or after begin, reading every byte through index % buf.length
     * so positions past the array end wrap to its start. A frame is head, length L, address,
     * command, L-3 parameter bytes, then a checksum over the L+1 bytes from the head. For L = 4
     * there is one parameter byte and the checksum sits 5 bytes after the head. Returns 1 only
     * when the decoded result was forwarded to OnRfidResponse with errorCode still 0; every
     * rejection and every error reply returns 0.
     */
    @Override
    public int checkParser(byte[] buf, int begin, int end) {

        int pos = begin;
        // Head, length, address, command and checksum need at least five bytes from begin, so a
        // shorter tail or a negative begin is rejected outright.
        if ((pos + 4) < buf.length && pos >= 0) {
            // The scan stops at end even without a head; the check below then rejects the frame
            // when the byte at the stop position is not a head.
            while ((buf[pos % buf.length] & 0xff) != RfidR2KCmd.RFID_R2K_CMD_HEAD && pos < end) {
                pos++;
            }

            if ((buf[pos % buf.length] & 0xff) != RfidR2KCmd.RFID_R2K_CMD_HEAD) {
                System.err.print("错误 : 没有数据头!\n");
                return 0;
            }
            int posBegin = pos;
            pos++;
            if (pos + 2 >= buf.length) {
                System.err.printf("错误 : 长度溢出!(%d>%d)\n", pos + 2, buf.length);
                return 0;
            }

            int rf_len = (buf[(pos++) % buf.length] & 0xff);
            byte rf_addr = buf[(pos++) % buf.length];
            byte rf_cmd = buf[(pos++) % buf.length];

            // L counts the address, command and checksum bytes as well as the parameters, so a
            // value below 3 cannot describe a frame.
            if (rf_len > 0xff || rf_len < 3 || (pos + rf_len - 3) > buf.length) {
                System.err.printf("长度异常:(%d + %d > %d)\n", pos, rf_len, buf.length);
                return 0;
            }

            byte[] param = new byte[rf_len - 3];

            for (int i = 0; i < rf_len - 3; i++) {
                param[i] = buf[(pos++) % buf.length];
            }
            byte rf_crc = buf[pos % buf.length];
            byte new_crc = RfidR2KCmd.checksum(buf, posBegin, rf_len + 1);

            if (rf_crc != new_crc) {
                System.err.printf("RfidR2KAck:校验错误 : (%02x-%02x)\n", rf_crc, new_crc);
                return 0;
            }
            //拿到了正确的完整的数据包

            Object obj = parser(rf_cmd, 0, param);

            // parser has just reset errorCode and may have set it again, and the checks below
            // depend on that value. A power reply also copies its first channel into the reader's
            // tx_power.
            if (obj instanceof AckPower) {
                final AckPower pow = (AckPower) obj;
                if (null!=pow.power && pow.power.length > 0) {
                    reader.set.tx_power = pow.power[0];
                    errorCode = 0;
                    System.err.println("reader.set.tx_power = " + reader.set.tx_power);
                }
            }

            // Tag items from any of the inventory decoders go to the tag listener as plain
            // responses.
            if (obj instanceof TagItem) {
                if (null != getTagEvent()) {
                    getTagEvent().onRfidInventory(EResponseType.RESPONSE_TYPE_RESPONSE, rf_cmd, (TagItem) obj);
                } else {
                    System.err.println("getTagEvent() is null");
                }

            }

            if (obj instanceof AckReadWriteLock) {
                AckReadWriteLock m = (AckReadWriteLock) obj;
                ITagEvent te = getTagEvent();
                if (null != te) {
                    // The bank comes from the static BaseCmd.mBank, not from the reply. Any bank
                    // other than these four produces no onRfidRead call.
                    switch (BaseCmd.mBank) {
                        case BANK_EPC:
                            te.onRfidRead(EBank.BANK_EPC, m.epc, m.dat, 0);
                            break;
                        case BANK_TID:
                            te.onRfidRead(EBank.BANK_TID, m.epc, m.dat, 0);
                            break;
                        case BANK_RFU:
                            te.onRfidRead(EBank.BANK_RFU, m.epc, m.dat, 0);
                            break;
                        case BANK_USR:
                            te.onRfidRead(EBank.BANK_USR, m.epc, m.dat, 0);
                            break;
                        default:
                            break;
                    }
                } else {
                    System.err.println("getTagEvent() is null\n");
                }
            }

            // An error reply has already sent an ERROR response from inside parser, so a nonzero
            // errorCode suppresses a second one here. A successful one-byte status reply reaches
            // OnRfidResponse twice: as SUCCESS inside ack_check_error, and as RESPONSE here. obj
            // may be null when no decoder applied.
            if ((getRfidEvent() != null && errorCode == 0)) {

                getRfidEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_RESPONSE, this.convertLocalToCommon(rf_cmd), param, obj);

                return 1;
            } else {
                System.err.println("未处理消息!\n");
                return 0;
            }

        } else {
            // Reached when begin is negative or fewer than five bytes remain; pos still equals
            // begin at this point.
            System.out.printf("错误 : 长度溢出:%d!\n", pos);
            return 0;
        }
    }

    /**
     * Maps a protocol command byte to the library-wide ECmd. Masking with 0xff lets a command
     * passed as a sign-extended byte, for example (byte) 0x90 arriving as -112, still match its
     * case. All four inventory variants collapse to CMD_INVENTORY and both write forms to
     * CMD_WRITE; anything unlisted is logged and returns CMD_UNKNOW.
     */
    @Override
    public ECmd convertLocalToCommon(int os) {
        switch (os & 0xff) {
            case RfidR2KCmd.CMD_R2K_INVENTORY:
            case RfidR2KCmd.CMD_R2K_REAL_TIME_INVENTORY:
            case RfidR2KCmd.CMD_R2K_FAST_SWITCH_ANT_INVENTORY:
            case RfidR2KCmd.CMD_R2K_CUSTOMIZED_SESSION_TARGET_INVENTORY:
                return ECmd.CMD_INVENTORY;     // 盘存
            case RfidR2KCmd.CMD_R2K_READ:
                return ECmd.CMD_READ;
            case RfidR2KCmd.CMD_R2K_WRITE:
            case RfidR2KCmd.CMD_R2K_BLOCK_WRITE:
                return ECmd.CMD_WRITE;
            case RfidR2KCmd.CMD_R2K_LOCK:
                return ECmd.CMD_LOCK;
            case RfidR2KCmd.CMD_R2K_KILL:
                return ECmd.CMD_KILL;
            case RfidR2KCmd.CMD_R2K_GET_OUTPUT_POWER:
                return ECmd.CMD_GET_POWER;
            case RfidR2KCmd.CMD_R2K_SET_OUTPUT_POWER:
                return ECmd.CMD_SET_POWER;
            case RfidR2KCmd.CMD_R2K_SET_WORK_ANTENNA:
                return ECmd.CMD_SET_ANTENNA;
            case RfidR2KCmd.CMD_R2K_GET_WORK_ANTENNA:
                return ECmd.CMD_GET_ANTENNA;
            case RfidR2KCmd.CMD_R2K_SET_ACCESS_EPC_MATCH:
                return ECmd.CMD_SET_SELECT;
            case RfidR2KCmd.CMD_R2K_GET_ACCESS_EPC_MATCH:
                return ECmd.CMD_GET_SELECT;
            default:
                System.err.println("转换错误 : " + os);
                return ECmd.CMD_UNKNOW;
        }
    }

    /**
     * Decodes the parameter bytes of one reply to command cmd; status is not read. Any two-byte
     * reply is first read as antenna and error. Only error 0x22 counts as a failure: it is
     * reported with the antenna shown plus one and returned as AckDetectAnt without further
     * decoding. Other replies go to the decoder for the masked command. Unlisted commands fall
     * through to ack_check_error, which returns null unless the reply is a single byte.
     */
    @Override
    public Object parser(int cmd, int status, byte[] buf) {
        //两字节应答时先检查天线错误码
        errorCode = 0;
        if (buf.length == 2) {
            AckDetectAnt r2ack = ack_detect_ant(buf);
            if (r2ack.error == 0x22) {
                errorCode = r2ack.error;
                if (getRfidEvent() != null)
                    getRfidEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_ERROR, convertLocalToCommon(cmd), buf, reader.err.format(r2ack.error)
                            + ",天线:" + (r2ack.ant + 1));
                return r2ack;
            }
        }
        //解析
        switch (cmd & 0xff) {
            case RfidR2KCmd.CMD_R2K_READ_GPIO_VALUE:
                return ack_read_gpio_value(buf);
            case RfidR2KCmd.CMD_R2K_WRITE_GPIO_VALUE:
                return ack_write_gpio_value(buf);
            case RfidR2KCmd.CMD_R2K_GET_READER_IDENTIFIER:
                return ack_get_reader_identifier(buf);
            case RfidR2KCmd.CMD_R2K_GET_FIRMWARE_VERSION:
                return ack_get_firmware_version(buf);
            case RfidR2KCmd.CMD_R2K_GET_WORK_ANTENNA:
                return ack_get_work_antenna(buf);
            case RfidR2KCmd.CMD_R2K_GET_OUTPUT_POWER:
                return ack_get_output_power(buf);
            case RfidR2KCmd.CMD_R2K_GET_READER_TEMPERATURE:
                return ack_get_reader_temperature(buf);
            case RfidR2KCmd.CMD_R2K_INVENTORY:
                return ack_inventory(buf);
            case RfidR2KCmd.CMD_R2K_READ:
            case RfidR2KCmd.CMD_R2K_WRITE:
            case RfidR2KCmd.CMD_R2K_LOCK:
            case RfidR2KCmd.CMD_R2K_KILL:
            case RfidR2KCmd.CMD_R2K_BLOCK_WRITE:
                // A 1-byte reply is the reader's error code (no tag, read failed, ...), not tag data.
                if (buf.length == 1)
                    return ack_check_error(cmd, buf);
                return ack_read_write_lock_kill(buf);
            case RfidR2KCmd.CMD_R2K_GET_ACCESS_EPC_MATCH:
                return ack_get_access_epc_match(buf);
            case RfidR2KCmd.CMD_R2K_REAL_TIME_INVENTORY:
                return ack_get_real_time_inventory(buf);
            case RfidR2KCmd.CMD_R2K_FAST_SWITCH_ANT_INVENTORY:
                return ack_fast_switch_ant_inventory(buf);
            // The customized-session inventory reply uses the same layout as the fast-switch one.
            case RfidR2KCmd.CMD_R2K_CUSTOMIZED_SESSION_TARGET_INVENTORY:
                return ack_fast_switch_ant_inventory(buf);
            // The inventory-buffer reply shares the read/write reply layout, but skips the
            // one-byte error check that the cases above apply.
            case RfidR2KCmd.CMD_R2K_GET_INVENTORY_BUFFER:
                return ack_read_write_lock_kill(buf);
            case RfidR2KCmd.CMD_R2K_GET_INVENTORY_BUFFER_TAG_COUNT:
                return ack_get_inventory_buffer_tag_count(buf);
            case RfidR2KCmd.CMD_R2K_ISO18000_6B_INVENTORY:
                return ack_ISO8000_6b_inventory(buf);
            case RfidR2KCmd.CMD_R2K_ISO18000_6B_READ_TAG:
                return ack_ISO8000_6b_read_tag(buf);
            case RfidR2KCmd.CMD_R2K_ISO18000_6B_WRITE_TAG:
                return ack_ISO8000_6b_write_tag(buf);
            case RfidR2KCmd.CMD_R2K_ISO18000_6B_LOCK_TAG:
                return ack_ISO8000_6b_lock_tag(buf);
            case RfidR2KCmd.CMD_R2K_ISO18000_6B_QUERY_LOCK_TAG:
                return ack_ISO8000_6b_query_lock_tag(buf);
            default:
                return ack_check_error(cmd, buf);
        }
    }

    /**
     * Handles a one-byte status reply. A code other than ERR_R2K_SUCCESS is stored in errorCode
     * and reported as ERROR; a success is logged and reported as SUCCESS. Both paths return the
     * AckByte. Longer replies, and any reply tagged GET_OUTPUT_POWER, get null and leave errorCode
     * untouched.
     */
    private AckByte ack_check_error(int cmd, byte[] p) {
        if (p.length == 1 && cmd != RfidR2KCmd.CMD_R2K_GET_OUTPUT_POWER) {
            AckByte ack = ack_normal(p);
            if (ack.code != RfidR2KErr.ERR_R2K_SUCCESS) {
                errorCode = ack.code;
                if (getRfidEvent() != null)
                    getRfidEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_ERROR, convertLocalToCommon(cmd), p, reader.err.format(ack.code));
            } else {
                System.out.println("命令:" + String.format("%02x", cmd) + " - 操作成功！");
                if (getRfidEvent() != null)
                    getRfidEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_SUCCESS, convertLocalToCommon(cmd), p, reader.err.format(ack.code));

            }
            return ack;
        }
        return null;
    }

    /**
     * Reads the major then the minor version field, in reply order.
     */
    private AckVersion ack_get_firmware_version(byte[] buf) {
        ByteStream bs = new ByteStream(buf);
        AckVersion a = new AckVersion();
        a.Major = bs.getMsb(a.Major);
        a.Minor = bs.getMsb(a.Minor);

        return a;
    }

    /**
     * 获取输出功率
     */
    private AckPower ack_get_output_power(byte[] buf) {
        ByteStream bs = new ByteStream(buf);
        AckPower a = new AckPower();
        // The reply holds one power value per reader channel. If it is shorter, the remaining
        // channels stay 0, so a single-byte reply on a four-channel reader gives {p, 0, 0, 0}.
        int chs = reader.getChannels();
        a.power = new byte[chs];

        for (int i = 0; i < chs; i++) {
            if (bs.getRemainSize() > 0) {
                a.power[i] = bs.getMsb(a.power[i]);
                if (DEBUG) {
                    System.err.println("Get Power[" + i + "]=" + a.power[i]);
                }
            }
        }

        // Only the first channel's value becomes tx_power and the published TX_POWER property.
        if (null != reader) {
            int curPower = a.power[0];
            reader.getSet().tx_power = curPower;
            reader.getSet().PropertyChange(false, new ByteObject("TX_POWER", curPower));
        }

        return a;
    }

    /**
     * 设置输出功率
     */
    private AckPower ack_set_output_power(byte[] buf) {
        // Same per-channel decoding as the power query, but the reader is not updated.
        ByteStream bs = new ByteStream(buf);
        AckPower a = new AckPower();
        int chs = reader.getChannels();
        a.power = new byte[chs];

        for (int i = 0; i < chs; i++) {
            if (bs.getRemainSize() > 0) {
                a.power[i] = bs.getMsb(a.power[i]);
            }
        }
        return a;
    }

    /**
     * 查询当前工作天线
     */
    private AckByte ack_get_work_antenna(byte[] buf) {
        // The single status byte is the antenna number, published unsigned under the "ANTANNA"
        // key.
        AckByte a = ack_normal(buf);
        if (null != reader) {
            reader.getSet().PropertyChange(false, new ByteObject("ANTANNA", a.code & 0xFF));
        }
        return a;
    }

    /**
     * 读取读写器的工作温度
     */
    private AckTemperature ack_get_reader_temperature(byte[] buf) {
        // The first byte is a sign flag and the second the magnitude; a nonzero flag negates it,
        // so flag 1 with 25 publishes -25. The returned object keeps both raw bytes.
        ByteStream bs = new ByteStream(buf);
        AckTemperature a = new AckTemperature();
        a.PlusMinus = bs.getMsb(a.PlusMinus);
        a.Temp = bs.getMsb(a.Temp);
        int temp = a.Temp;
        if (a.PlusMinus != 0x00) {
            temp = 0 - temp;
        }

        if (null != reader) {
            reader.getSet().PropertyChange(false, new ByteObject("TEMPERATURE", temp));
        }

        return a;
    }

    /**
     * Combines the two GPIO bytes with Gpio1 as the high byte, so 0x01 and 0x00 publish 256 under
     * GPIO.
     */
    private AckGpio ack_read_gpio_value(byte[] buf) {
        ByteStream bs = new ByteStream(buf);
        AckGpio a = new AckGpio();
        a.Gpio1 = bs.getMsb(a.Gpio1);
        a.Gpio2 = bs.getMsb(a.Gpio2);

        int gpio = (a.Gpio1 << 8) | a.Gpio2;

        if (null != reader) {
            reader.getSet().PropertyChange(false, new ByteObject("GPIO", gpio));
        }

        return a;
    }

    /**
     * Decodes only the status byte; nothing is published to the reader.
     */
    private AckByte ack_write_gpio_value(byte[] buf) {
        ByteStream bs = new ByteStream(buf);
        AckByte a = new AckByte();
        a.code = bs.getMsb(a.code);
        return a;
    }

    /**
     * Fields are read in reply order into an antenna byte, two short counters and an int total;
     * nothing is published to the reader.
     */
    private AckInventory ack_inventory(byte[] buf) {
        ByteStream bs = new ByteStream(buf);
        AckInventory a = new AckInventory();
        a.AntID = bs.getMsb(a.AntID);
        a.TagCount = bs.getMsb(a.TagCount);
        a.ReadRate = bs.getMsb(a.ReadRate);
        a.TotalRead = bs.getMsb(a.TotalRead);
        return a;
    }

    /**
     * Reply layout: tag count, DataLen, DataLen bytes of tag data, ReadLen, antenna and read
     * count. The tag data holds PC, EPC, CRC and ReadLen data bytes, so the EPC length is DataLen
     * - 4 - ReadLen. DataLen 20 with ReadLen 4 gives a 12-byte EPC.
     */
    private AckReadWriteLock ack_read_write_lock_kill(byte[] buf) {
        ByteStream bs = new ByteStream(buf);

        AckReadWriteLock a = new AckReadWriteLock();
        a.TagCount = bs.getMsb(a.TagCount);
        a.DataLen = bs.getMsb(a.DataLen);
        a.Data = bs.getMsb(a.Data, a.DataLen & 0xff);
        a.ReadLen = bs.getMsb(a.ReadLen);
        a.AntID = bs.getMsb(a.AntID);
        a.ReadCount = bs.getMsb(a.ReadCount);

        // The split happens only when at least one EPC byte and some read data exist. Otherwise
        // pc, epc, crc and dat keep their defaults, and onRfidRead then receives null arrays.
        if ((a.DataLen & 0xff) > (a.ReadLen & 0xff) + 4 && a.ReadLen != 0) {
            ByteStream b = new ByteStream(a.Data);
            b.reverse();
            a.pc = b.getMsb(a.pc);
            a.epc = b.getMsb(a.epc, (a.DataLen & 0xff) - 4 - (a.ReadLen & 0xff));
            a.crc = b.getMsb(a.crc);
            a.dat = b.getMsb(a.dat, a.ReadLen & 0xff);
        }
        //8通道读写器: ReadCount最高位表示天线号高位
        if (reader.getChannels() == 8 && (a.ReadCount & 0x80) != 0) {
            // Example: on an eight-channel reader, AntID 2 with ReadCount 0x81 becomes antenna 6;
            // ReadCount itself keeps bit 7.
            a.AntID += 4;
        }
        return a;
    }

    /**
     * Reads status, EPC length and that many EPC bytes, then publishes the EPC as a text dump
     * under FILTER.
     */
    private AckEpcMatch ack_get_access_epc_match(byte[] buf) {
        ByteStream bs = new ByteStream(buf);
        AckEpcMatch a = new AckEpcMatch();
        a.Status = bs.getMsb(a.Status);
        a.EpcLen = bs.getMsb(a.EpcLen);
        a.EPC = bs.getMsb(a.EPC, a.EpcLen);

        if (null != reader) {
            reader.getSet().PropertyChange(false, new ByteObject("FILTER", SDK.dumpArray(a.EPC)));
        }

        return a;

    }

    /**
     * Needs more than 8 parameter bytes. Layout: antenna/frequency byte, 2-byte PC, EPC, RSSI
     * byte, then optionally a 2-byte block index and a 2-byte block total. The four fixed bytes
     * leave buf.length - 4 bytes for the EPC, or 4 fewer when the extension block is present. So a
     * 16-byte plain reply and a 20-byte extended reply both carry a 12-byte EPC.
     */
    private TagItem ack_get_real_time_inventory(byte[] buf) {
        int EXT_DATA_BYTE = 4;
        if (buf.length > 8) {
            ByteStream bs = new ByteStream(buf);

            byte FreqAnt = 0;            //: 1 Byte               //天线或频点
            short PC = 0;                 //:  2 Byte              //FF表示RSSI:1前缘存在  前缘值1字节     需要取16个时间片段 的数据
            byte[] EPC = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};   //: N Byte               //除了PC 和RSSI 的数据
            byte RSSI = 0;                //:  1 Byte              //前面PC 中指定

            int ANT = 0; //RSSI  最高位 为天线高位

            short Index = 0;
            short Total = 0;

            FreqAnt = bs.getMsb(FreqAnt);
            PC = bs.getMsb(PC);

            // PC低字节为0xFF时带有缓存扩展数据块
            if ((PC & 0xff) == 0xff) {
                reader.isHasBuffer = true;
                // isHasBuffer is set here and never cleared in this class. After one frame carries
                // the extension block, later frames also read Index and Total whenever bytes
                // remain after RSSI.
                EPC = bs.getMsb(EPC, buf.length - 4 - EXT_DATA_BYTE);
            } else {
                // -  标签码长
                EPC = bs.getMsb(EPC, buf.length - 4);
            }
            RSSI = bs.getMsb(RSSI);
            // EXT 缓冲区数据块

            if (!bs.isEmpty() && reader.isHasBuffer) {
                Index = bs.getMsb(Index);        //索引  0X0002，0X0001，0X0008
                Total = bs.getMsb(Total);        //总块数

                // The block tracker is created on first use and resized whenever a frame reports a
                // different total; then the current index is recorded and marked as received.
                if (reader.blocks == null) {
                    reader.blocks = new BlockLevel(Total);
                }
                if (reader.blocks.size() != Total) {
                    reader.blocks.resize(Total);
                }

                reader.blocks.index = Index;

                // A repeated index is only logged, and the tag is still returned below either way.
                if (reader.blocks.getIndex(Index)) {
                    //重复接受
                    System.err.printf("重复数据:(%d/%d)\n", Index, Total);
                    // (摒弃)
                } else {
                    // (保存)
                    reader.blocks.setIndex(Index, true);
                }
            }

            //到这里: ANT用来表示 天线号
            // FreqAnt bits 0-1 hold the antenna; on an 8-channel reader RSSI bit 7 adds 4 (antennas 4-7).
            ANT = FreqAnt & 0x3;
            if (reader.getChannels() == 8) {
                // RSSI最高位为天线标志, 低7位为信号值
                if (0 != (RSSI & 0x80))
                    ANT += 4;
                RSSI &= 0x7f;
            }

            // RSSI is reported offset by -128. On an eight-channel reader a raw 0xD0 adds 4 to the
            // antenna and leaves 0x50, giving 80 - 128 = -48. The CRC comes from TagItem.makeCrc
            // over PC and EPC, not from the reply.
            return new TagItem(RSSI - 128, PC, EPC, TagItem.makeCrc(PC, EPC), ANT);
        }
        System.out.printf("param.length = %d\n", buf.length);
        return null;
    }

    /**
     * 获取实时标签位数由buffer记录
     */
    private AckWord ack_get_inventory_buffer_tag_count(byte[] p) {
        // Reads the buffered tag count as a short and publishes it under TAG_COUNT.
        ByteStream bs = new ByteStream(p);
        AckWord a = new AckWord();
        a.code = bs.getMsb(a.code);

        if (null != reader) {
            reader.getSet().PropertyChange(false, new ByteObject("TAG_COUNT", a.code));
        }

        return a;
    }

    /**
     * 读取所有标签
     */
    private TagItem ack_fast_switch_ant_inventory(byte[] buf) {
        ByteStream bs = new ByteStream(buf);
        AckRealTimeInventory a = new AckRealTimeInventory();
        // Accepts 8 or more bytes, one fewer than the real-time decoder, and reads no extension
        // block. The EPC is always buf.length - 4 bytes, so a 16-byte reply yields a 12-byte EPC.
        // The antenna keeps only the low two bits of the first byte.
        if (buf.length >= 8) {
            a.FreqAnt = (byte) (bs.getMsb(a.FreqAnt) & 0x03);  //天线或频点
            a.PC = bs.getMsb(a.PC);                //PC
            a.EPC = bs.getMsb(a.EPC, buf.length - 4);  //标签码
            a.RSSI = bs.getMsb(a.RSSI);   //RSSI
            //用 RSSI 高位表示天线编号
            // On an 8-channel reader RSSI bit 7 adds 4 to the antenna (FreqAnt was already cut to its
            // low 2 bits above).
            if (reader.getChannels() == 8) {
                if (0 != (a.RSSI & 0x80))
                    a.FreqAnt = (byte) (a.FreqAnt + 4);
                a.RSSI &= 0x7f;
            }

            return new TagItem(a.RSSI - 128, a.PC, a.EPC, TagItem.makeCrc(a.PC, a.EPC), a.FreqAnt);
        }
        return null;
    }

    /**
     * Antenna byte, then the rest of the reply as the tag UID.
     */
    private AckIso18000_6b_inventory ack_ISO8000_6b_inventory(byte[] buf) {
        ByteStream bs = new ByteStream(buf);
        AckIso18000_6b_inventory a = new AckIso18000_6b_inventory();
        a.AntID = bs.getMsb(a.AntID);
        a.UID = bs.getMsb(a.UID, buf.length - 1);
        return a;
    }

    /**
     * Antenna byte, then the rest of the reply as the read data.
     */
    private AckIso18000_6b_read ack_ISO8000_6b_read_tag(byte[] buf) {
        ByteStream bs = new ByteStream(buf);
        AckIso18000_6b_read a = new AckIso18000_6b_read();
        a.AntID = bs.getMsb(a.AntID);
        a.Data = bs.getMsb(a.Data, buf.length - 1);
        return a;
    }

    /**
     * Antenna byte and the written count.
     */
    private AckIso18000_6b_write ack_ISO8000_6b_write_tag(byte[] buf) {
        ByteStream bs = new ByteStream(buf);
        AckIso18000_6b_write a = new AckIso18000_6b_write();
        a.AntID = bs.getMsb(a.AntID);
        a.WrittenCount = bs.getMsb(a.WrittenCount);
        return a;
    }

    /**
     * Antenna byte and lock status.
     */
    private AckIso18000_6b_lock ack_ISO8000_6b_lock_tag(byte[] buf) {
        ByteStream bs = new ByteStream(buf);
        AckIso18000_6b_lock a = new AckIso18000_6b_lock();
        a.AntID = bs.getMsb(a.AntID);
        a.Status = bs.getMsb(a.Status);
        return a;
    }

    /**
     * Decodes the same two-field layout as the lock reply, into the same AckIso18000_6b_lock type.
     */
    private AckIso18000_6b_lock ack_ISO8000_6b_query_lock_tag(byte[] buf) {
        ByteStream bs = new ByteStream(buf);
        AckIso18000_6b_lock a = new AckIso18000_6b_lock();
        a.AntID = bs.getMsb(a.AntID);
        a.Status = bs.getMsb(a.Status);
        return a;
    }

    /**
     * Takes the entire reply as the identifier and publishes its text dump under IDENTIFY.
     */
    public AckIdentifier ack_get_reader_identifier(byte buf[]) {
        ByteStream bs = new ByteStream(buf);
        AckIdentifier a = new AckIdentifier();
        a.Identifier = bs.getArray(buf.length);
        if (null != reader) {
            reader.getSet().PropertyChange(false, new ByteObject("IDENTIFY", SDK.dumpArray(a.Identifier)));
        }
        return a;
    }

    /**
     * Antenna byte, then error byte; parser applies this to every two-byte reply before the
     * command dispatch.
     */
    public AckDetectAnt ack_detect_ant(byte buf[]) {
        ByteStream bs = new ByteStream(buf);
        AckDetectAnt a = new AckDetectAnt();
        a.ant = bs.getMsb(a.ant);
        a.error = bs.getMsb(a.error);
        return a;
    }

    /**
     * Takes the first byte as the status code; shared by the error check and the work-antenna
     * query.
     */
    public AckByte ack_normal(byte buf[]) {
        ByteStream bs = new ByteStream(buf);
        AckByte a = new AckByte();
        a.code = bs.getMsb(a.code);
        return a;
    }

    /**
     * Holds a single status or antenna byte; code is package-private, unlike the other Ack fields.
     */
    public static class AckByte {
        byte code;

        @Override
        public String toString() {
            return "AckByte{" +
                    "code=" + code +
                    '}';
        }
    }

    /**
     * Two-byte value, used for the inventory-buffer tag count.
     */
    public static class AckWord {
        public short code;

        @Override
        public String toString() {
            return "AckWord{" +
                    "code=" + code +
                    '}';
        }
    }

    /**
     * Antenna as sent in the reply (parser shows it plus one) and the error code from a two-byte
     * reply.
     */
    public static class AckDetectAnt {
        public byte ant;
        public byte error;

        @Override
        public String toString() {
            return "AckDetectAnt{" +
                    "ant=" + ant +
                    ", error=" + error +
                    '}';
        }
    }

    public static class AckVersion {
        public byte Major;
        public byte Minor;

        @Override
        public String toString() {
            return "AckVersion{" +
                    "Major=" + Major +
                    ",Minor=" + Minor +
                    '}';
        }
    }

    /**
     * One entry per reader channel; channels missing from the reply stay 0.
     */
    public static class AckPower {
        public byte[] power;

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("AckPower{");
            if (null != power)
                for (int i = 0; i < power.length; i++) {
                    sb.append("power[").append(i).append("]");
                    sb.append(power[i]);
                    sb.append(",");
                }
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * Raw sign flag and magnitude; only the published property carries the signed temperature.
     */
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

    public static class AckIdentifier {
        public byte[] Identifier;

        @Override
        public String toString() {
            return "AckIdentifier{" +
                    "Identifier=" + Arrays.toString(Identifier) +
                    '}';
        }
    }

    public static class AckInventory {
        public byte AntID;
        public short TagCount;
        public short ReadRate;
        public int TotalRead;

        @Override
        public String toString() {
            return "AckInventory{" +
                    "AntID=" + AntID +
                    ",TagCount=" + TagCount +
                    ",ReadRate=" + ReadRate +
                    ",TotalRead=" + TotalRead +
                    '}';
        }
    }

    /**
     * Decoded read/write/lock/kill or inventory-buffer reply. crc, pc, epc and dat are filled only
     * when the tag data can be split into PC, EPC, CRC and read data.
     */
    public static class AckReadWriteLock {
        private static final String WARP_TXT = "\n";
        public short TagCount;
        public byte DataLen;
        public byte[] Data;
        public byte ReadLen;
        public byte AntID; //读写时 用来计算错误次数
        public byte ReadCount; //用来计算错误次数

        public short crc;
        public short pc;
        public byte[] epc;
        public byte[] dat;

        @Override
        public String toString() {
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

    /**
     * Status, declared EPC length and EPC bytes of the access-match filter reply.
     */
    public static class AckEpcMatch {
        public byte Status;
        public byte EpcLen;
        public byte[] EPC;

        @Override
        public String toString() {
            return "AckEpcMatch{" +
                    "Status=" + Status +
                    ", EpcLen=" + EpcLen +
                    ", EPC=" + SDK.arrayToText(EPC) +
                    '}';
        }
    }

    /**
     * Filled by the fast-switch decoder with FreqAnt, PC, EPC and RSSI. FreqAnt ends up as the
     * antenna number, including the +4 on eight-channel readers.
     */
    public static class AckRealTimeInventory {
        public byte FREQ;
        public byte FreqAnt;
        public short PC;
        public byte[] EPC;
        public byte[] TID;
        public byte RSSI;
        public short Phase;

        @Override
        public String toString() {
            return "AckRealTimeInventory{" +
                    "FREQ=" + FREQ +
                    ",ANT=" + FreqAnt +
                    ",Freq=" + FREQ +
                    ",PC=" + PC +
                    ",EPC=" + SDK.arrayToText(EPC) +
                    ",RSSI=" + RSSI +
                    '}';
        }
    }

    public static class AckIso18000_6b_inventory {
        public byte AntID;
        public byte[] UID;

        @Override
        public String toString() {
            return "AckIso18000_6b_inventory{" +
                    "AntID=" + AntID +
                    ",UID=" + SDK.arrayToText(UID) +
                    '}';
        }
    }

    public static class AckIso18000_6b_read {
        public byte AntID;
        public byte[] Data;

        @Override
        public String toString() {
            return "AckIso18000_6b_read{" +
                    "AntID=" + AntID +
                    ", Data=" + SDK.arrayToText(Data) +
                    '}';
        }
    }

    public static class AckIso18000_6b_write {
        public byte AntID;
        public byte WrittenCount;

        @Override
        public String toString() {
            return "AckIso18000_6b_write{" +
                    "AntID=" + AntID +
                    ", WrittenCount=" + WrittenCount +
                    '}';
        }
    }

    public static class AckIso18000_6b_lock {
        public byte AntID;
        public byte Status;

        @Override
        public String toString() {
            return "AckIso18000_6b_lock{" +
                    "AntID=" + AntID +
                    ", Status=" + Status +
                    '}';
        }
    }

    public static class AckIso18000_6b_query_lock {
        public byte AntID;
        public byte QueryAddress;

        @Override
        public String toString() {
            return "AckIso18000_6b_query_lock{" +
                    "AntID=" + AntID +
                    ", QueryAddress=" + QueryAddress +
                    '}';
        }
    }


}
