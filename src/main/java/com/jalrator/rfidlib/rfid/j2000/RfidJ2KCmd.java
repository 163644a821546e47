/*
 * Builds the byte frames a J2000-protocol RFID reader accepts, for tag inventory, read, write,
 * lock, kill and reader settings. Each public builder packs its parameters into a ByteStream and
 * hands the bytes to make_cmd, which adds a length byte, the reader address and the command code
 * in front and a CRC-16 at the end. The rfid_* overrides map the BaseCmd interface onto these
 * builders, taking channel count and inventory settings from the reader. A tag mask stored by
 * rfid_set_select sits in static state shared by every instance, and is appended to later read,
 * write, lock, kill, block, mixed-inventory and real-time-inventory frames until it is replaced.
 * toText turns a command code into a display label.
 */
package com.jalrator.rfidlib.rfid.j2000;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.sets.ELockArea;
import com.jalrator.rfidlib.rfid.sets.ELockType;
import com.jalrator.rfidlib.rfid.sets.ERegion;
import com.jalrator.rfidlib.rfid.sets.ESession;
import com.jalrator.rfidlib.rfid.sets.ETarget;

import java.util.Arrays;

/**
 * Every builder only returns a finished frame and does no I/O itself; an rfid_* method that
 * returns null means there is no frame to send for that request.
 */
public class RfidJ2KCmd extends BaseCmd {
    /**
     * Command codes go into the third byte of each frame (after length and address) and are also
     * the keys toText switches on.
     */
    public static final int CMD_J2K_INVENTORY = 0x01;
    public static final int CMD_J2K_READ = 0x02;
    public static final int CMD_J2K_WRITE = 0x03;
    public static final int CMD_J2K_WRITE_EPC = 0x04;
    public static final int CMD_J2K_KILL = 0x05;
    public static final int CMD_J2K_LOCK = 0x06;
    public static final int CMD_J2K_BLOCK_ERAZE = 0x07;
    public static final int CMD_J2K_LOCK_BY_EPC = 0x08;
    public static final int CMD_J2K_LOCK_BY_NULL = 0x09;
    public static final int CMD_J2K_UNLOCK = 0x0A;
    public static final int CMD_J2K_IS_LOCKED = 0x0B;
    public static final int CMD_J2K_EAS_WARNING = 0x0C;
    public static final int CMD_J2K_EAS_TESTING = 0x0D;
    public static final int CMD_J2K_INVENTORY_1 = 0x0F;
    public static final int CMD_J2K_BLOCK_WRITE = 0x10;
    public static final int CMD_J2K_GET_M4QT_PARAM = 0x11;
    public static final int CMD_J2K_SET_M4QT_PARAM = 0x12;
    public static final int CMD_J2K_SET_MASK_WRITE = 0x15;
    public static final int CMD_J2K_SET_MASK_READ = 0x16;
    public static final int CMD_J2K_INVENTORY_BUFFER = 0x18;
    public static final int CMD_J2K_INVENTORY_MIX = 0x19;
    public static final int CMD_J2K_INVENTORY_EPC = 0x1A;
    public static final int CMD_J2K_INVENTORY_QT = 0x1B;
    public static final int CMD_J2K_SET_TAG_STATE = 0x1F;
    public static final int CMD_J2K_INVENTORY_NXP_FAST_BID = 0x96;
    public static final int CMD_J2K_INVENTORY_NXP_FAST_TID = 0x97;
    public static final int CMD_J2K_SELECT_1_ANTANA = 0x98;
    public static final int CMD_J2K_SELECT_N_ATANNA = 0x9A;
    public static final int CMD_J2K_INVENTORY_ANT_EPC = 0x9B;

    public static final int CMD_J2K_6B_INVENTORY = 0x50;
    public static final int CMD_J2K_6B_nINVENTORY = 0x51;
    public static final int CMD_J2K_6B_READ = 0x52;
    public static final int CMD_J2K_6B_WRITE = 0x53;
    public static final int CMD_J2K_6B_CHECK_LOCK = 0x54;
    public static final int CMD_J2K_6B_LOCK = 0x55;

    public static final int CMD_J2K_GET_INFOMATION = 0x21;
    public static final int CMD_J2K_SET_FREQ = 0x22;
    public static final int CMD_J2K_SET_ADDRESS = 0x24;
    public static final int CMD_J2K_SET_INVENTORY_TIME = 0x25;
    public static final int CMD_J2K_SET_UART_BAUDRATE = 0x28;
    public static final int CMD_J2K_SET_POWER = 0x2F;
    public static final int CMD_J2K_SET_SOUND_LIGHT_TAG = 0x33;
    public static final int CMD_J2K_SET_CONFIG_ANTANA = 0x3F;
    public static final int CMD_J2K_SET_BEEPER = 0x40;
    public static final int CMD_J2K_SET_GPIO = 0x46;
    public static final int CMD_J2K_GET_GPIO = 0x47;
    public static final int CMD_J2K_GET_SN = 0x4C;
    public static final int CMD_J2K_SET_CUSTOMER_TAG = 0x3A;
    public static final int CMD_J2K_SET_ANTANA_DETECT = 0x66;
    public static final int CMD_J2K_SET_EPC_TID_LEN = 0x70;

    public static final int CMD_J2K_GET_EPC_TID_LEN = 0x71;
    public static final int CMD_J2K_BUFFER_READ = 0x72;
    public static final int CMD_J2K_BUFFER_CLEAN = 0x73;
    public static final int CMD_J2K_BUFFER_GET_COUNT = 0x74;
    public static final int CMD_J2K_SET_REAL_INVENTRY = 0x75;
    public static final int CMD_J2K_SET_WORK_MODE = 0x76;
    public static final int CMD_J2K_GET_WORK_MODE = 0x77;
    public static final int CMD_J2K_RW_INVENTORY_TIME = 0x78;
    public static final int CMD_J2K_SET_WRITE_POWER = 0x79;
    public static final int CMD_J2K_GET_WRITE_POWER = 0x7A;
    public static final int CMD_J2K_RW_WRITE_RETRY_TM = 0x7B;
    public static final int CMD_J2K_SET_CUST_USER_PASSWORD = 0x7D;
    public static final int CMD_J2K_GET_CUST_USER_PASSWORD = 0x7E;
    public static final int CMD_J2K_RW_PROFILE_CMD = 0x7F;
    public static final int CMD_J2K_SYNC_EM4325 = 0x85;
    public static final int CMD_J2K_GET_EM4325_TEMP = 0x86;
    public static final int CMD_J2K_GET_EM4325_SPI_DATA = 0x87;
    public static final int CMD_J2K_RESET_EM4325_ALARM = 0x88;

