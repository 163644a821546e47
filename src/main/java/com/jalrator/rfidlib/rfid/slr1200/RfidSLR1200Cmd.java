/*
 * Builds the byte frames sent to an SLR1200 reader and adapts them to the BaseCmd interface. Each
 * cmd_ builder appends its parameters to a ByteStream with putMsb, and make_cmd wraps the result
 * as head 0xFF, a length byte, the command byte, the payload and a 16-bit CRC. Tag commands share
 * one static XSelect. rfid_set_select and SetFastTid set its option and fields, and each tag frame
 * appends them through select.put. A nonzero option also makes several builders insert a password.
 * The rfid_ overrides convert byte positions to word positions, map lock areas and regions to
 * codes, and alternate between inventory and buffer reads through mReadState.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.sets.ELockArea;
import com.jalrator.rfidlib.rfid.sets.ELockType;
import com.jalrator.rfidlib.rfid.sets.ERegion;

/**
 * All frame builders are static and share the static select, so select settings made through any
 * instance apply to frames built by every instance.
 */
public class RfidSLR1200Cmd extends BaseCmd {

	public final static int LEVEL_SLR1200_BOOTLOAD = 0x00;
	public final static int LEVEL_SLR1200_APP_TAG = 0x01;
	public final static int LEVEL_SLR1200_APP_SET = 0x02;
	public final static int LEVEL_SLR1200_APP_GET = 0x03;

	/**
	 * This table and the ones below have the shape that cmd_set_skip takes: it appends each int
	 * entry in array order as the payload of the auto-hop command.
	 */
	public final static int[] NAfrelist = {

	915750, 915250, 903250, 926750, 926250, 904250, 927250, 920250,
			919250,
			909250,
			918750,
			917750,
			905250,
			904750,
			925250,
			921750,
			914750,
			906750,
			913750,
			922250,
			911250,
			911750,
			903750,
			908750,
			905750,
			912250,
			906250,
			917250,

			914250, 907250, 918250, 916250, 910250, 910750, 907750, 924750,

			909750, 919750, 916750, 913250, 923750, 908250, 925750, 912750,

			924250, 921250, 920750, 922750, 902750, 923250

	};

	public final static int[] Chinafrelist1 = { 921375, 922625, 920875,

	923625, 921125, 920625, 923125, 921625,

	922125, 923875, 921875, 922875,

	924125, 923375, 924375, 922375

	};

	public final static int[] Eu3frelist = { 865700, 866300, 866900, 867500

	};
	public final static int[] Chinafrelist2 = { 841375, 842625, 840875,

	843625, 841125, 840625, 843125, 841625,

	842125, 843875, 841875, 842875,

	844125, 843375, 844375, 842375

	};

	/**
	 * Thirteen entries, evenly spaced 10000 apart from 840000 to 960000.
	 */
	public final static int[] Allfrelist = { 840000, 850000, 860000, 870000,
											880000, 890000, 900000, 910000, 
											920000, 930000, 940000, 950000,
											960000
	};

	/**
	 * Each code below becomes the third byte of a frame built by make_cmd, and toText switches on
	 * the same values.
	 */
	public final static int CMD_SLR1200_FLASH_WRITE = 0x01;
	public final static int CMD_SLR1200_FLASH_READ = 0x02;
	public final static int CMD_SLR1200_GET_VERSION = 0x03;
	public final static int CMD_SLR1200_GOTO_APP = 0x04;
	public final static int CMD_SLR1200_SET_BAUDRATE = 0x06;
	public final static int CMD_SLR1200_GOTO_BOOT = 0x09;
	public final static int CMD_SLR1200_GET_LEVEL = 0x0C;
	public final static int CMD_SLR1200_GET_SN = 0x10;

	public final static int CMD_SLR1200_INVENTORY = 0x21;
	public final static int CMD_SLR1200_nINVENTORY = 0x22;

	public final static int CMD_SLR1200_WRITE_EPC = 0x23;

	public final static int CMD_SLR1200_WRITE = 0x24;
	public final static int CMD_SLR1200_READ = 0x28;

	public final static int CMD_SLR1200_LOCK = 0x25;
	public final static int CMD_SLR1200_KILL = 0x26;

	public final static int CMD_SLR1200_READ_BUFFER = 0x29;
	public final static int CMD_SLR1200_CLEAR_BUFFER = 0x2A;

	/**
	 * Carrier command for chip-type/sub-command frames, used by cmd_spec_tag_cmd, cmd_block_write
	 * and cmd_block_read.
	 */
	public final static int CMD_SLR1200_SET_SUB_CMD = 0x2D;
	public final static int CMD_SLR1200_BLOCK_ERASE = 0x2E;

	public final static int CHIPTYPE_SLR1200_SET_QT_PARAM = 0x08;
	public final static int SUBCMD_SLR1200_SET_QT_PARAM = 0x00;

	public final static int CHIPTYPE_SLR1200_BLOCK_WRITE = 0x00;
	public final static int SUBCMD_SLR1200_BLOCK_WRITE = 0xc7;

	/**
	 * The block read pair and the block erase pair below hold identical chip-type and sub-command
	 * values.
	 */
	public final static int CHIPTYPE_SLR1200_BLOCK_READ = 0x2e;
	public final static int SUBCMD_SLR1200_BLOCK_READ = 0x2D;

	public final static int CHIPTYPE_SLR1200_BLOCK_ERASE = 0x2e;
	public final static int SUBCMD_SLR1200_BLOCK_ERASE = 0x2D;

