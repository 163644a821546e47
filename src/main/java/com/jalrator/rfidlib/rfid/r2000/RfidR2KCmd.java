/*
 * Builds the byte frames a reader of this protocol accepts, and picks which frame to send for each
 * generic reader action. The static cmd_* methods append their parameters to a ByteStream and hand
 * the bytes to make_cmd. make_cmd wraps them with a head byte, a length byte, the shared static
 * mAddress, the command code and a trailing two's-complement checksum. The overridden rfid_*
 * methods take the BaseCmd interface and choose a builder from mInventoryType and the owning
 * reader's settings, channel count and antenna checks. Only byte arrays are returned; sending them
 * and parsing replies happen elsewhere.
 */
package com.jalrator.rfidlib.rfid.r2000;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.sets.DefRegion;
import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.sets.EInventoryType;
import com.jalrator.rfidlib.rfid.sets.ELockArea;
import com.jalrator.rfidlib.rfid.sets.ELockType;
import com.jalrator.rfidlib.rfid.sets.ERegion;
import com.jalrator.rfidlib.rfid.sets.ESession;
import com.jalrator.rfidlib.rfid.sets.ETarget;

/**
 * Each rfid_* call returns a complete frame ready to write to the port, or null from rfid_write
 * when data is null; mInventoryType decides how inventory and stop are expressed.
 */
public class RfidR2KCmd extends BaseCmd {
    /**
     * Upper output power reported through rfid_get_power_max; nothing in this class clamps values
     * passed to rfid_set_tx_power against it.
     */
    public static final int LIMIT_POWER_MAX = 33;
    /**
     * First byte of every frame built by make_cmd.
     */
    static final int RFID_R2K_CMD_HEAD = 0xA0;
    //System settings
    static final int CMD_R2K_RESET = 0x70;
    /**
     * Command codes occupy the fourth byte of a frame; toText maps each of them back to a label,
     * and unknown codes fall to its default text.
     */
    static final int CMD_R2K_SET_UART_BAUDRATE = 0X71;
    static final int CMD_R2K_GET_FIRMWARE_VERSION = 0X72;
    static final int CMD_R2K_SET_READER_ADDRESS = 0X73;
    static final int CMD_R2K_SET_WORK_ANTENNA = 0X74;
    static final int CMD_R2K_GET_WORK_ANTENNA = 0X75;
    static final int CMD_R2K_SET_OUTPUT_POWER = 0X76;
    static final int CMD_R2K_GET_OUTPUT_POWER = 0x77;
    static final int CMD_R2K_SET_FREQUENCY_REGION = 0X78;
    static final int CMD_R2K_GET_FREQUENCY_REGION = 0x79;
    static final int CMD_R2K_SET_BEEPER_MODE = 0x7A;
    static final int CMD_R2K_GET_READER_TEMPERATURE = 0X7B;
    static final int CMD_R2K_READ_GPIO_VALUE = 0X60;
    static final int CMD_R2K_WRITE_GPIO_VALUE = 0X61;
    static final int CMD_R2K_SET_ANT_CONNECTION_DETECTOR = 0X62;
    static final int CMD_R2K_GET_ANT_CONNECTION_DETECTOR = 0X63;
    static final int CMD_R2K_SET_TEMPORARY_OUTPUT_POWER = 0X66;
    static final int CMD_R2K_SET_READER_IDENTIFIER = 0X67;
    static final int CMD_R2K_GET_READER_IDENTIFIER = 0X68;
    static final int CMD_R2K_SET_RF_LINK_PROFILE = 0X69;
    static final int CMD_R2K_GET_RF_LINK_PROFILE = 0X6A;
    static final int CMD_R2K_GET_RF_PORT_RETURN_LOSS = 0X7E;
    //inventory
    static final int CMD_R2K_INVENTORY = 0X80;
    static final int CMD_R2K_READ = 0X81;
    static final int CMD_R2K_WRITE = 0X82;
    static final int CMD_R2K_BLOCK_WRITE = 0X94;
    static final int CMD_R2K_LOCK = 0X83;
    static final int CMD_R2K_KILL = 0X84;
    static final int CMD_R2K_SET_ACCESS_EPC_MATCH = 0X85;
    static final int CMD_R2K_GET_ACCESS_EPC_MATCH = 0X86;
    static final int CMD_R2K_REAL_TIME_INVENTORY = 0x89;
    static final int CMD_R2K_FAST_SWITCH_ANT_INVENTORY = 0x8A;
    static final int CMD_R2K_CUSTOMIZED_SESSION_TARGET_INVENTORY = 0x8B;
    /**
     * The three fast-TID codes set the option without saving, set it and save it, or query it.
     */
    static final int CMD_R2K_SET_IMPINJ_FAST_TID = 0x8C;
    static final int CMD_R2K_SET_AND_SAVE_IMPINJ_FAST_TID = 0x8D;
    static final int CMD_R2K_GET_IMPINJ_FAST_TID = 0x8E;
    //iso18000-6b
    static final int CMD_R2K_ISO18000_6B_INVENTORY = 0XB0;
    static final int CMD_R2K_ISO18000_6B_READ_TAG = 0XB1;
    static final int CMD_R2K_ISO18000_6B_WRITE_TAG = 0XB2;
    static final int CMD_R2K_ISO18000_6B_LOCK_TAG = 0XB3;
    static final int CMD_R2K_ISO18000_6B_QUERY_LOCK_TAG = 0XB4;
    //inventory buffer
    static final int CMD_R2K_GET_INVENTORY_BUFFER = 0x90;
    static final int CMD_R2K_GET_AND_RESET_INVENTORY_BUFFER = 0x91;
    static final int CMD_R2K_GET_INVENTORY_BUFFER_TAG_COUNT = 0x92;
    static final int CMD_R2K_RESET_INVENTORY_BUFFER = 0x93;
    /**
     * Because this is true, the guarded System.out traces in the builders always print.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = "RfidR2KCmd";
    /**
     * Maximum EPC length in bytes that cmd_set_access_epc_match sends; longer masks are cut to
     * this size.
     */
    private static final int RFID_BLOCK_SIZE = 32;
    /**
     * Placed in the antenna list of a fast-switch frame for any channel that must be skipped, and
     * for every channel when stopping.
     */
    private static final int RFID_INVALID_ANT = 0x3f;  //0x3f-天线编号无效（保留）
    /**
     * One static buffer shared by every caller and every instance; each truncated EPC overwrites
     * its whole contents.
     */
    private static final byte[] shortBlockEpc = new byte[RFID_BLOCK_SIZE];
    private final int[] arrayFreqMap = {865000, 865000, 865000, 865000, 865000, 865000, 865000};
    //其他的私有变量，尽量少定义