    public static final int CMD_J2K_RW_DRM = 0x90;
    public static final int CMD_J2K_GET_ANTANNA_LOSS = 0x91;
    public static final int CMD_J2K_GET_READER_TEMP = 0x92;
    public static final int CMD_J2K_GET_READER_POWER = 0x94;
    public static final int CMD_J2K_RESET = 0x99;

    /**
     * Codes for cmd_set_uart_baudrate: the byte sent is the code, not the rate, so 115200 baud is
     * sent as 6.
     */
    public static final int BAUDRATE_115200 = 0x06;
    public static final int BAUDRATE_57600 = 0x05;
    public static final int BAUDRATE_38400 = 0x02;
    public static final int BAUDRATE_19200 = 0x01;
    public static final int BAUDRATE_9600 = 0x00;

    public static final int INVENTORY_NORMAL = 0x00;
    public static final int INVENTORY_EPC = 0x01;
    public static final int INVENTORY_MIX = 0x02;
    public static final int INVENTORY_FAST_TID = 0x03;

    /**
     * Bit fields packed into one QValue byte by OR: the low five bits (mask 0x1F) hold the Q value
     * and the three upper bits are separate flags.
     */
    public static final int QVALUE_SEND_REPORT = 0x80;
    public static final int QVALUE_SPECIAL_MISSION = 0x40;
    public static final int QVALUE_FAST_ID = 0x20;
    public static final int QVALUE_EPC_Q_VALUE = 0x1F;

    private static final boolean DEBUG = true;
    private static final String TAG = RfidJ2KCmd.class.getSimpleName();
    /**
     * Upper power value reported through rfid_get_power_max.
     */
    private static final int LIMIT_POWER_MAX = 33;
    private static final byte[] AntannaArray = new byte[]{
            (byte) 0x80,
            (byte) 0x81,
            (byte) 0x82,
            (byte) 0x83,
            (byte) 0x84,
            (byte) 0x85,
            (byte) 0x86,
            (byte) 0x87,
            (byte) 0x88,
            (byte) 0x89,
            (byte) 0x8A,
            (byte) 0x8B,
            (byte) 0x8C,
            (byte) 0x8D,
            (byte) 0x8E,
            (byte) 0x8F,
    };

    static class J2KTarget {
        byte Target;
        byte Antana;
        byte ScanTime;
    }

    /**
     * Holds the select mask: the bank, the start address in bits within that bank, and the mask
     * bytes; SelectEndfix writes it out.
     */
    static class J2KMask {
        EBank Bank;
        short Addr;
        byte[] Data;
    }

    private final int mInventoryMode = 0;
    /**
     * Antenna chosen by rfid_set_antenna; rfid_inventory puts it into the inventory frame when the
     * reader has more than one channel. It belongs to each instance, unlike the static mask state.
     */
    private int mAntanna = 0;
    /**
     * Static, so one mask is shared by all instances and all static builders in the process; a
     * mask set through one reader object shows up in frames built for another.
     */
    private static final J2KMask selectMask = new J2KMask();
    /**
     * EPC used as a selector in the prefix of access frames; while null, SelectPrefix writes the
     * single byte 0xFF in place of an EPC word count.
     */
    private static byte[] selectEPC;

    public RfidJ2KCmd(BaseReader reader) {
        super(reader);
    }


    // 计算crc校验（CRC-16，初值0xFFFF，反向多项式0x8408）

    /**
     * @param _pCrcData 校验的数据
     * @param offset    数据起始位置
     * @param _nCount   数据长度
     *                  <p>
     *                  return 返回计算后的crc校验
     */
    static short make_crc(byte[] _pCrcData, int offset, int _nCount) {

        // CRC 初值
        final short PRESET_VALUE = (short) 0xFFFF;

        // CRC 多项式
        final short POLYNOMIAL = (short) 0x8408;
        // PRESET_VALUE is a short, so d starts as the sign-extended int -1; the mask at the top of
        // each byte round cuts it back to 0xFFFF before any shift.
        int d = PRESET_VALUE;

        for (int j = 0; j < _nCount; j++) {
            d = d & 0xffff;
            // Each data byte is XORed into the low eight bits of the register, as a reflected CRC
            // needs.
            d = d ^ (_pCrcData[offset + j] & 0xff);

            for (int i = 0; i < 8; i++) {
                // Reflected shifting: the low bit is the one shifted out, and when it is 1 the
                // polynomial is XORed in after the shift. Example: from 0xFFFF, byte 0x01 gives
                // 0xFFFE; the first shift gives 0x7FFF, the second shifts out a 1, so 0x3FFF ^
                // 0x8408 = 0xBBF7.
                if ((d & 0x0001) != 0) {
                    d = d >> 1;
                    d = d ^ POLYNOMIAL;
                } else {
                    d = d >> 1;
                }
                // POLYNOMIAL sign-extends to 0xFFFF8408 when XORed into the int, so this mask is
                // what holds d to 16 bits between steps.
                d = d & 0xffff;
            }
        }

        // No final XOR is applied; the register is returned as it stands after the last byte.
        return (short) (d & 0xffff);
    }