	public final static int CMD_SLR1200_SET_ANTENNA = 0x91;
	public final static int CMD_SLR1200_SET_AUTO = 0x95;
	public final static int CMD_SLR1200_SET_GPIO = 0x96;
	public final static int CMD_SLR1200_SET_REGION = 0x97;
	public final static int CMD_SLR1200_SET_POWER_MODE = 0x98;
	public final static int CMD_SLR1200_SET_READER = 0x9A;
	public final static int CMD_SLR1200_SET_SESSION = 0x9B;

	public final static int CMD_SLR1200_GET_ATANNA = 0x61;
	public final static int CMD_SLR1200_GET_READ_POWER = 0x62;
	public final static int CMD_SLR1200_GET_PROTOCOL = 0x63;
	public final static int CMD_SLR1200_GET_WRITE_POWER = 0x64;
	public final static int CMD_SLR1200_GET_FREQ_TABLE = 0x65;
	public final static int CMD_SLR1200_GET_GPIO = 0x66;
	public final static int CMD_SLR1200_GET_FREQ_LIMIT = 0x67;
	public final static int CMD_SLR1200_GET_POWER_MODE = 0x68;
	public final static int CMD_SLR1200_GET_USER_MODE = 0x69;
	public final static int CMD_SLR1200_GET_READER = 0x6A;
	public final static int CMD_SLR1200_GET_SESSION = 0x6B;
	public final static int CMD_SLR1200_GET_SUPPORT_PROTOCOL = 0x70;
	public final static int CMD_SLR1200_GET_REGION = 0x71;
	public final static int CMD_SLR1200_GET_TEMPORATE = 0x72;


	
	/**
	 * rfid_get_power_max reports LIMIT_POWER_MAX. rfid_set_tx_power scales its argument by 100, so
	 * 33 is sent as 3300.
	 */
	public final static int LIMIT_POWER_MIN = 5;
	public final static int LIMIT_POWER_MAX = 33;

	public final static int SEARCH_FLAG_SUB_CMD = 0x00;
	public final static int SEARCH_FLAG_4_BYTES = 0x10;

	/* Sub Cmd 1b */
	public final static byte SUB_OPTION_ENABLE = 0x02;
	/**
	 * First payload byte of cmd_set_power, which is sent under CMD_SLR1200_SET_ANTENNA rather than
	 * a power command code.
	 */
	public final static byte SUB_OPTION_SET_POWER = 0x03;
	public final static byte SUB_OPTION_SET_TIME = 0x04;

	/* Get & Set Region */
	public final static int REGION_NOR_AMERICA = 0x01;
	/**
	 * rfid_set_region maps ERegion onto these codes. REGION_ALL is 0xFF, which becomes byte -1
	 * when narrowed there.
	 */
	public final static int REGION_CHINA_900 = 0x06;
	public final static int REGION_EROUP = 0x08;
	public final static int REGION_CHINA_800 = 0x0A;
	public final static int REGION_ALL = 0xFF;

	/* Protocol Type */
	public final static byte PROTOCOL_GEN2 = 0x05;

	/* get reader config / set reader config / get session / set session */
	public final static byte PARAMETER_SESSION = (byte) 0x00;
	/**
	 * cmd_set_session compares its param against PARAMETER_SESSION to decide whether the option
	 * byte is sent.
	 */
	public final static byte PARAMETER_TARGET = (byte) 0x01;
	public final static byte PARAMETER_MILLER = (byte) 0x02;
	public final static byte PARAMETER_Q_VAULE = (byte) 0x12;

	/* get session / set session : Op */
	public final static byte P_OPTION_DYNAMIC_TARGET = (byte) 0x00;
	public final static byte P_OPTION_STATIC_TARGET = (byte) 0x01;
	public final static byte P_OPTION_DYNAMIC_Q = (byte) 0x00;
	public final static byte P_OPTION_STATIC_Q = (byte) 0x01;

	/* get session / set session : value */
	public final static byte P_VALUE_S0 = (byte) 0x00;
	public final static byte P_VALUE_S1 = (byte) 0x01;
	public final static byte P_VALUE_S2 = (byte) 0x02;
	public final static byte P_VALUE_S3 = (byte) 0x03;
	public final static byte P_VALUE_TARGET_A = (byte) 0x00;
	public final static byte P_VALUE_TARGET_B = (byte) 0x01;
	public final static byte P_VALUE_M2 = (byte) 0x01;
	public final static byte P_VALUE_M4 = (byte) 0x02;
	public final static byte P_VALUE_M8 = (byte) 0x03;

	public final static byte GET_OPTION_ENABLE = 0x02;
	public final static byte GET_OPTION_POWER = 0x03;
	public final static byte GET_OPTION_TIME = 0x04;
	public final static byte GET_OPTION_INFO = 0x05;

	/**
	 * Start byte written at index 0 of every frame. make_cmd leaves it out of the CRC.
	 */
	static final int RFID_SLR1200_CMD_HEAD = 0xFF;

	private final static boolean DEBUG = true;
	/**
	 * Initial register value and polynomial of the CRC-16/CCITT variant used for every frame
	 * checksum.
	 */
	private final static int MSG_CRC_INIT = 0xFFFF;
	private final static int MSG_CCITT_CRC_POLY = 0x1021;

	/**
	 * 0x00C8 is 200. Most tag command builders write it as the first payload field.
	 */
	private final static short timeout = 0x00C8;
	private final static XEmbedded embedded = new XEmbedded();