    public RfidR2KCmd(BaseReader reader) {
        // Fast antenna switching is the default inventory mode until something changes
        // mInventoryType.
        super(reader);
        mInventoryType = EInventoryType.INVENTORY_TYPE_FAST_SWITCH;
    }
//===========================static================================//

    static byte checksum(byte[] array, int start, int len) {
        // Sums the bytes as unsigned values and returns the two's complement of the low byte, so
        // all bytes plus the checksum add to zero mod 256. Example with address 0x01: A0 03 01 70
        // sums to 0x114, and (~0x114+1)&0xff is 0xEC, since 0x14+0xEC wraps to 0x00.
        int d = 0;
        // The bound on array.length means a len that runs past the end simply sums fewer bytes
        // instead of throwing.
        for (int i = 0; i < len && (start + i) < array.length; i++) {
            d += (array[start + i] & 0xff);
        }
        return (byte) ((~d + 1) & 0xff);
    }

    /**
     * Same formula as checksum, but read through a DataPipe window so pipe contents can be summed
     * without copying them out.
     */
    static byte pipe_checksum(DataPipe pipe, int start, int len) {
        int d = 0;

        for (int i = 0; i < len && (start + i) < pipe.size(); i++) {
            d += (pipe.getAt(start + i) & 0xff);
        }
        return (byte) ((~d + 1) & 0xff);
    }

    /**
     * Frame layout: head, length, address, command, len parameter bytes, checksum. For cmd_reset
     * with no parameters this gives five bytes: A0 03 addr 70 sum.
     */
    private static byte[] make_cmd(byte address, byte cmd, byte[] array, int start, int len) {
        int pos = 0;
        // The five extra bytes are head, length, address, command and checksum.
        byte[] buffer = new byte[len + 3 + 2];
        buffer[pos++] = (byte) (0xff & RFID_R2K_CMD_HEAD);  //协议头
        // The length counts address, command, parameters and checksum, not the head or itself; as
        // a single byte it wraps once len exceeds 252.
        buffer[pos++] = (byte) (len + 3);                   //指令长度
        buffer[pos++] = address;           //设备地址
        buffer[pos++] = cmd;                                //执行指令
        if (array != null) {
            // Copies stop at the end of the source array, even if len asks for more.
            for (int i = 0; i < len && (start + i) < array.length; i++) {
                buffer[pos++] = array[start + i];  //参数
            }
        }
        // The checksum covers every byte before its own slot, head included; the slot is the last
        // one when all len parameter bytes were copied.
        buffer[pos] = checksum(buffer, 0, len + 4);         //校验和
        return buffer;
    }

    /**
     * A null parameter array yields a frame with zero parameter bytes; the address always comes
     * from the static mAddress.
     */
    private static byte[] make_cmd(int cmd, byte[] param) {
        if (param != null) {
            return make_cmd(mAddress, (byte) (cmd & 0xff), param, 0, param.length);
        } else {
            return make_cmd(mAddress, (byte) (cmd & 0xff), null, 0, 0);
        }
    }

    private static byte[] make_cmd(int cmd) {
        return make_cmd(mAddress, (byte) (cmd & 0xff), null, 0, 0);
    }

    //==============set&get cmd =======================================================================

    //复位读写器
    public static byte[] cmd_reset() {
        if (DEBUG) System.out.println("cmd_reset()");
        return make_cmd(CMD_R2K_RESET, null);
    }

    /**
     * 设置串口通讯波特率
     *
     * @param baud -波特率代码
     */
    public static byte[] cmd_set_uart_baudrate(int baud) {
        ByteStream bs = new ByteStream(0);
        // Only the low byte of the baud code is sent.
        bs.putMsb((byte) baud);
        if (DEBUG) System.out.println("cmd_set_uart_baudrate(" + baud + ")");
        return make_cmd(CMD_R2K_SET_UART_BAUDRATE, bs.getData());
    }