    /**
     * Same computation as the array version, reading each byte through getAt, so both return the
     * same CRC for the same byte sequence.
     */
    static short make_crc(DataPipe _pCrcData, int offset, int _nCount) {

        // CRC 初值
        final short PRESET_VALUE = (short) 0xFFFF;

        // CRC 多项式
        final short POLYNOMIAL = (short) 0x8408;
        int d = PRESET_VALUE;

        for (int j = 0; j < _nCount; j++) {
            d = d & 0xffff;
            d = d ^ (_pCrcData.getAt(offset + j) & 0xff);

            for (int i = 0; i < 8; i++) {
                if ((d & 0x0001) != 0) {
                    d = d >> 1;
                    d = d ^ POLYNOMIAL;
                } else {
                    d = d >> 1;
                }
                d = d & 0xffff;
            }
        }

        return (short) (d & 0xffff);
    }

    static byte[] make_cmd(byte address, byte cmd, byte[] data, int offset, int len) {
        // A frame is length byte, address, command, len data bytes and two CRC bytes, so its total
        // size is len + 5.
        byte[] cmd_str = new byte[3 + len + 2];

        int pos = 0;

        // The length byte counts every byte after itself: address, command, data and CRC. Example:
        // 2 data bytes give a length byte of 6 in a 7-byte frame.
        cmd_str[pos++] = (byte) (1 + 1 + len + 2);
        cmd_str[pos++] = address;
        cmd_str[pos++] = cmd;
        // Copies at most len bytes and stops at the end of data; the callers in this class always
        // pass offset 0 and len equal to the array length, so every byte is copied.
        if (data != null)
            for (int i = 0; i < len && i + offset < data.length; i++) {
                cmd_str[pos++] = data[i + offset];
            }

        short crc16;
        // The CRC covers the length byte, address, command and data, everything before the two CRC
        // bytes.
        crc16 = make_crc(cmd_str, 0, 3 + len);
        // The CRC is stored low byte first.
        cmd_str[pos++] = (byte) (crc16 & 0x00FF);
        cmd_str[pos++] = (byte) ((crc16 >> 8) & 0x00FF);
        return cmd_str;
    }

    /**
     * Sends to the reader address in mAddress; a null param gives a frame with no data, 5 bytes
     * long.
     */
    private static byte[] make_cmd(int cmd, byte[] param) {
        if (param != null)
            return make_cmd(mAddress, (byte) (cmd & 0xff), param, 0, param.length);
        else
            return make_cmd(mAddress, (byte) (cmd & 0xff), null, 0, 0);
    }

    private static byte[] make_cmd(int cmd) {
        return make_cmd(mAddress, (byte) (cmd & 0xff), null, 0, 0);
    }

    /**
     * Returns l plus the bytes the select fields would add: one byte for the EPC word count (or
     * the 0xFF marker) plus the EPC bytes, and 4 + mask length when a mask is set. Example: l = 7,
     * a 12-byte EPC and no mask give 20.
     */
    private static int SelectSize(int l) {
        if (selectEPC != null)
            l += 1 + selectEPC.length;
        else
            l += 1;
        if (selectMask != null && selectMask.Data != null)
            l += 4 + selectMask.Data.length;
        return l;
    }

    private static void SelectPrefix(ByteStream bs) {
        if (selectEPC != null) {
            // The count is in 16-bit words, so a 12-byte EPC is sent as 6 followed by its 12
            // bytes.
            bs.putMsb((byte) (selectEPC.length / 2));
            bs.putMsb(selectEPC);
        } else
            bs.putMsb((byte) 0xFF);
    }

    private static void SelectEndfix(ByteStream bs) {
        // Writes nothing when no mask is set; otherwise bank ordinal, 16-bit bit address, mask
        // length in bits and the mask bytes. The bit length fits one byte only up to 31 mask
        // bytes; 4 bytes are sent as 32.
        if (selectMask.Data != null) {
            bs.putMsb((byte) selectMask.Bank.ordinal());
            bs.putMsb(selectMask.Addr);
            bs.putMsb((byte) (selectMask.Data.length * 8));
            bs.putMsb(selectMask.Data);
        }
    }

    /*************************** 复位和设置波特率相关命令********************************/
    /*
            复位读写器
     */
    public static byte[] cmd_reset() {
        // The reset frame carries two ASCII 'R' bytes as its data.
        byte[] param = {'R', 'R'};
        return make_cmd(CMD_J2K_RESET, param);
    }

    /*
            功能描述：
                    设置串口波特率
            输入：
                    byte baud	- 0: 9600
                              1: 19200
                              2: 38400
                              5: 57600
                              6: 115200
     */
    public static byte[] cmd_set_uart_baudrate(int baud) {
        // Only the low byte of baud is sent; use the BAUDRATE_* codes.
        byte[] param = {(byte) baud};
        return make_cmd(CMD_J2K_SET_UART_BAUDRATE, param);
    }

    /***************************读写器参数设置命令********************************/
    /*
            功能描述：
                    获取读写器信息
     */
    public static byte[] cmd_get_information() {
        return make_cmd(CMD_J2K_GET_INFOMATION);
    }

    /*
            功能描述：
                    设置读写器地址
            输入：
                    byte address - 新的地址
     */
    public static byte[] cmd_set_reader_address(int address) {
        // The new address travels in a frame still addressed with the current mAddress; nothing
        // here changes mAddress.
        byte[] param = {(byte) address};
        return make_cmd(CMD_J2K_SET_ADDRESS, param);
    }

    /*
            功能描述：
                    单天线时设置天线号
            输入：
                    byte antenna	- 设置读写器选择的发送天线
     */
    public static byte[] cmd_set_work_antenna(int antenna) {
        // Sent with the select-one-antenna code; rfid_set_antenna also stores the number for later
        // inventories.
        byte[] param = {(byte) antenna};
        return make_cmd(CMD_J2K_SELECT_1_ANTANA, param);
    }