	private final static short searchFlag = 0;
	/**
	 * Shared, mutable selection state for all tag commands. The builders recreate it when it is
	 * null, but rfid_ninventory and rfid_set_select dereference it directly.
	 */
	private static XSelect select = new XSelect(0);

	public RfidSLR1200Cmd(BaseReader reader) {
		super(reader);
	}

	// 3 CMD api提供
	public static byte[] GetSelectData() {
		// Returns the array held by select without copying it, so a caller that changes it alters
		// the mask sent in later frames.
		if (select != null) {
			return select.data;
		} else {
			return null;
		}
	}

	
	/**
	 * Sets or clears only bit 0x02 of select.option. Any nonzero option makes cmd_ninventory,
	 * cmd_read and cmd_write insert a password. rfid_ninventory and rfid_set_select both reset
	 * option to 0, which clears this bit again.
	 */
	public static void SetFastTid(boolean onOff){
		if(select != null){
			if(onOff){
				select.option |= 0x02;
			}else{
				select.option &= ~0x02;
			}
		}
	}
	
	
	// 4 获得命令包格式: make_cmd

	private static int _Array_Calc_Crc8(int crcReg, int poly, short u8Data) {
		int i;
		int dcdBitMask = 0x80;
		int xorFlag;

		for (i = 0; i < 8; i++) {
			xorFlag = crcReg & 0x8000;
			crcReg = (crcReg << 1) & 0xffff;

			// Takes the current data bit into bit 0 after the shift.
			crcReg |= (u8Data & dcdBitMask) == dcdBitMask ? 1 : 0;
			crcReg = crcReg & 0xffff;
			if (xorFlag != 0) {
				crcReg = crcReg ^ poly;
				crcReg = crcReg & 0xffff;
			}

			// Moves the test mask one bit right for the next iteration, so the eighth pass tests
			// bit 0x01.
			dcdBitMask = dcdBitMask >> 1;
			dcdBitMask &= 0xff;
		}

		return (crcReg & 0xffff);
	}

	/**
	 * Starts at 0xFFFF and feeds len bytes from offset through the per-byte routine. When len is
	 * 0, the result is 0xFFFF.
	 */
	private static int _Array_Calc_CRC(byte[] array, int offset, int len) {
		int i, calcCrc = MSG_CRC_INIT;
		for (i = 0; i < len; i++) {
			calcCrc = ((_Array_Calc_Crc8(calcCrc, MSG_CCITT_CRC_POLY,
					array[offset + i]))) & 0xffff;
		}

		return (calcCrc);
	}

	/**
	 * Narrows the 16-bit CRC to short, so results above 0x7FFF come back negative. make_cmd masks
	 * each byte when splitting the value.
	 */
	static short checksum(byte[] buf, int start, int len) {
		int cs = ((_Array_Calc_CRC(buf, start, len))) & 0xffff;

		return (short) cs;
	}

	// Pipe 版本
	private static int _Pipe_Calc_CRC(DataPipe pipe, int offset, int len) {
		int i, calcCrc = MSG_CRC_INIT;
		for (i = 0; i < len; i++) {
			calcCrc = ((_Array_Calc_Crc8(calcCrc, MSG_CCITT_CRC_POLY,
					pipe.getAt(offset + i)))) & 0xffff;
		}

		return (calcCrc);
	}

	private static short _Pipe_Make_Checksum(DataPipe pipe, int start, int len) {
		int cs = (_Pipe_Calc_CRC(pipe, start, len)) & 0xffff;

		return (short) cs;
	}

	/**
	 * Package-visible entry to the DataPipe CRC.
	 */
	static short pipe_checksum(DataPipe pipe, int offset, int len) {
		return _Pipe_Make_Checksum(pipe, offset, len);
	}

	/**
	 * Layout: [0xFF][len & 0xFF][cmd][payload...][crcHi][crcLo]. Example: cmd_get_version has len
	 * 0, so the frame is 5 bytes, FF 00 03 followed by the CRC of 00 03. The length byte keeps
	 * only the low 8 bits, so a payload longer than 255 bytes is announced with a wrapped length.
	 * The copy loop stops at the end of array if len asks for more than it holds.
	 */
	private static byte[] make_cmd(byte cmd, byte[] array, int start, int len) {

		int pos = 0;

		// Five bytes of overhead: head, length, command and two CRC bytes.
		byte[] buffer = new byte[len + 5];

		buffer[pos++] = (byte) RFID_SLR1200_CMD_HEAD;
		buffer[pos++] = (byte) (len & 0xff);
		buffer[pos++] = cmd;

		if (array != null) {
			for (int i = 0; i < len; ++i) {
				if ((start + i) >= array.length)
					break;
				buffer[pos++] = array[start + i];
			}
		}

		// The CRC covers len + 2 bytes from index 1, which are the length byte, the command byte
		// and the payload. The head byte is excluded.
		int crc = checksum(buffer, 1, len + 2);

		// The high CRC byte goes first.
		buffer[pos++] = (byte) ((crc >> 8) & 0xff);
		buffer[pos++] = (byte) (crc & 0xff);

		return buffer;
	}

	/**
	 * A null param produces a frame with an empty payload and a length byte of 0.
	 */
	private static byte[] make_cmd(byte cmd, byte[] param) {
		if (param != null) {
			return make_cmd(cmd, param, 0, param.length);
		} else {
			return make_cmd(cmd, null, 0, 0);
		}
	}

	// 5 具体命令实现