    /**
     * 读取读写器固件版本
     */
    public static byte[] cmd_get_firmware_version() {
        if (DEBUG) System.out.println("cmd_get_firmware_version()");
        return make_cmd(CMD_R2K_GET_FIRMWARE_VERSION, null);
    }

    public static byte[] cmd_set_reader_address(int address) {

        byte[] array = {
                (byte) address
        };
        if (DEBUG) System.out.println("cmd_set_reader_address(" + address + ")");
        return make_cmd(CMD_R2K_SET_READER_ADDRESS, array);
    }

    /**
     * 设定当前天线
     *
     * @param ant 天线号
     */
    public static byte[] cmd_set_work_antenna(int ant) {
        byte[] array = {
                (byte) ant
        };
        if (DEBUG) System.out.println("cmd_set_work_antenna(" + ant + ")");
        return make_cmd(CMD_R2K_SET_WORK_ANTENNA, array);
    }

    /**
     * 查询当前工作天线
     */
    public static byte[] cmd_get_work_antenna() {
        return make_cmd(CMD_R2K_GET_WORK_ANTENNA);
    }

    //每个通道一个输出功率值
    public static byte[] cmd_set_output_power(int[] powers) {
        // Each channel gets one byte holding the low 8 bits of its power, so 30 becomes 0x1E and
        // 300 becomes 0x2C. An empty array throws at the debug print, which reads powers[0].
        byte[] array = new byte[powers.length];

        if (DEBUG) System.out.println("cmd_set_output_power(" + powers[0] + ")");

        for (int i = 0; i < array.length; i++) {
            array[i] = (byte) (powers[i] & 0xff);
        }

        return make_cmd(CMD_R2K_SET_OUTPUT_POWER, array);
    }

    /**
     * 查询当前输出功率
     */
    public static byte[] cmd_get_output_power() {
        return make_cmd(CMD_R2K_GET_OUTPUT_POWER, null);
    }

    /**
     * 设置工作频率范围
     *
     * @param region     1=FCC, 2=ETSI, 3=CHN
     * @param start_freq 起始频点序号
     * @param end_freq   结束频点序号
     */
    public static byte[] cmd_set_frequency_region(int region, int start_freq, int end_freq) {
        // Sends the region code and the start and end frequency point indices, one byte each, in
        // the index space of FreqToIndex.
        ByteStream bs = new ByteStream(0);
        bs.putMsb((byte) region);
        bs.putMsb((byte) start_freq);
        bs.putMsb((byte) end_freq);
        if (DEBUG)
            System.out.println("cmd_set_freq_region(region:" + region + ",start_freq:" + start_freq + ",end_freq:" + end_freq + ")");

        return make_cmd(CMD_R2K_SET_FREQUENCY_REGION, bs.getData());
    }

    /**
     * 自定义频率范围
     *
     * @param Region       区域代码
     * @param FreqSpace    频点间隔
     * @param FreqQuantity 频点数量
     * @param StartFreq    起始频率，3字节，高位在前
     */
    public static byte[] cmd_set_frequency_cust(int Region, int FreqSpace, int FreqQuantity, int StartFreq) {
        // Parameters are region, spacing, point count, then the start frequency as three bytes
        // with the high byte first; 902000 goes out as 0D C3 70. The frame uses the same command
        // code as cmd_set_frequency_region, and only the parameter layout differs.
        ByteStream bs = new ByteStream(0);
        bs.putMsb((byte) Region);
        bs.putMsb((byte) FreqSpace);
        bs.putMsb((byte) FreqQuantity);
        bs.putMsb((byte) ((StartFreq >> 16) & 0xff));//MSB
        bs.putMsb((byte) ((StartFreq >> 8) & 0xff));//MSB
        bs.putMsb((byte) ((StartFreq >> 0) & 0xff));//LSB
        // This trace goes to stderr whether or not DEBUG is set.
        System.err.print("cmd_set_freq_cust(Region:" + Region + ",Space:" + FreqSpace + ",Quantity:" + FreqQuantity + ",Start:" + StartFreq + ")\n");
        return make_cmd(CMD_R2K_SET_FREQUENCY_REGION, bs.getData());
    }

    /**
     * 设置蜂鸣器状态
     */
    public static byte[] cmd_set_beeper_mode(int mode) {
        byte[] array = {
                (byte) mode
        };
        if (DEBUG) System.out.println("cmd_set_beeper_mode(mode:" + mode + ")");
        return make_cmd(CMD_R2K_SET_BEEPER_MODE, array);
    }

    /**
     * 查询当前设备的工作温度
     */
    public static byte[] cmd_get_reader_temperature() {
        return make_cmd(CMD_R2K_GET_READER_TEMPERATURE, null);
    }

    /**
     * 读取GPIO高低电平
     */
    public static byte[] cmd_read_gpio_value() {
        return make_cmd(CMD_R2K_READ_GPIO_VALUE, null);
    }

    /**
     * 设置GPIO高低电平
     */
    public static byte[] cmd_write_gpio_value(int Gpio, int Value) {
        // GPIO number and level are each cut to one byte.
        byte[] array = {
                (byte) Gpio, (byte) Value
        };
        return make_cmd(CMD_R2K_WRITE_GPIO_VALUE, array);
    }