    /***************************功率和频率设置命令********************************/
    /*
            功能描述：
                    根据天线个数，设置功率
            输入：
                power	- 每个天线的功率，每个天线一个值
     */
    public static byte[] cmd_set_output_power(int[] power) {
        // One byte per antenna, in array order; each int is cut to its low byte, and the frame
        // length follows the array length.
        byte[] param = new byte[power.length];
        for (int i = 0; i < power.length; i++)
            param[i] = (byte) power[i];
        return make_cmd(CMD_J2K_SET_POWER, param);
    }

    /*
            功能描述：
                    获取读写器的当前工作功率
     */
    public static byte[] cmd_get_output_power() {
        // Builds the same frame as cmd_get_power: the read-power code with no data.
        return make_cmd(CMD_J2K_GET_READER_POWER, null);
    }

    /*
            功能描述：
                    设置读写器的工作频率
            输入：
                region		- 频率区域
                start_freq	- 工作频率起始跳频点
                end_freq	- 工作频率结束跳频点
     */
    public static byte[] cmd_set_frequency_region(int region, int start_freq, int end_freq) {
        // Three bytes in order: region code, start hop point, end hop point.
        byte[] param = {(byte) region, (byte) start_freq, (byte) end_freq};
        return make_cmd(CMD_J2K_SET_FREQ, param);
    }

    /***************************读写器功能设置命令********************************/
    /*
            功能描述：
                    设置读写器的蜂鸣状态
            输入：
                    mode - 读写器蜂鸣状态
     */
    public static byte[] cmd_set_beeper_mode(int mode) {
        byte[] param = {(byte) mode};
        return make_cmd(CMD_J2K_SET_BEEPER, param);
    }

    /*
            功能描述：
                    测量读写器当前工作温度
     */
    public static byte[] cmd_get_reader_temperature() {
        return make_cmd(CMD_J2K_GET_READER_TEMP, null);
    }

    /*
            功能描述：
                    读取GPIO电平
     */
    public static byte[] cmd_read_gpio_value() {
        return make_cmd(CMD_J2K_GET_GPIO, null);
    }

    /*
            功能描述：
                    设置GPIO电平
     */
    public static byte[] cmd_write_gpio_value(int Gpio, int Value) {
        // Two bytes: the GPIO number, then the level to set.
        byte[] param = {(byte) Gpio, (byte) Value};
        return make_cmd(CMD_J2K_SET_GPIO, param);
    }

    /*
            功能描述：
                    设置天线连接检测器， 用于检测天线的连接是否正确
            输入：
                    onoff - 天线检测开关
     */
    public static byte[] cmd_set_ant_connection_detector(int onoff) {
        // rfid_init calls this with 0.
        byte[] param = {(byte) onoff};
        return make_cmd(CMD_J2K_SET_ANTANA_DETECT, param);
    }

    /*
            功能描述：
                    设置RF工作模式（profile）
            输入：
                    ProfileID	- profile编号
     */
    public static byte[] cmd_set_rf_link_profile(int ProfileID) {
        // Setting and reading the profile share code 0x7F; the frames differ only in whether a
        // profile byte follows.
        byte[] param = {(byte) ProfileID};
        return make_cmd(CMD_J2K_RW_PROFILE_CMD, param);
    }

    /*
            功能描述：
                    读取当前的RF工作模式
     */
    public static byte[] cmd_get_rf_link_profile() {
        return make_cmd(CMD_J2K_RW_PROFILE_CMD, null);
    }

    /*
            功能描述：
                    测量天线口的回波损耗
     */
    public static byte[] cmd_get_rf_port_return_loss() {
        return make_cmd(CMD_J2K_GET_ANTANNA_LOSS, null);
    }


    /*
            功能描述：
                    设置实时询查命令的各项参数

            输入：
                byte	TagProtocol		—标签协议
                byte	ReadPauseTime	—读取暂停时间
                byte	FilterTime		—实时命令过滤时间
                byte 	QValue			—实时命令Q值
                byte	Session			—实时命令Session
                byte	AdrTID			—TID 起始地址
                byte	LenTID			—TID 长度
     */
    public static byte[] cmd_set_real_inventory(byte TagProtocol, byte ReadPauseTime, byte FilterTime, byte QValue, byte Session, byte AdrTID, byte LenTID) {
        int l = 5 + 2;
        if (selectMask.Data != null && selectMask.Data.length > 0)
            l += 4 + selectMask.Data.length;
        ByteStream bs = new ByteStream(0);
        // Layout: protocol, pause time, filter time, Q value, session, then the shared mask block
        // if one is set, then TID start and TID length.
        bs.putMsb(TagProtocol);
        bs.putMsb(ReadPauseTime);
        bs.putMsb(FilterTime);
        bs.putMsb(QValue);
        bs.putMsb(Session);
        // The stored mask goes between the session and TID fields, in the bit-length form
        // SelectEndfix writes.
        SelectEndfix(bs);
        bs.putMsb(AdrTID);
        bs.putMsb(LenTID);

        return make_cmd(CMD_J2K_SET_REAL_INVENTRY, bs.getData());
    }

    /*
            功能描述：
                    设置工作模式

            输入：
                        byte ReadMode   --工作模式
                        byte[] AntOrder --天线端口顺序
      */
    public static byte[] cmd_set_inventory_mode(byte ReadMode, byte[] AntOrder) {
        ByteStream bs = new ByteStream(0);
        // One read-mode byte followed by the antenna order bytes as given.
        bs.putMsb(ReadMode);
        bs.putMsb(AntOrder);
        return make_cmd(CMD_J2K_SET_WORK_MODE, bs.getData());
    }

    /*
                功能描述：
                        读取工作模式参数
          */
    public static byte[] cmd_get_inventory_mode() {
        return make_cmd(CMD_J2K_GET_WORK_MODE, null);
    }

    /*
            功能描述：
                    读取读写器的当前功率
     */
    public static byte[] cmd_get_power() {
        return make_cmd(CMD_J2K_GET_READER_POWER, null);
    }