	// 5.1 flash读写BOOT区域
	public static byte[] cmd_boot_flash_write(byte flag, int addr, byte[] data) {
		ByteStream bs = new ByteStream(0);

		bs.putMsb(flag);
		bs.putMsb(addr);
		bs.putMsb((byte) data.length);
		bs.putMsb(data);

		return make_cmd((byte) CMD_SLR1200_FLASH_WRITE, bs.getData());
	}

	public static byte[] cmd_boot_flash_read(int addr, byte len) {
		ByteStream bs = new ByteStream(0);

		bs.putMsb(addr);
		bs.putMsb(len);

		return make_cmd((byte) CMD_SLR1200_FLASH_READ, bs.getData());
	}

	// 5.2 获得版本号
	public static byte[] cmd_get_version() {
		return make_cmd((byte) CMD_SLR1200_GET_VERSION, null);
	}

	// 5.3 BOOT切换

	public static byte[] cmd_goto_app() {
		return make_cmd((byte) CMD_SLR1200_GOTO_APP, null);
	}

	public static byte[] cmd_goto_boot() {
		return make_cmd((byte) CMD_SLR1200_GOTO_BOOT, null);
	}

	// 5.4 BOOT 波特率
	public static byte[] cmd_boot_set_baud(int baudrate) {
		ByteStream bs = new ByteStream(0);

		bs.putMsb(baudrate);

		return make_cmd((byte) CMD_SLR1200_SET_BAUDRATE, bs.getData());
	}

	// 5.5 BOOT 获得当前所在层
	public static byte[] cmd_get_level() {
		return make_cmd((byte) CMD_SLR1200_GET_LEVEL, null);
	}

	// 5.7 APP相关 获得序列号
	public static byte[] cmd_get_sn() {
		return make_cmd((byte) CMD_SLR1200_GET_SN, null);
	}

	// 5.8 APP相关 标签相关操作
	public static byte[] cmd_inventory() {
		ByteStream bs = new ByteStream(0);

		if (select == null)
			select = new XSelect(0);

		bs.putMsb(timeout);
		bs.putMsb(select.option);

		select.put(bs);

		return make_cmd((byte) CMD_SLR1200_INVENTORY, bs.getData());

	}

	/**
	 * Payload order is option, a zero short for PTags, timeout, the access password when option is
	 * nonzero, and then the select fields. The password is the static mAccessPassword from
	 * BaseCmd, which rfid_lock sets.
	 */
	public static byte[] cmd_ninventory(int n) {

		ByteStream bs = new ByteStream(0);

		if (select == null)
			select = new XSelect(0);

		bs.putMsb(select.option); // Search Flag

		bs.putMsb((short) 0); // PTags

		bs.putMsb(timeout);

		// 有搜索标志时加入访问密码
		if (select.option != 0) {
			bs.putMsb(mAccessPassword);
		}

		select.put(bs);

		return make_cmd((byte) CMD_SLR1200_nINVENTORY, bs.getData());
	}

	/**
	 * Payload order is timeout, option, bank, offset, length, the password (only when option is
	 * nonzero), then the select fields.
	 */
	public static byte[] cmd_read(int Password, EBank Bank, int Offset,
			byte Length) {
		ByteStream bs = new ByteStream(0);

		if (select == null)
			select = new XSelect(0);

		bs.putMsb(timeout); // Timeout
		bs.putMsb(select.option); // Search Flag
		// The bank is sent as the EBank ordinal, so reordering the EBank constants changes the
		// bytes on the wire.
		bs.putMsb((byte) Bank.ordinal());
		bs.putMsb(Offset);
		bs.putMsb(Length);

		// 有搜索标志时在 Length 之后加入密码
		if (select.option != 0) {
			bs.putMsb(Password);
		}

		select.put(bs);

		return make_cmd((byte) CMD_SLR1200_READ, bs.getData());
	}

	/**
	 * Field order differs from cmd_read: the offset comes before the bank, the password follows
	 * the bank when option is nonzero, and the data is appended last, after the select fields.
	 */
	public static byte[] cmd_write(int Password, EBank Bank, int Offset,
			short Length, byte[] Data) {

		ByteStream bs = new ByteStream(0);

		if (select == null)
			select = new XSelect(0);

		bs.putMsb(timeout); // Timeout 2b
		bs.putMsb(select.option); // Search Flag 1b

		bs.putMsb(Offset); // WordAddr
		bs.putMsb((byte) Bank.ordinal()); // Mem Bank 1b

		// 有搜索标志时在 Mem Bank 之后加入密码
		if (select.option != 0) {
			bs.putMsb(Password);
		}

		select.put(bs);

		bs.putMsb(Data); // Data

		return make_cmd((byte) CMD_SLR1200_WRITE, bs.getData());
	}

	/**
	 * 锁
	 */
	public static byte[] cmd_lock(int Password, short MaskBits,
			short ActionBits) {
		// Unlike read and write, the password is written whether or not a selection is active.
		ByteStream bs = new ByteStream(0);

		if (select == null)
			select = new XSelect(0);

		bs.putMsb(timeout); // Timeout

		bs.putMsb(select.option); // Search Flag

		bs.putMsb(Password);

		bs.putMsb(MaskBits);

		bs.putMsb(ActionBits);

		select.put(bs);

		return make_cmd((byte) CMD_SLR1200_LOCK, bs.getData());
	}