    /**
     * 设置天线连接检测器状态
     */
    public static byte[] cmd_set_ant_connection_detector(int DetectorSensitivity) {
        byte[] array = {
                (byte) DetectorSensitivity
        };
        return make_cmd(CMD_R2K_SET_ANT_CONNECTION_DETECTOR, array);
    }

    /**
     * 设置读写器临时射频输出功率
     *
     * @param power - 输出功率
     */
    public static byte[] cmd_set_temporary_output_power(int power) {
        byte[] array = {
                (byte) power
        };
        return make_cmd(CMD_R2K_SET_TEMPORARY_OUTPUT_POWER, array);
    }

    //设置读写器识别码
    public static byte[] cmd_set_reader_identifier(byte[] array) {
        // The identifier bytes are sent unchanged; null produces a frame with no parameters.
        return make_cmd(CMD_R2K_SET_READER_IDENTIFIER, array);
    }

    //读取读写器识别码
    public static byte[] cmd_get_reader_identifier() {
        return make_cmd(CMD_R2K_GET_READER_IDENTIFIER, null);
    }

    //设置射频链路的通讯速率
    public static byte[] cmd_set_rf_link_profile(int ProfileID) {
        byte[] array = {
                (byte) ProfileID
        };
        return make_cmd(CMD_R2K_SET_RF_LINK_PROFILE, array);
    }

    //读取射频链路的通讯速率
    public static byte[] cmd_get_rf_link_profile() {
        return make_cmd(CMD_R2K_GET_RF_LINK_PROFILE, null);
    }

    //测量天线端口的回波损耗
    public static byte[] cmd_get_rf_port_return_loss() {
        return make_cmd(CMD_R2K_GET_RF_PORT_RETURN_LOSS, null);
    }


    /**
     * The repeat count is sent as one byte, so values above 255 keep only their low 8 bits.
     */
    public static byte[] cmd_get_inventory_buffer(int repeat) {

        ByteStream bs = new ByteStream(0);

        bs.putMsb((byte) repeat);
        return make_cmd(CMD_R2K_GET_INVENTORY_BUFFER, bs.getData());
    }