    /*******************************************************命令解析***********************************************************/
    // 命令解析
    @Override
    public String toText(int index) {
        // Maps a command code to its label; codes not listed, including the baud and flag
        // constants, fall to the default label.
        switch (index) {
            case CMD_J2K_INVENTORY:
                return "询查标签";
            case CMD_J2K_READ:
                return "读数据";
            case CMD_J2K_WRITE:
                return "写数据";
            case CMD_J2K_WRITE_EPC:
                return "写EPC号";
            case CMD_J2K_KILL:
                return "销毁标签";
            case CMD_J2K_LOCK:
                return "设定存储区读写保护状态";
            case CMD_J2K_BLOCK_ERAZE:
                return "块擦除";
            case CMD_J2K_LOCK_BY_EPC:
                return "根据EPC号设定读保护设置";
            case CMD_J2K_LOCK_BY_NULL:
                return "不需要EPC号读保护设定";
            case CMD_J2K_UNLOCK:
                return "解锁读保护";
            case CMD_J2K_IS_LOCKED:
                return "测试标签是否被设置读保护";
            case CMD_J2K_EAS_WARNING:
                return "EAS报警设置";
            case CMD_J2K_EAS_TESTING:
                return "EAS报警探测";
            case CMD_J2K_INVENTORY_1:
                return "询查单标签";
            case CMD_J2K_BLOCK_WRITE:
                return "块写";
            case CMD_J2K_GET_M4QT_PARAM:
                return "读取Monza4QT工作参数";
            case CMD_J2K_SET_M4QT_PARAM:
                return "设置Monza4QT工作参数";
            case CMD_J2K_SET_MASK_WRITE:
                return "指定掩码扩展读数据";
            case CMD_J2K_SET_MASK_READ:
                return "指定掩码扩展写数据";
            case CMD_J2K_INVENTORY_BUFFER:
                return "带缓存询查";
            case CMD_J2K_INVENTORY_MIX:
                return "混合询查";
            case CMD_J2K_INVENTORY_EPC:
                return "指定EPC号询查";
            case CMD_J2K_INVENTORY_QT:
                return "QT询查";
            case CMD_J2K_SET_TAG_STATE:
                return "设置标签追踪状态";
            case CMD_J2K_GET_INFOMATION:
                return "读取读写器信息";
            case CMD_J2K_SET_FREQ:
                return "设置读写器工作频率";
            case CMD_J2K_SET_ADDRESS:
                return "设置读写模块地址";
            case CMD_J2K_SET_INVENTORY_TIME:
                return "设置读写模块询查时间";
            case CMD_J2K_SET_UART_BAUDRATE:
                return "设置串口波特率";
            case CMD_J2K_SET_POWER:
                return "调整功率";
            case CMD_J2K_SET_SOUND_LIGHT_TAG:
                return "声光控制命令";
            case CMD_J2K_SET_CUSTOMER_TAG:
                return "标签自定义功能设置";
            case CMD_J2K_SET_CONFIG_ANTANA:
                return "配置天线";
            case CMD_J2K_SET_BEEPER:
                return "蜂鸣器设置";
            case CMD_J2K_SET_GPIO:
                return "GPIO控制命令";
            case CMD_J2K_GET_GPIO:
                return "读取GPIO状态";
            case CMD_J2K_GET_SN:
                return "读写器唯一序列号获取";
            case CMD_J2K_6B_INVENTORY:
                return "询查命令(单张)";
            case CMD_J2K_6B_nINVENTORY:
                return "条件询查命令(多张)";
            case CMD_J2K_6B_READ:
                return "读数据命令";
            case CMD_J2K_6B_WRITE:
                return "写数据命令";
            case CMD_J2K_6B_CHECK_LOCK:
                return "检测锁定命令";
            case CMD_J2K_6B_LOCK:
                return "锁定命令";
            case CMD_J2K_SET_ANTANA_DETECT:
                return "设置天线检测";
            case CMD_J2K_SET_EPC_TID_LEN:
                return "设置缓存的EPC/TID长度";
            case CMD_J2K_GET_EPC_TID_LEN:
                return "获取缓存的EPC/TID长度";
            case CMD_J2K_BUFFER_READ:
                return "缓存数据获取";
            case CMD_J2K_BUFFER_CLEAN:
                return "清缓存";
            case CMD_J2K_BUFFER_GET_COUNT:
                return "查询缓存区标签数量";
            case CMD_J2K_SET_REAL_INVENTRY:
                return "设置实时询查参数";
            case CMD_J2K_SET_WORK_MODE:
                return "设置工作模式";
            case CMD_J2K_GET_WORK_MODE:
                return "读取工作模式参数";
            case CMD_J2K_RW_INVENTORY_TIME:
                return "读取/设置实时询查心跳包时间";
            case CMD_J2K_SET_WRITE_POWER:
                return "设置写功率";
            case CMD_J2K_GET_WRITE_POWER:
                return "读取写功率";
            case CMD_J2K_RW_WRITE_RETRY_TM:
                return "读取/设置写重试次数";
            case CMD_J2K_SET_CUST_USER_PASSWORD:
                return "标签自定义功能用户密码设置";
            case CMD_J2K_GET_CUST_USER_PASSWORD:
                return "标签自定义功能用户密码读取";
            case CMD_J2K_RW_PROFILE_CMD:
                return "读写器profile设置/读取命令";
            case CMD_J2K_SYNC_EM4325:
                return "同步EM4325时间戳";
            case CMD_J2K_GET_EM4325_TEMP:
                return "获取EM4325温度数据";
            case CMD_J2K_GET_EM4325_SPI_DATA:
                return "获取EM4325的SPI外部数据";
            case CMD_J2K_RESET_EM4325_ALARM:
                return "复位EM4325警报";
            case CMD_J2K_RW_DRM:
                return "DRM设置/读取命令";
            case CMD_J2K_GET_ANTANNA_LOSS:
                return "测量天线口的回波损耗";
            case CMD_J2K_GET_READER_TEMP:
                return "测量读写器当前工作温度";
            case CMD_J2K_GET_READER_POWER:
                return "读取功率";
            case CMD_J2K_INVENTORY_NXP_FAST_BID:
                return "NXP Fast BID询查";
            case CMD_J2K_INVENTORY_NXP_FAST_TID:
                return "NXP Fast TID询查";
            case CMD_J2K_SELECT_1_ANTANA:
                return "单天线发送选择命令";
            case CMD_J2K_SELECT_N_ATANNA:
                return "多天线发送选择命令";
            case CMD_J2K_INVENTORY_ANT_EPC:
                return "指定EPC号特殊询查";
            case CMD_J2K_RESET:
                return "读写器复位";
            default:
                return "未知操作";
        }
    }