	// 杀死
	public static byte[] cmd_kill(int Password) {
		// The password is always written, followed by one zero byte before the select fields.
		byte rfu = 0;

		ByteStream bs = new ByteStream(0);

		if (select == null)
			select = new XSelect(0);

		bs.putMsb(timeout); // Timeout

		bs.putMsb(select.option); // Search Flag

		bs.putMsb(Password);

		bs.putMsb(rfu); // rfu

		select.put(bs);

		return make_cmd((byte) CMD_SLR1200_KILL, bs.getData());
	}

	// 读取缓存
	public static byte[] cmd_buffer_read() {
		// Starts with select.metaFlags instead of a timeout, then option and the select fields.
		ByteStream bs = new ByteStream(0);

		if (select == null)
			select = new XSelect(0);

		bs.putMsb(select.metaFlags);
		bs.putMsb(select.option); // Search Flag

		select.put(bs);

		return make_cmd((byte) CMD_SLR1200_READ_BUFFER, bs.getData());
	}

	// 清除缓存
	public static byte[] cmd_buffer_clean() {
		return make_cmd((byte) CMD_SLR1200_CLEAR_BUFFER, null);
	}

	public static byte[] cmd_spec_tag_cmd(byte chiptype, short subcmd,
			byte controlByte, short payload) {

		// Here the select fields go before subcmd, and the password (mAccessPassword, only when
		// option is nonzero) sits between subcmd and controlByte.
		ByteStream bs = new ByteStream(0);

		if (select == null)
			select = new XSelect(0);

		bs.putMsb(timeout); // Timeout
		bs.putMsb(chiptype);
		bs.putMsb(select.option); // Search Flag
		select.put(bs);

		bs.putMsb(subcmd);

		// 有搜索标志时在 Sub Cmd 与 Control Byte 之间加入密码
		if (select.option != 0) {
			bs.putMsb(mAccessPassword);
		}

		bs.putMsb(controlByte);
		bs.putMsb(payload);

		return make_cmd((byte) CMD_SLR1200_SET_SUB_CMD, bs.getData());
	}

	// 块写
	/**
	 * 块写
	 * 
	 * @param Password
	 *            Access Password 4 Bytes
	 * @param Bank
	 *            Mem Bank 1 Byte
	 * @param Offset
	 *            Start Address 4 Bytes 0~0xffffffff
	 * @param Lenght
	 *            Length 1 Byte
	 * @param Data
	 *            Datas 作为写入的数据
	 */
	public static byte[] cmd_block_write(int Password, EBank Bank, int Offset,
			byte Lenght, byte[] Data) {
		// Order is timeout, chip type, option, sub-command, password when option is nonzero,
		// select fields, then WriteFlag 0, bank ordinal, offset, length and data. The select
		// fields follow the password here, whereas cmd_spec_tag_cmd puts them before the
		// sub-command.
		byte WriteFlag = 0;

		ByteStream bs = new ByteStream(0);

		if (select == null)
			select = new XSelect(0);

		bs.putMsb(timeout); // Timeout
		bs.putMsb((byte) CHIPTYPE_SLR1200_BLOCK_WRITE);
		bs.putMsb(select.option); // Search Flag
		bs.putMsb((short) SUBCMD_SLR1200_BLOCK_WRITE);

		// 有搜索标志时在 Sub Cmd 与 WriteFlag 之间加入密码
		if (select.option != 0) {
			bs.putMsb(Password);
		}

		select.put(bs);

		bs.putMsb(WriteFlag);
		bs.putMsb((byte) Bank.ordinal());
		bs.putMsb(Offset);
		bs.putMsb(Lenght);
		bs.putMsb(Data);

		return make_cmd((byte) CMD_SLR1200_SET_SUB_CMD, bs.getData());
	}

	// 块读
	public static byte[] cmd_block_read(int Password, EBank Bank, int Offset,
			byte Lenght, byte[] Data) {
		// Same layout as cmd_block_write up to the length field, with a different chip type and
		// sub-command and no data appended.
		byte WriteFlag = 0;

		ByteStream bs = new ByteStream(0);

		if (select == null)
			select = new XSelect(0);

		bs.putMsb(timeout); // Timeout
		bs.putMsb((byte) CHIPTYPE_SLR1200_BLOCK_READ);
		bs.putMsb(select.option); // Search Flag
		bs.putMsb((short) SUBCMD_SLR1200_BLOCK_READ);

		// 有搜索标志时在 Sub Cmd 与 WriteFlag 之间加入密码
		if (select.option != 0) {
			bs.putMsb(Password);
		}

		select.put(bs);

		bs.putMsb(WriteFlag);
		bs.putMsb((byte) Bank.ordinal());
		bs.putMsb(Offset);
		bs.putMsb(Lenght);

		return make_cmd((byte) CMD_SLR1200_SET_SUB_CMD, bs.getData());
	}

	// 设置天线信息
	public static byte[] cmd_set_antanna(byte option, byte ant,
			byte[] tx, byte[] rx) {
		// Option 0 or 1 (or any negative byte) sends only option and ant. Option 2 sends tx/rx
		// pairs. Option 3 sends ant and then the pairs. Any other option sends the option byte
		// alone. For options 2 and 3, tx must be non-null and rx at least as long as tx, or the
		// loop throws.
		ByteStream bs = new ByteStream(0);

		bs.putMsb(option);
		if (option < 0x02) bs.putMsb(ant); // 0/1: the work antenna

		if (option == 0x02) {
			int i = 0;

			for (; i < tx.length; i++) {
				bs.putMsb(tx[i]);
				bs.putMsb(rx[i]);
			}
		}

		if (option == 0x03) {
			int i = 0;

			bs.putMsb(ant);

			for (; i < tx.length; i++) {
				bs.putMsb(tx[i]);
				bs.putMsb(rx[i]);
			}
		}

		return make_cmd((byte) CMD_SLR1200_SET_ANTENNA, bs.getData());
	}