    /**
     * The bank is sent as its EBank ordinal, so the enum's declaration order must match the
     * device's bank codes. Unlike cmd_write, the password comes after bank, offset and length.
     */
    public static byte[] cmd_read(int Password, EBank Bank, byte Offset, byte Lenght) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb((byte) (Bank.ordinal()));
        bs.putMsb(Offset);//Offset为块偏移，单位为字
        bs.putMsb(Lenght);//Lenght为读取的数据块数量（长度），单位为字
        bs.putMsb(Password);
        return make_cmd(CMD_R2K_READ, bs.getData());
    }

    /**
     * 写标签
     *
     * @param Password 访问密码
     * @param Bank     存储区
     * @param Offset   Offset为块偏移，单位为字
     * @param Lenght   Length为写入的数据块数量（长度），单位为字
     * @param Data     写入数据
     */
    public static byte[] cmd_write(int Password, EBank Bank, byte Offset, byte Lenght, byte[] Data) {
        // The password is written first here, then bank ordinal, word offset, word count and the
        // data bytes.
        ByteStream bs = new ByteStream(0);
        bs.putMsb(Password);
        bs.putMsb((byte) (Bank.ordinal()));
        bs.putMsb(Offset);
        bs.putMsb(Lenght);
        bs.putMsb(Data);
        return make_cmd(CMD_R2K_WRITE, bs.getData());
    }

    /**
     * 锁定/解锁标签
     *
     * @param PassWord 密码
     * @param Area     区域
     * @param Type     锁定还是解锁
     */
    public static byte[] cmd_lock(int PassWord, ELockArea Area, ELockType Type) {
        // Area and lock type are sent as enum ordinals, so ELockArea and ELockType order fixes the
        // codes on the wire.
        ByteStream bs = new ByteStream(0);
        bs.putMsb(PassWord);
        bs.putMsb((byte) Area.ordinal());
        bs.putMsb((byte) Type.ordinal());
        return make_cmd(CMD_R2K_LOCK, bs.getData());
    }

    public static byte[] cmd_kill(int KillPassword) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb(KillPassword);
        return make_cmd(CMD_R2K_KILL, bs.getData());
    }

    // Mode 0x00=匹配EPC, 0x01=取消匹配; EPC超过块长度时截断
    public static byte[] cmd_set_access_epc_match(byte mode, byte[] epc) {
        // An EPC longer than 32 bytes has its first 32 copied into the shared buffer and only
        // those are sent; an EPC of exactly 32 bytes or fewer is sent as given. With null, only
        // the mode and a zero length are sent.
        ByteStream bs = new ByteStream(0);
        if (epc != null) {
            if (epc.length > shortBlockEpc.length) {
                System.arraycopy(epc, 0, shortBlockEpc, 0, shortBlockEpc.length);
                epc = shortBlockEpc;
            }
            bs.putMsb(mode);
            // The length byte gives the EPC size in bytes after any truncation.
            bs.putMsb((byte) (epc.length & 0xff));
            bs.putMsb(epc);
        } else {
            bs.putMsb(mode);
            bs.putMsb((byte) 0);
        }
        return make_cmd(CMD_R2K_SET_ACCESS_EPC_MATCH, bs.getData());
    }

    public static byte[] cmd_get_access_epc_match() {
        return make_cmd(CMD_R2K_GET_ACCESS_EPC_MATCH, null);
    }

    public static byte[] cmd_real_time_inventory(int repeat) {
        ByteStream bs = new ByteStream(0);

        // Low byte of the repeat count only.
        bs.putMsb((byte) repeat);

        return make_cmd(CMD_R2K_REAL_TIME_INVENTORY, bs.getData());
    }

    /**
     * 多个天线循环盘存
     */
    private static byte[] cmd_fast_switch_ant_inventory(int[] Ants, int[] Stays, int Interval, int Repeat) {
        // Writes one antenna/stay pair per position, stopping at the shorter of the two arrays,
        // then the interval and repeat bytes. Two channels give 2×2+2 = 6 parameter bytes.
        ByteStream bs = new ByteStream(0);
        for (int i = 0; i < Ants.length && i < Stays.length; i++) {
            //InventoryScanTime
            bs.putMsb((byte) Ants[i]);
            bs.putMsb((byte) Stays[i]);
        }

        bs.putMsb((byte) Interval);
        bs.putMsb((byte) Repeat);
        return make_cmd(CMD_R2K_FAST_SWITCH_ANT_INVENTORY, bs.getData());
    }


    /**
     * 自定义Session和Target盘存
     */
    private static byte[] cmd_customized_session_target_inventory(ESession session, ETarget target, int repeat) {
        ByteStream bs = new ByteStream(0);
        // Session and target go out as enum ordinals, followed by the repeat byte.
        bs.putMsb((byte) session.ordinal());
        bs.putMsb((byte) target.ordinal());
        bs.putMsb((byte) repeat);
        return make_cmd(CMD_R2K_CUSTOMIZED_SESSION_TARGET_INVENTORY, bs.getData());
    }


    public static byte[] cmd_set_impinj_fast_tid(boolean fastTID) {
        ByteStream bs = new ByteStream(0);
        // true sends the byte 0x8D and false sends 0x00.
        if (fastTID) bs.putMsb((byte) (0x8D));
        else bs.putMsb((byte) (0x00));

        if (DEBUG) System.out.println("cmd_set_impinj_fast_tid(fastTID:" + fastTID + ")");
        return make_cmd(CMD_R2K_SET_IMPINJ_FAST_TID, bs.getData());
    }

    public static byte[] cmd_set_and_save_impinj_fast_tid(int fastTID) {
        ByteStream bs = new ByteStream(0);
        // Unlike the unsaved variant, the caller's value is sent as a raw byte with no boolean
        // mapping.
        bs.putMsb((byte) fastTID);
        return make_cmd(CMD_R2K_SET_AND_SAVE_IMPINJ_FAST_TID, bs.getData());
    }

    public static byte[] cmd_get_impinj_fast_tid() {
        return make_cmd(CMD_R2K_GET_IMPINJ_FAST_TID, null);
    }


    public static byte[] cmd_iso18000_6b_inventory() {
        return make_cmd(CMD_R2K_ISO18000_6B_INVENTORY, null);
    }

    public static byte[] cmd_iso18000_6b_read(byte[] UID, int StartAddress, int Length) {
        ByteStream bs = new ByteStream(0);
        // The UID bytes come first as given, followed by the start address and the length, each
        // narrowed to short.
        bs.putMsb(UID);
        bs.putMsb((short) StartAddress);
        bs.putMsb((short) Length);
        return make_cmd(CMD_R2K_ISO18000_6B_READ_TAG, bs.getData());
    }

    public static byte[] cmd_iso18000_6b_write(byte[] UID, int StartAddress, int Length, byte[] Data) {
        ByteStream bs = new ByteStream(0);
        // Same layout as the read frame, with the data bytes appended after the length.
        bs.putMsb(UID);
        bs.putMsb((short) StartAddress);
        bs.putMsb((short) Length);
        bs.putMsb(Data);
        return make_cmd(CMD_R2K_ISO18000_6B_WRITE_TAG, bs.getData());
    }

    public static byte[] cmd_iso18000_6b_lock(byte[] UID, int LockAddress) {
        ByteStream bs = new ByteStream(0);
        // The UID is followed by the lock address narrowed to short; the query frame uses the same
        // layout under a different code.
        bs.putMsb(UID);
        bs.putMsb((short) LockAddress);
        return make_cmd(CMD_R2K_ISO18000_6B_LOCK_TAG, bs.getData());
    }

    public static byte[] cmd_iso18000_6b_query_lock(byte[] UID, int LockAddress) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb(UID);
        bs.putMsb((short) LockAddress);
        return make_cmd(CMD_R2K_ISO18000_6B_QUERY_LOCK_TAG, bs.getData());
    }

    public static byte[] cmd_get_inventory_buffer() {
        // Sends no repeat byte, unlike the overload that takes a repeat count.
        return make_cmd(CMD_R2K_GET_INVENTORY_BUFFER, null);
    }

    public static byte[] cmd_get_and_reset_inventory_buffer() {
        return make_cmd(CMD_R2K_GET_AND_RESET_INVENTORY_BUFFER, null);
    }

    public static byte[] cmd_get_inventory_buffer_tag_count() {
        return make_cmd(CMD_R2K_GET_INVENTORY_BUFFER_TAG_COUNT, null);
    }

    public static byte[] cmd_reset_inventory_buffer() {
        return make_cmd(CMD_R2K_RESET_INVENTORY_BUFFER, null);
    }

    /**
     * FreqIndex=0-6，865Mhz起，间隔0.5Mhz
     * FreqIndex=7-59，902Mhz起，间隔0.5Mhz
     *
     * @param index [0,60)
     * @return 频率(kHz)
     */
    private static int FreqFromIndex(int index) {
        // Maps index to kHz in two bands. Index 3 gives 865000+1500 = 866500, and index 10 gives
        // 902000+3*500 = 903500.
        if (index >= 0 && index <= 6) {
            return 865000 + index * 500;
        } else if (index >= 7 && index <= 59) {
            return 902000 + (index - 7) * 500;
        }

        // Out-of-range input returns 0 for negatives and 59 for anything above 59.
        if (index < 0) return 0;
        else if (index > 59) return 59;

        return 0;
    }

    int FreqToIndex(int freq) {
        // Inverse of FreqFromIndex, clamped to 0..59. 866000 gives (1000/500) = 2, and 915000
        // gives 26+7 = 33. 880000 falls in the gap between bands and maps to 7, the first index of
        // the upper band, and values at or above 928000 map to 59.
        if (freq <= 865000) return 0;
        else if (freq >= 928000) return 59;
        else if (freq > 868000 && freq < 902000) return 7;
        else if (freq <= 868000) return (freq - 865000) / 500;
        else if (freq >= 902000) return (freq - 902000) / 500 + 7;
        return 0;
    }


    //============================== overwrite functions ==============================//
    @Override
    public int rfid_get_power_max() {
        return LIMIT_POWER_MAX;
    }

    /**
     * 查找CMD原文
     */
    @Override
    public String toText(int btCmd) {
        // Returns a Chinese label for a command code; write and block write share one label, and
        // any unlisted code gets the default text.
        switch (btCmd) {
            //system
            case CMD_R2K_RESET:
                return "复位读写器";
            case CMD_R2K_SET_UART_BAUDRATE:
                return "设置串口通讯波特率";
            case CMD_R2K_GET_FIRMWARE_VERSION:
                return "读取读写器固件版本";
            case CMD_R2K_SET_READER_ADDRESS:
                return "设置读写器地址";
            case CMD_R2K_SET_WORK_ANTENNA:
                return "设置读写器工作天线";
            case CMD_R2K_GET_WORK_ANTENNA:
                return "查询当前天线工作天线";
            case CMD_R2K_SET_OUTPUT_POWER:
                return "设置读写器射频输出功率";
            case CMD_R2K_GET_OUTPUT_POWER:
                return "查询读写器当前输出功率";
            case CMD_R2K_SET_FREQUENCY_REGION:
                return "设置读写器工作频率范围";
            case CMD_R2K_GET_FREQUENCY_REGION:
                return "查询读写器工作频率范围";
            case CMD_R2K_SET_BEEPER_MODE:
                return "设置蜂鸣器状态";
            case CMD_R2K_GET_READER_TEMPERATURE:
                return "查询当前设备的工作温度";
            case CMD_R2K_READ_GPIO_VALUE:
                return "读取GPIO电平";
            case CMD_R2K_WRITE_GPIO_VALUE:
                return "设置GPIO电平";
            case CMD_R2K_SET_ANT_CONNECTION_DETECTOR:
                return "设置天线连接检测器状态";
            case CMD_R2K_GET_ANT_CONNECTION_DETECTOR:
                return "读取天线连接检测器状态";
            case CMD_R2K_SET_TEMPORARY_OUTPUT_POWER:
                return "设置读写器临时射频输出功率";
            case CMD_R2K_SET_READER_IDENTIFIER:
                return "设置读写器识别码";
            case CMD_R2K_GET_READER_IDENTIFIER:
                return "读取读写器识别码";
            case CMD_R2K_SET_RF_LINK_PROFILE:
                return "设置射频链路的通讯速率";
            case CMD_R2K_GET_RF_LINK_PROFILE:
                return "读取射频链路的通讯速率";
            case CMD_R2K_GET_RF_PORT_RETURN_LOSS:
                return "测量天线端口的回波损耗";

            //inventory
            case CMD_R2K_INVENTORY:
                return "盘存标签";
            case CMD_R2K_READ:
                return "读标签";
            case CMD_R2K_WRITE:
            case CMD_R2K_BLOCK_WRITE:
                return "写标签";
            case CMD_R2K_LOCK:
                return "锁定标签";
            case CMD_R2K_KILL:
                return "灭活标签";
            case CMD_R2K_SET_ACCESS_EPC_MATCH:
                return "匹配ACCESS操作的EPC号";
            case CMD_R2K_GET_ACCESS_EPC_MATCH:
                return "查询匹配的EPC状态";
            case CMD_R2K_REAL_TIME_INVENTORY:
                return "实时盘存标签";
            case CMD_R2K_FAST_SWITCH_ANT_INVENTORY:
                return "快速轮询多个天线盘存标签";
            case CMD_R2K_CUSTOMIZED_SESSION_TARGET_INVENTORY:
                return "自定义Session和Target盘存";
            case CMD_R2K_SET_IMPINJ_FAST_TID:
                return "设置Monza标签快速读TID(不保存)";
            case CMD_R2K_SET_AND_SAVE_IMPINJ_FAST_TID:
                return "设置Monza标签快速读TID";
            case CMD_R2K_GET_IMPINJ_FAST_TID:
                return "查询当前的快速TID设置";

            //iso18000-6b
            case CMD_R2K_ISO18000_6B_INVENTORY:
                return "盘存18000-6B标签";
            case CMD_R2K_ISO18000_6B_READ_TAG:
                return "读18000-6B标签";
            case CMD_R2K_ISO18000_6B_WRITE_TAG:
                return "写18000-6B标签";
            case CMD_R2K_ISO18000_6B_LOCK_TAG:
                return "锁定18000-6B标签";
            case CMD_R2K_ISO18000_6B_QUERY_LOCK_TAG:
                return "查询18000-6B标签";

            //inventory buffer
            case CMD_R2K_GET_INVENTORY_BUFFER:
                return "提取标签数据保留缓存备份";
            case CMD_R2K_GET_AND_RESET_INVENTORY_BUFFER:
                return "提取标签数据并删除缓存";
            case CMD_R2K_GET_INVENTORY_BUFFER_TAG_COUNT:
                return "查询缓存中已读标签个数";
            case CMD_R2K_RESET_INVENTORY_BUFFER:
                return "清空标签数据缓存";

        }
        return "未知操作";
    }

    @Override
    public byte[] rfid_init() {
        // Initialisation is only a baud-rate frame with code 4; nothing else is configured here.
        return cmd_set_uart_baudrate(4);
    }

    @Override
    public byte[] rfid_reset() {
        return cmd_reset();
    }

    @Override
    public byte[] rfid_inventory(int rep) {
        // The inventory frame depends on mInventoryType, and rep becomes the repeat byte of
        // whichever builder is chosen.
        switch (mInventoryType) {
            case INVENTORY_TYPE_REAL:
                return cmd_real_time_inventory(rep);
            case INVENTORY_TYPE_SESSION:
                return cmd_customized_session_target_inventory(reader.set.session_mode, reader.set.session_target, rep);
            case INVENTORY_TYPE_FAST_SWITCH: {
                // inventory_times becomes the stay value for every antenna, so all antennas dwell
                // equally.
                int tm = reader.set.inventory_times;
                int ch = reader.getChannels();

                // With more than one channel, each channel index passed by checkAntennas is
                // listed, and the others are replaced by the invalid marker so the reader skips
                // them. A single channel falls back to session or real-time inventory, depending
                // on session_onoff.
                if (reader.getChannels() > 1) {
                    int[] ants = new int[ch];
                    int[] stays = new int[ch];

                    for (int i = 0; i < ch; i++) {
                        ants[i] = reader.checkAntennas(i) ? i : RFID_INVALID_ANT;
                        stays[i] = tm;
                    }
                    return cmd_fast_switch_ant_inventory(ants, stays, reader.set.sw_interval, rep);
                } else {
                    if (reader.set.session_onoff)
                        return cmd_customized_session_target_inventory(reader.set.session_mode, reader.set.session_target, rep);
                    else
                        return cmd_real_time_inventory(rep);
                }
            }
            case INVENTORY_TYPE_BUFFER:
                // Buffer mode ignores rep and fetches the buffered tags while clearing the buffer.
                return cmd_get_and_reset_inventory_buffer();
            default:
                return cmd_real_time_inventory(rep);
        }
    }

    @Override
    public byte[] rfid_ninventory(int n) {
        return rfid_inventory(n);
    }

    @Override
    public byte[] rfid_stop() {
        // Stopping in real-time, session or buffer mode, and in any unlisted mode, is done by
        // resetting the reader.
        switch (mInventoryType) {
            case INVENTORY_TYPE_REAL:
            case INVENTORY_TYPE_SESSION:
            case INVENTORY_TYPE_BUFFER:
                return cmd_reset();
            case INVENTORY_TYPE_FAST_SWITCH: {
                // For multiple channels the stop frame is a fast-switch inventory with every
                // antenna marked invalid, stay 1, repeat 1, and inventory_times placed in the
                // interval slot. A single channel instead sends a real-time inventory with repeat
                // 0xff.
                int rep = 1;
                int invTime = reader.set.inventory_times;
                int ch = reader.getChannels();

                if (reader.getChannels() > 1) {
                    int[] ants = new int[ch];
                    int[] stays = new int[ch];
                    //关闭天线
                    for (int i = 0; i < ch; i++) {
                        ants[i] = RFID_INVALID_ANT;
                        stays[i] = 1;
                    }
                    return cmd_fast_switch_ant_inventory(ants, stays, invTime, rep);
                } else {
                    return cmd_real_time_inventory(0xff);
                }
            }
            default:
                return cmd_reset();
        }
    }

    @Override
    public byte[] rfid_set_select(EBank Bank, int Pos, byte[] Mask) {
        // Only an EPC-bank mask sets a match, as mode 0. Any other bank or a null mask sends mode
        // 0x01 to cancel matching, and Pos is never used.
        if (Bank == EBank.BANK_EPC && Mask != null)
            return cmd_set_access_epc_match((byte) 0, Mask);
        else
            return cmd_set_access_epc_match((byte) 0x01, null);
    }

    @Override
    public byte[] rfid_get_select() {
        return cmd_get_access_epc_match();
    }

    @Override
    public byte[] rfid_read(int Password, EBank Bank, int Pos, int Len) {
        // The bank is kept in mBank, and byte position and length become word counts by halving;
        // odd values round down, so Pos 5 and Len 7 give offset 2 and 3 words.
        mBank = Bank;
        return cmd_read(Password, Bank, (byte) (Pos / 2), (byte) (Len / 2));
    }

    @Override
    public byte[] rfid_write(int Password, EBank Bank, int Pos, byte[] data) {
        // Null data returns null rather than a frame.
        if (data == null) return null;

        // Data and position go through checkEpcData and checkEpcPos first. The word count is taken
        // from the returned data length, halved and rounded down, while every returned byte is
        // still appended.
        byte[] pData = checkEpcData(Bank, Pos, data);
        Pos = checkEpcPos(Bank, Pos);

        return cmd_write(Password, Bank, (byte) (Pos / 2), (byte) (pData.length / 2), pData);
    }

    @Override
    public byte[] rfid_lock(int Password, ELockArea Area, ELockType Type) {
        return cmd_lock(Password, Area, Type);
    }

    @Override
    public byte[] rfid_kill(int Password) {
        return cmd_kill(Password);
    }

    @Override
    public byte[] rfid_set_tx_power(int power) {
        // The same power is used for every channel; a reader reporting zero channels leads to the
        // empty-array case in cmd_set_output_power.
        int ch = reader.getChannels();
        int[] powers = new int[ch];

        for (int i = 0; i < ch; i++) {
            powers[i] = power;
        }

        return cmd_set_output_power(powers);
    }

    @Override
    public byte[] rfid_get_tx_power() {
        return cmd_get_output_power();
    }

    @Override
    public byte[] rfid_set_gpio(int gpio, int hilo) {
        return cmd_write_gpio_value(gpio, hilo);
    }

    // 已知区域使用固定的频点序号范围，其他区域按自定义频率设置
    @Override
    public byte[] rfid_set_region(ERegion r) {
        // Region codes 1 to 3 go to the device as fixed index ranges; code 4 means a custom band
        // built from DefRegion.
        final int REGION_FCC = 1;
        final int REGION_ETSI = 2;
        final int REGION_CHN = 3;
        final int REGION_ALL = 4;
        int n = REGION_ALL;
        int freqMin = 860000;
        int freqMax = 960000;

        // The chosen region is stored in the reader settings before any frame is built.
        reader.getSet().region = r;
        DefRegion re = new DefRegion(r);

        System.err.printf("min:%d,max:%d\n", re.freqStart, re.freqEnd);

        switch (r) {
            case REGION_CHINA_800:
                n = REGION_CHN;
                // The values from FreqToIndex are replaced by fixed indices right after. Here 0..6
                // covers 865000 to 868000 kHz through FreqFromIndex.
                freqMin = FreqToIndex(re.freqStart * 1000);
                freqMax = FreqToIndex(re.freqEnd * 1000);

                freqMin = 0;
                freqMax = 6;
                break;
            case REGION_CHINA_900:
                n = REGION_CHN;
                freqMin = FreqToIndex(re.freqStart * 1000);
                freqMax = FreqToIndex(re.freqEnd * 1000);

                // Indices 43..53 give 920000 to 925000 kHz: 902000 + (43-7)*500 and 902000 +
                // (53-7)*500.
                freqMin = 43;
                freqMax = 53;
                break;
            case REGION_USA:
                n = REGION_FCC;
                freqMin = FreqToIndex(re.freqStart * 1000);
                freqMax = FreqToIndex(re.freqEnd * 1000);

                // Indices 7..59 span 902000 to 928000 kHz.
                freqMin = 7;
                freqMax = 59;
                break;
            case REGION_EROUP:
                n = REGION_ETSI;
                freqMin = FreqToIndex(re.freqStart * 1000);
                freqMax = FreqToIndex(re.freqEnd * 1000);

                // Same 0..6 range as the China 800 case, so both regions cover the same points
                // with different region codes.
                freqMin = 0;
                freqMax = 6;
                break;
            default:
                n = REGION_ALL;
                // DefRegion bounds are multiplied by 1000 and used directly as frequencies, not as
                // indices.
                freqMin = re.freqStart * 1000;
                freqMax = re.freqEnd * 1000;
                break;
        }

        System.err.printf("min:%d,max:%d\n", freqMin, freqMax);

        if (n == REGION_ALL) {
            // Counts the 500 kHz points from bound to bound, e.g. 902000 to 928000 gives 53.
            int tot = (freqMax - freqMin) / 500 + 1;
            // Spacing code 50 is fixed; the point count and start frequency come from the bounds.
            // A 860000..960000 band gives 201 points, which still fits in the single count byte.
            return cmd_set_frequency_cust(n, 50, tot, freqMin);
        } else return cmd_set_frequency_region(n, freqMin, freqMax);
    }

    @Override
    public byte[] rfid_set_antenna(int ant) {
        // Selects a single working antenna; the fast-switch inventory frames carry their own
        // antenna list instead.
        return cmd_set_work_antenna(ant);
    }
}