    @Override
    public int rfid_get_power_max() {
        return LIMIT_POWER_MAX;
    }

    @Override
    public byte[] rfid_init() {
        // Initialising the reader means sending the antenna-connection-detector command with 0.
        return cmd_set_ant_connection_detector(0);

    }

    @Override
    public byte[] rfid_reset() {
        return cmd_reset();
    }

    @Override
    public byte[] rfid_inventory(int Antanna) {
        // With one channel the antenna field is 0; with more, the antenna last set through
        // rfid_set_antenna is used. Q, session, target and scan time come from the reader
        // settings, and no mask or TID read is requested.
        if (reader.getChannels() == 1) {
            return cmd_inventory(reader.set.inventory_Q, reader.set.session_mode, EBank.BANK_UNKNOW, 0, null, 0, 0, reader.set.getCurrentTarget(), 0, reader.set.session_scan_time);
        } else {
            return cmd_inventory(reader.set.inventory_Q, reader.set.session_mode, EBank.BANK_UNKNOW, 0, null, 0, 0, reader.set.getCurrentTarget(), mAntanna, reader.set.session_scan_time);
        }
    }

    @Override
    public byte[] rfid_ninventory(int Antanna) {
        return rfid_inventory(Antanna);
    }

    @Override
    public byte[] rfid_stop() {
        // Stopping is done by sending the reset frame.
        return cmd_reset();
    }

    @Override
    public byte[] rfid_set_select(EBank Bank, int Pos, byte[] Mask) {
        // No frame is sent here. The mask is stored and goes into later read, write, lock and kill
        // frames. The mask address is in bits of the bank; an EPC mask at Pos 0 or below means the
        // EPC itself, which starts at bit 32, after the CRC and PC words (as M100, G2000 and
        // SLR1200 do).
        if (Bank == EBank.BANK_EPC && Pos <= 0)
            Pos = 32;
        // The caller's array is stored as is, so a null Mask clears the mask and later frames
        // carry no mask block.
        cmd_set_mask(Bank, (short) Pos, Mask);
        return null;
    }

    @Override
    public byte[] rfid_get_select() {
        // Nothing is sent to read the select state, so no frame is returned.
        return null;
    }

    /**
     * The EPC (as stored in the tag list) of the EPC mask in force when the last read frame was
     * built, or null. A read reply carries only the data, so the ack files it under this EPC.
     */
    byte[] mReadEpc;

    @Override
    public byte[] rfid_read(int Password, EBank Bank, int Pos, int Len) {
        // mBank records which bank the pending read targets, alongside mReadEpc.
        mBank = Bank;
        // The clone keeps mReadEpc fixed even if the mask array or mask is changed before the
        // reply arrives; a mask on any other bank leaves it null.
        mReadEpc = selectMask.Data != null && selectMask.Bank == EBank.BANK_EPC ? selectMask.Data.clone() : null;
        // Pos and Len arrive in bytes and the frame takes words, so both are halved and odd values
        // round down. Example: Pos 4, Len 8 become word offset 2 and 4 words.
        return cmd_read(Password, Bank, (byte) (Pos / 2), (byte) (Len / 2));
    }

    @Override
    public byte[] rfid_write(int Password, EBank Bank, int Pos, byte[] data) {
        byte[] pData;
        // No data means no frame.
        if (data == null)
            return null;
        // The data is checked before Pos is replaced, so checkEpcData sees the caller's original
        // position; the position is then halved from bytes to words.
        pData = checkEpcData(Bank, Pos, data);
        Pos = checkEpcPos(Bank, Pos);
        return cmd_write(Password, Bank, (byte) (Pos / 2), pData);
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
        // One power entry per channel, all equal to power, for channel counts 1 to 127; any other
        // count gives null. Example: 4 channels at 30 send {30, 30, 30, 30}.
        int n = reader.getChannels();
        if (n > 0 && n < 128) {
            int[] Powers = new int[n];
            Arrays.fill(Powers, power);
            return cmd_set_output_power(Powers);
        }
        return null;
    }

    @Override
    public byte[] rfid_get_tx_power() {
        return cmd_get_power();
    }

    @Override
    public byte[] rfid_set_gpio(int gpio, int hilo) {
        return cmd_write_gpio_value(gpio, hilo);
    }

    @Override
    public byte[] rfid_set_region(ERegion region) {
        // The region is only stored in the reader settings; no frame is built for it.
        reader.getSet().region = region;
        return null;
    }

    @Override
    public byte[] rfid_set_antenna(int ant) {
        // Stored first, so the following inventories use this antenna even though the returned
        // frame also selects it.
        mAntanna = ant;
        return cmd_set_work_antenna(ant);
    }