	// 设置输出功率
	public static byte[] cmd_set_power(byte ant, short tx_power, short rx_power) {
		// Payload is SUB_OPTION_SET_POWER, ant, tx_power, rx_power, sent under the set-antenna
		// command code.
		ByteStream bs = new ByteStream(0);

		bs.putMsb(SUB_OPTION_SET_POWER);
		bs.putMsb(ant);
		bs.putMsb(tx_power);
		bs.putMsb(rx_power);

		return make_cmd((byte) CMD_SLR1200_SET_ANTENNA, bs.getData());
	}

	// 读取写入功率
	public static byte[] cmd_get_write_power() {
		return make_cmd((byte) CMD_SLR1200_GET_WRITE_POWER, null);
	}

	public static byte[] cmd_get_read_power() {
		return make_cmd((byte) CMD_SLR1200_GET_READ_POWER, null);
	}

	// 设置跳频
	public static byte[] cmd_set_skip(int[] freq) {
		// Each frequency is written in array order. An empty array yields a frame with no payload.
		ByteStream bs = new ByteStream(0);

		for (int value : freq) {
			bs.putMsb(value);
		}

		return make_cmd((byte) CMD_SLR1200_SET_AUTO, bs.getData());
	}

	public static byte[] cmd_set_gpio(byte gpio, byte value) {
		ByteStream bs = new ByteStream(0);

		bs.putMsb(gpio);
		bs.putMsb(value);

		return make_cmd((byte) CMD_SLR1200_SET_GPIO, bs.getData());
	}

	// 设置区域
	public static byte[] cmd_set_region(byte region) {
		ByteStream bs = new ByteStream(0);

		bs.putMsb(region);

		return make_cmd((byte) CMD_SLR1200_SET_REGION, bs.getData());
	}

	public static byte[] cmd_set_power_mode(byte mode) {
		ByteStream bs = new ByteStream(0);

		bs.putMsb(mode);

		return make_cmd((byte) CMD_SLR1200_SET_POWER_MODE, bs.getData());
	}

	public static byte[] cmd_set_reader(byte option, byte key, byte value) {
		ByteStream bs = new ByteStream(0);

		bs.putMsb(option);
		bs.putMsb(key);
		bs.putMsb(value);

		return make_cmd((byte) CMD_SLR1200_SET_READER, bs.getData());
	}

	/**
	 * The option byte is omitted for PARAMETER_SESSION. Example: PROTOCOL_GEN2 with
	 * PARAMETER_SESSION and P_VALUE_S1 gives payload 05 00 01, while PARAMETER_TARGET with
	 * P_OPTION_STATIC_TARGET and P_VALUE_TARGET_B gives 05 01 01 01.
	 */
	public static byte[] cmd_set_session(byte protocol, byte param, byte option,
			byte value) {
		ByteStream bs = new ByteStream(0);

		bs.putMsb(protocol);
		bs.putMsb(param);

		if (param != PARAMETER_SESSION) {
			bs.putMsb(option);
		}
		bs.putMsb(value);

		return make_cmd((byte) CMD_SLR1200_SET_SESSION, bs.getData());
	}

	public static byte[] cmd_get_antenna(byte option) {
		ByteStream bs = new ByteStream(0);

		bs.putMsb(option);

		return make_cmd((byte) CMD_SLR1200_GET_ATANNA, bs.getData());
	}

	/**
	 * Uses CMD_SLR1200_GET_ATANNA, so it produces the same frame as cmd_get_antenna for the same
	 * option.
	 */
	public static byte[] cmd_get_tx_power(byte option) {
		ByteStream bs = new ByteStream(0);

		bs.putMsb(option);

		return make_cmd((byte) CMD_SLR1200_GET_ATANNA, bs.getData());
	}

	public static byte[] cmd_get_protocol() {
		return make_cmd((byte) CMD_SLR1200_GET_PROTOCOL, null);
	}

	public static byte[] cmd_get_freq_table() {
		return make_cmd((byte) CMD_SLR1200_GET_FREQ_TABLE, null);
	}

	public static byte[] cmd_get_gpio() {
		return make_cmd((byte) CMD_SLR1200_GET_GPIO, null);
	}

	public static byte[] cmd_get_power_mode() {
		return make_cmd((byte) CMD_SLR1200_GET_POWER_MODE, null);
	}

	public static byte[] cmd_get_user_mode() {
		return make_cmd((byte) CMD_SLR1200_GET_USER_MODE, null);
	}

	public static byte[] cmd_get_reader() {
		return make_cmd((byte) CMD_SLR1200_GET_READER, null);
	}

	public static byte[] cmd_get_session() {
		return make_cmd((byte) CMD_SLR1200_GET_SESSION, null);
	}

	public static byte[] cmd_get_region() {
		return make_cmd((byte) CMD_SLR1200_GET_REGION, null);
	}

	public static byte[] cmd_get_temporate() {
		return make_cmd((byte) CMD_SLR1200_GET_TEMPORATE, null);
	}

	/**
	 * Returns the shared instance itself, so changes made by the caller affect every later tag
	 * frame.
	 */
	public static XSelect getSelect() {
		return select;
	}

	// ==================================================================================================
	// 6 接口函数实现
	@Override
	public int rfid_get_power_max() {
		return LIMIT_POWER_MAX;
	}

	// ==================================================================================================
	// 7.1 当前命令解析
	@Override
	public String toText(int cmd) {

		// Codes without a case fall to default. For example, 0x2D returns the prefix followed by
		// 45.
		switch (cmd) {
		case CMD_SLR1200_FLASH_WRITE:
			return "写闪存";
		case CMD_SLR1200_FLASH_READ:
			return "读闪存";
		case CMD_SLR1200_GET_VERSION:
			return "获取版本";
		case CMD_SLR1200_GOTO_APP:
			return "执行到应用层";
		case CMD_SLR1200_GOTO_BOOT:
			return "执行到引导层";
		case CMD_SLR1200_SET_BAUDRATE:
			return "设置波特率";
		case CMD_SLR1200_GET_LEVEL:
			return "获取当前层";
		case CMD_SLR1200_GET_SN:
			return "获取序列号";

		case CMD_SLR1200_INVENTORY:
			return "单次轮询";
		case CMD_SLR1200_nINVENTORY:
			return "多次轮询";
		case CMD_SLR1200_WRITE_EPC:
			return "写EPC";
		case CMD_SLR1200_WRITE:
			return "写入数据";
		case CMD_SLR1200_READ:
			return "读取数据区";
		case CMD_SLR1200_LOCK:
			return "锁定数据区";
		case CMD_SLR1200_KILL:
			return "灭活标签";
		case CMD_SLR1200_READ_BUFFER:
			return "读取缓存";
		case CMD_SLR1200_CLEAR_BUFFER:
			return "清除缓冲区";

		case CMD_SLR1200_SET_ANTENNA:
			return "设置天线";
		case CMD_SLR1200_SET_AUTO:
			return "自动跳频";
		case CMD_SLR1200_SET_GPIO:
			return "端口设置";
		case CMD_SLR1200_SET_REGION:
			return "设置区域";
		case CMD_SLR1200_SET_POWER_MODE:
			return "设置功率模式";
		case CMD_SLR1200_SET_READER:
			return "设置读写器";
		case CMD_SLR1200_SET_SESSION:
			return "设置协议";

		case CMD_SLR1200_GET_ATANNA:
			return "读取天线信息";
		case CMD_SLR1200_GET_READ_POWER:
			return "读取读取功率";
		case CMD_SLR1200_GET_PROTOCOL:
			return "读取协议";
		case CMD_SLR1200_GET_WRITE_POWER:
			return "读取写入功率";
		case CMD_SLR1200_GET_FREQ_TABLE:
			return "读取频率表";
		case CMD_SLR1200_GET_GPIO:
			return "读取端口值";
		case CMD_SLR1200_GET_FREQ_LIMIT:
			return "读取区域";
		case CMD_SLR1200_GET_POWER_MODE:
			return "读取功率模式";
		case CMD_SLR1200_GET_USER_MODE:
			return "读取用户模式";
		case CMD_SLR1200_GET_READER:
			return "读取读写器设置";
		case CMD_SLR1200_GET_SESSION:
			return "读取会话模式";
		case CMD_SLR1200_GET_TEMPORATE:
			return "读取温度";

		default:
			return "未知命令:" + cmd;
		}
	}

	/**
	 * Both init and reset answer with the goto-app frame.
	 */
	@Override
	public byte[] rfid_init() {
		// 5.3 BOOT切换
		return cmd_goto_app();
	}

	@Override
	public byte[] rfid_reset() {
		return cmd_goto_app();
	}

	@Override
	public byte[] rfid_inventory(int n) {
		// Delegates so that single inventory requests also go through the mReadState cycle.
		return rfid_ninventory(n);
	}

	/**
	 * mReadState 0 sends a multi-inventory and moves to 1; state 1 reads the tag buffer and
	 * returns to 0; state 2 sends a single inventory on every call without changing state; any
	 * other state returns null. The select a tag operation left is dropped first, so polling sees
	 * every tag again.
	 */
	@Override
	public byte[] rfid_ninventory(int n) {
		select.option = 0;
		// 0 写cmd 1 读tag 2 单次轮询
		switch (mReadState) {
		// Calls must alternate in the order the frames are returned: a buffer read is only
		// produced right after a multi-inventory frame. Resetting mReadState to 0 restarts the
		// cycle.
		case 0:
			mReadState = 1;
			return cmd_ninventory((short) n);
		case 1:
			mReadState = 0;

			return cmd_buffer_read();

		case 2:
			return cmd_inventory();

		default:
			return null;
		}
	}

	@Override
	public byte[] rfid_stop() {
		return cmd_buffer_clean();
	}