    /*
            功能描述：
                    询查标签

            输入：
                QValue		- 标签Q值
                Session		- 会话标志
                MaskBank	- 掩码存储区
                MaskAddr	- 掩码起始地址
                MaskData	- 掩码数据，为空时不发送掩码
                TidAddr		- TID读取起始地址
                TidLen		- TID读取长度，为0时不发送TID参数
                Target		- 询查目标
                Antanna		- 天线号，发送时置上0x80位
                ScanTime	- 询查时间
             */
    public static byte[] cmd_inventory(int QValue, ESession Session, EBank MaskBank, int MaskAddr, byte[] MaskData, int TidAddr, int TidLen, ETarget Target, int Antanna, int ScanTime) {
        int l = 2;
        if (MaskData != null && MaskData.length > 0)
            l += 4 + MaskData.length;
        if (TidLen > 0)
            l += 2;
        // The target, antenna and scan-time tail is sent only when one of them differs from its
        // default (0, TARGET_AUTO, 0); otherwise the frame ends after the optional mask and TID
        // fields.
        if (Antanna != 0 || Target != ETarget.TARGET_AUTO || ScanTime != 0) {
            l += 3;
            // Bit 0x80 marks the antenna byte: antenna 2 is sent as 0x82, and antenna 0 sent only
            // because of a scan time becomes 0x80. Because the tail condition already held, the
            // check below gives the same answer after this change.
            Antanna = 0x80 | Antanna;
        }
        ByteStream bs = new ByteStream(0);
        bs.putMsb((byte) QValue);
        bs.putMsb((byte) Session.ordinal());
        // This mask block takes its mask from the arguments, not from the stored selectMask, and
        // its length byte counts bytes, whereas SelectEndfix sends a bit count.
        if (MaskData != null && MaskData.length > 0) {
            bs.putMsb((byte) MaskBank.ordinal());
            bs.putMsb((short) MaskAddr);
            bs.putMsb((byte) MaskData.length);
            bs.putMsb(MaskData);
        }
        // A TidLen of 0 leaves out both TID bytes.
        if (TidLen > 0) {
            bs.putMsb((byte) TidAddr);
            bs.putMsb((byte) TidLen);
        }
        if (Antanna != 0 || Target != ETarget.TARGET_AUTO || ScanTime != 0) {
            bs.putMsb((byte) Target.ordinal());
            bs.putMsb((byte) Antanna);
            bs.putMsb((byte) ScanTime);
        }
        // With no mask, TID or tail the data is just the Q and session bytes, giving a 7-byte
        // frame.
        return make_cmd(CMD_J2K_INVENTORY, bs.getData());
    }

    /*
            功能描述：
                    读取数据

            输入：
                Password    - 访问密码
                Bank        - 读取存储区域
                Offset      - 读取数据的起始地址（以Word为单位）
                Lenght      - 要读取数据的长度（以Word为单位）
             */
    public static byte[] cmd_read(int Password, EBank Bank, byte Offset, byte Lenght) {
        SelectSize(7);
        ByteStream bs = new ByteStream(0);
        // Layout: EPC prefix, bank ordinal, word offset, word length, password, then the stored
        // mask block if any.
        SelectPrefix(bs);
        bs.putMsb((byte) Bank.ordinal());
        bs.putMsb(Offset);
        bs.putMsb(Lenght);
        bs.putMsb(Password);
        SelectEndfix(bs);
        return make_cmd(CMD_J2K_READ, bs.getData());
    }

    /*
            功能描述：
                    写数据

            输入：
                Password    - 访问密码
                Bank        - 写入存储区位置
                Offset      - 写入数据的起始地址（以Word为单位）
                Data        - 要写入的数据
             */
    public static byte[] cmd_write(int Password, EBank Bank, byte Offset, byte[] Data) {
        SelectSize(8 + Data.length);
        ByteStream bs = new ByteStream(0);
        // The first data byte is the word count, Data.length / 2; an odd final byte is still sent
        // but not counted. Example: 6 bytes are sent as 3 words.
        bs.putMsb((byte) (Data.length / 2));
        SelectPrefix(bs);
        bs.putMsb((byte) Bank.ordinal());
        bs.putMsb(Offset);
        bs.putMsb(Data);
        bs.putMsb(Password);
        SelectEndfix(bs);
        return make_cmd(CMD_J2K_WRITE, bs.getData());
    }

    /* 功能描述：
                设定存储区域读写保护状态

        输入：
            Area        - 存储区域:0x0：Kill password ，0x1：Access password ，0x2：EPC ，0x3：TID ，0x4：USER
            Type        - 锁定类型 ：0x0：FLASH_OPEN，0x1：OTP_OPEN，0x2：FLASH_LOCK，0x3：OTP_LOCK
            PassWord    - 访问密码
             */
    public static byte[] cmd_lock(int PassWord, ELockArea Area, ELockType Type) {
        // Both codes start at 0, so any Area or Type value not named in the switches below is sent
        // as 0x00.
        byte lockArea = 0;
        byte lockType = 0;
        SelectSize(8);
        ByteStream bs = new ByteStream(0);
        // Layout: EPC prefix, area code, lock-type code, password, then the stored mask block.
        SelectPrefix(bs);

        switch (Area) {
            case LOCK_AREA_USR:
                lockArea = 0x04;
                break;
            case LOCK_AREA_TID:
                lockArea = 0x03;
                break;
            case LOCK_AREA_EPC:
                lockArea = 0x02;
                break;
            case LOCK_AREA_ACCESS_PWD:
                lockArea = 0x01;
                break;
            case LOCK_AREA_KILL_PWD:
                lockArea = 0x00;
                break;
        }
        bs.putMsb(lockArea);
        switch (Type) {
            case LOCK_TYPE_FLASH_LOCK:
                lockType = 0x02;
                break;
            case LOCK_TYPE_OTP_LOCK:
                lockType = 0x03;
                break;
            case LOCK_TYPE_FLASH_OPEN:
                lockType = 0x00;
                break;
            case LOCK_TYPE_OTP_OPEN:
                lockType = 0x01;
                break;
        }
        bs.putMsb(lockType);
        bs.putMsb(PassWord);
        SelectEndfix(bs);
        return make_cmd(CMD_J2K_LOCK, bs.getData());
    }

    /*
            功能描述：
                    销毁标签

            输入：
                KillPassword => 销毁密码
             */
    public static byte[] cmd_kill(int KillPassword) {
        SelectSize(4);
        ByteStream bs = new ByteStream(0);
        // Layout: EPC prefix, kill password, then the stored mask block.
        SelectPrefix(bs);
        bs.putMsb(KillPassword);
        SelectEndfix(bs);
        return make_cmd(CMD_J2K_KILL, bs.getData());
    }