	@Override
	public byte[] rfid_set_select(EBank Bank, int Pos, byte[] Mask) {
		// Option is cleared before validation, so a null or empty mask leaves no filter and no
		// password in later frames. The method always returns null, so it only changes state and
		// produces nothing to send.
		select.option = 0;

		if (Mask == null) {
			return null;
		}

		if (Mask.length == 0) {
			return null;
		}

		System.err.println("select(Bank:" + Bank + ","
				+ "Pos:" + Pos + ","
				+ "Mask:" + SDK.dumpArray(Mask));

		switch (Bank) {
		case BANK_EPC:
			select.option |= XSelect.OPTION_BIT_EPC;
			break;
		case BANK_TID:
			select.option |= XSelect.OPTION_BIT_TID;
			break;
		case BANK_USR:
			select.option |= XSelect.OPTION_BIT_USR;
			break;
		case BANK_RFU:
			select.option |= XSelect.OPTION_BIT_RFU;
			break;
		default:
			break;
		}

		if (Bank == EBank.BANK_EPC) { // 这里的pos 最小计算单位是字节
			// Pos counts bytes in the EPC bank. A value of 0 or below gets 4 added, so Pos 0
			// becomes 4 and address 32 bits, while Pos 2 stays 2 and gives 16.
			if (Pos <= 0) {
				Pos += 4; // 跳过EPC区开头
			}
		}

		// Address and length are converted from bytes to bits.
		select.address = Pos * 8; // addr

		// Example: a 40-byte mask gives 320 bits, which exceeds 255 and sets the two-byte length
		// flag below. Masks over 4095 bytes overflow the short.
		select.lenght = (short) (Mask.length * 8); // len

		// Cloned so that later changes to the caller's array do not alter the stored mask.
		select.data = Mask.clone(); // data

		if (select.lenght > 255) { // 太长使用长格式
			select.option |= XSelect.OPTION_BIT_LEN_2BYTE;
		}

		return null;
	}

	@Override
	public byte[] rfid_get_select() {
		return null;
	}

	@Override
	public byte[] rfid_read(int Password, EBank Bank, int Pos, int Len) {

		// Records the bank in the inherited mBank before building the frame.
		mBank = Bank;

		// Byte position and length are halved into words. Example: Pos 4 and Len 12 give word
		// offset 2 and 6 words. Odd values lose their last byte, and Len above 510 wraps in the
		// byte cast.
		return cmd_read(Password, Bank, (short) (Pos / 2), (byte) (Len / 2));
	}

	// slr1200 的POS 是按照字寻址
	@Override
	public byte[] rfid_write(int Password, EBank Bank, int Pos, byte[] data) {

		if (data == null) {
			return null;
		}

		// The data is adjusted with the original Pos before Pos itself is replaced by checkEpcPos,
		// so these two calls must stay in this order.
		byte[] pData = checkEpcData(Bank, Pos, data);

		Pos = checkEpcPos(Bank, Pos);

		// The word offset and word count come from the adjusted position and the adjusted data
		// length.
		return cmd_write(Password, Bank, (short) (Pos / 2), (short) (pData.length / 2),
				pData);
	}

	@Override
	public byte[] rfid_lock(int Password, ELockArea Area, ELockType Type) {

		short ActionBits = 0;
		short MaskBits = 0;
		int pos = 0;

		// The password is stored so that cmd_ninventory and cmd_spec_tag_cmd reuse it for later
		// selected operations.
		mAccessPassword = Password;

		// Each area owns a two-bit field at pos. An unlisted area keeps pos 0, the same field as
		// USR.
		switch (Area) {
		case LOCK_AREA_USR:
			pos = 0;
			break;
		case LOCK_AREA_TID:
			pos = 2;
			break;
		case LOCK_AREA_EPC:
			pos = 4;
			break;
		case LOCK_AREA_ACCESS_PWD:
			pos = 6;
			break;
		case LOCK_AREA_KILL_PWD:
			pos = 8;
			break;
		default:
			break;
		}

		// Example: LOCK_AREA_EPC with LOCK_TYPE_FLASH_LOCK gives pos 4, MaskBits 0x30 and
		// ActionBits 0x20.
		MaskBits |= 3 << pos;

		switch (Type) {
		case LOCK_TYPE_FLASH_OPEN: // 0
			ActionBits |= 0;
			break;
		case LOCK_TYPE_FLASH_LOCK:
			ActionBits |= 2 << pos;
			break;
		case LOCK_TYPE_OTP_OPEN:
			ActionBits |= 1 << pos;
			break;
		case LOCK_TYPE_OTP_LOCK:
			ActionBits |= 3 << pos;
			break;
		default:
			break;
		}

		return cmd_lock(Password, MaskBits, ActionBits);
	}

	@Override
	public byte[] rfid_kill(int Password) {
		return cmd_kill(Password);
	}

	@Override
	public byte[] rfid_set_tx_power(int power) {
		// Sends the same value for tx and rx on antenna 1, scaled by 100. For example, power 30
		// becomes 3000.
		return cmd_set_power((byte) 1, (short) (power * 100),
				(short) (power * 100));
	}

	@Override
	public byte[] rfid_get_tx_power() {
		// Answers with the read-power query frame.
		return cmd_get_read_power();
	}

	@Override
	public byte[] rfid_set_antenna(int ant) {

		// Option 0 writes only the antenna byte, so the null tx and rx arrays are never touched.
		return cmd_set_antanna((byte) 0, (byte) ant, null, null);
	}

	@Override
	public byte[] rfid_set_gpio(int gpio, int hilo) {
		return cmd_set_gpio((byte) gpio, (byte) hilo);
	}

	@Override
	public byte[] rfid_set_region(ERegion region) {
		byte n = 0;
		// Unlisted regions fall back to REGION_ALL, narrowed to byte 0xFF.
		switch (region) {
		case REGION_CHINA_800:
			n = REGION_CHINA_800;
			break;
		case REGION_CHINA_900:
			n = REGION_CHINA_900;
			break;
		case REGION_USA:
			n = REGION_NOR_AMERICA;
			break;
		case REGION_EROUP:
			n = REGION_EROUP;
			break;
		default:
			n = (byte) REGION_ALL;
			break;
		}
		return cmd_set_region(n);
	}
}