    /*
            功能描述：
                    块写

            输入：
                Password    - 访问密码
                Bank        - 写入存储区位置
                Offset      - 写入数据的起始地址
                Data        - 要写入的数据
             */
    public static byte[] cmd_block_write(int Password, EBank Bank, byte Offset, byte[] Data) {
        SelectSize(8 + Data.length);
        ByteStream bs = new ByteStream(0);
        // Same layout as cmd_write, including the word-count first byte; only the command code
        // differs.
        bs.putMsb((byte) (Data.length / 2));
        SelectPrefix(bs);
        bs.putMsb((byte) Bank.ordinal());
        bs.putMsb(Offset);
        bs.putMsb(Data);
        bs.putMsb(Password);
        SelectEndfix(bs);
        return make_cmd(CMD_J2K_BLOCK_WRITE, bs.getData());
    }

    /*
            功能描述：
                    块擦除

            输入：
                Password    - 访问密码
                Bank        - 存储区位置
                Offset      - 块擦除起始地址
                Length      - 块擦除数据的长度
             */
    public static byte[] cmd_block_erase(int Password, EBank Bank, byte Offset, byte Length) {
        SelectSize(7);
        ByteStream bs = new ByteStream(0);
        // Same layout as cmd_read, with the erase length in words where the read length would be.
        SelectPrefix(bs);
        bs.putMsb((byte) Bank.ordinal());
        bs.putMsb(Offset);
        bs.putMsb(Length);
        bs.putMsb(Password);
        SelectEndfix(bs);
        return make_cmd(CMD_J2K_BLOCK_ERAZE, bs.getData());
    }


    /*
            功能描述：
                    标签自定义功能设置

            输入：
                Password    - 访问密码
                Bank        - 写入存储区位置
                Offset      - 写入数据的起始地址
                Lenght      - 写入数据的长度（未使用，按Data长度发送）
                Data        - 要写入的数据
             */
    public static byte[] cmd_cust_write(int Password, EBank Bank, byte Offset, byte Lenght, byte[] Data) {
        SelectSize(8 + Data.length);
        ByteStream bs = new ByteStream(0);
        // Same layout as cmd_write, sent with the customer-tag command code.
        bs.putMsb((byte) (Data.length / 2));
        SelectPrefix(bs);
        bs.putMsb((byte) Bank.ordinal());
        bs.putMsb(Offset);
        bs.putMsb(Data);
        bs.putMsb(Password);
        SelectEndfix(bs);
        return make_cmd(CMD_J2K_SET_CUSTOMER_TAG, bs.getData());
    }

    /*
            功能描述：
                    询查单标签
             */
    public static byte[] cmd_inventory_one() {
        // No data is sent, so the frame is 5 bytes.
        return make_cmd(CMD_J2K_INVENTORY_1, null);
    }

    /*
            功能描述：
                    混合询查，询查同时读取指定存储区的数据

            输入：
                QValue      - 防碰撞Q值
                Session     - 防碰撞Session标志
                ReadBank    - 读取的存储区
                ReadAddr    - 读取的起始地址
                ReadLen     - 读取的长度
                Password    - 访问密码
                Target      - 询查目标
                Antana      - 天线号
                ScanTime    - 询查时间
            Target、Antana、ScanTime 都为0时不发送
             */
    public static byte[] cmd_inventory_mix(int QValue, int Session, int ReadBank, int ReadAddr, int ReadLen, int Password, int Target, int Antana, int ScanTime) {
        int l = 2;
        if (selectMask.Data != null && selectMask.Data.length > 0)
            l += 4 + selectMask.Data.length;
        if (Antana != 0 || Target != 0 || ScanTime != 0)
            l += 3;
        ByteStream bs = new ByteStream(0);
        // Layout: Q, session, the stored mask block (bit-length form) if set, read bank, 16-bit
        // read address, read length, password, then the optional tail.
        bs.putMsb((byte) QValue);
        bs.putMsb((byte) Session);
        SelectEndfix(bs);
        bs.putMsb((byte) ReadBank);
        bs.putMsb((short) ReadAddr);
        bs.putMsb((byte) ReadLen);
        bs.putMsb(Password);
        // Unlike cmd_inventory, the antenna byte here is sent as given, without bit 0x80 added,
        // and the tail is left out only when target, antenna and scan time are all 0.
        if (Antana != 0 || Target != 0 || ScanTime != 0) {
            bs.putMsb((byte) Target);
            bs.putMsb((byte) Antana);
            bs.putMsb((byte) ScanTime);
        }
        return make_cmd(CMD_J2K_INVENTORY_MIX, bs.getData());
    }

    private static void cmd_set_select(byte[] epc) {
        // The EPC is copied, so later changes to the caller's array do not reach the frames.
        selectEPC = epc.clone();
    }

    private static void cmd_set_mask(EBank bank, short offset, byte[] data) {
        if (selectMask != null) {
            // Bank, address and data are replaced together; the data array is stored without a
            // copy, so changes the caller makes to it show up in later frames.
            selectMask.Bank = bank;
            selectMask.Addr = offset;
            selectMask.Data = data;
        }
    }

    /*
            功能描述：
                    指定EPC号询查

            输入：
                MatchType   - 匹配类型
                MatchLen    - 匹配数据长度
                MatchOffset - 匹配数据起始地址
                MatchData   - 匹配数据
             */
    public static byte[] cmd_inventory_by_epc(int MatchType, int MatchLen, int MatchOffset, byte[] MatchData) {
        int l = 2;
        ByteStream bs = new ByteStream(0);
        // Layout: match type byte, 16-bit match length, 16-bit match offset, then the match bytes;
        // the stored select EPC and mask are not used here.
        bs.putMsb((byte) MatchType);
        bs.putMsb((short) MatchLen);
        bs.putMsb((short) MatchOffset);
        bs.putMsb(MatchData);
        return make_cmd(CMD_J2K_INVENTORY_EPC, bs.getData());
    }
}
