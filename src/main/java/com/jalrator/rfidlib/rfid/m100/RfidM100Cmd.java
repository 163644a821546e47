/*
 * Builds the byte frames sent to the M100 reader module and turns the generic BaseCmd requests
 * into those frames. The static cmd_* builders pack each command's parameters into a ByteStream
 * and pass the result to make_cmd, which adds the header, frame type, length, checksum and end
 * byte. The rfid_* overrides convert caller units (bytes, whole power steps, enum values) into
 * module fields and call those builders. A few of them also write shared state: rfid_read stores
 * the bank in mBank, and rfid_set_region stores the region in the reader's BaseSet.
 */
package com.jalrator.rfidlib.rfid.m100;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.BaseSet;
import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.sets.ELockArea;
import com.jalrator.rfidlib.rfid.sets.ELockType;
import com.jalrator.rfidlib.rfid.sets.ERegion;

import java.util.Arrays;

public class RfidM100Cmd extends BaseCmd {

	/**
	 * Every frame built by make_cmd starts with the head byte and finishes with the end byte.
	 */
	public static final int RFID_M100_CMD_HEAD = 0xbb;
	public static final int RFID_M100_CMD_END = 0x7e;
	
	//帧类型定义
	public final static int RFID_TYPE_CMD = 0x00; //命令帧
	public final static int RFID_TYPE_ACK = 0x01;  //应答帧
	public final static int RFID_TYPE_NOTIFY = 0x02; //通知帧

	//CMD: 发送命令码
	public final static int CMD_M100_GET_VERSION = 0x03; //获取版本信息

	public final static int CMD_M100_INVENTORY = 0x22; //单次轮询
	public final static int CMD_M100_nINVENTORY = 0x27; //多次轮询
	public final static int CMD_M100_STOP_nINVENTORY = 0x28; //停止多次轮询
	
	public final static int CMD_M100_SET_SELECT = 0x0c; //选择标签
	public final static int CMD_M100_GET_SELECT = 0x0b; //获取选择标签
	public final static int CMD_M100_SELECT_MODE = 0x12; //基于选择标签
	
	public final static int CMD_M100_READ = 0x39; //读取数据区
	public final static int CMD_M100_WRITE = 0x49; //写入数据区

	public final static int CMD_M100_LOCK = 0x82; //锁定数据区
	public final static int CMD_M100_KILL = 0x65; //灭活标签

	public final static int CMD_M100_GET_QUERY = 0x0D; //获取询查参数
	public final static int CMD_M100_SET_QUERY = 0x0E; //设置询查参数

	public final static int CMD_M100_SET_REGION = 0x07; //设置地区

	public final static int CMD_M100_SET_ANTENNA = 0xA8; //设置天线

	public final static int CMD_M100_SET_CHANNEL = 0xAB; //设置工作频道
	public final static int CMD_M100_GET_CHANNEL = 0xAA; //获取工作频道

	public final static int CMD_M100_AUTO_CHANNEL = 0xAD; //自动跳频

	public final static int CMD_M100_GET_TX_POWER = 0xB7; //获取功率
	public final static int CMD_M100_SET_TX_POWER = 0xB6; //设置功率
	
	public final static int CMD_M100_SET_TX_FREQ = 0xB0; //设置载波

	public final static int CMD_M100_GET_RX_PARAM = 0xF1; //获取接收设置
	public final static int CMD_M100_SET_RX_PARAM = 0xF0; //设置接收参数

	public final static int CMD_M100_TEST_RX_SIGNAL = 0xF2; //测试接收
	public final static int CMD_M100_TEST_RX_RSSI = 0xF3; //测试接收

	public final static int CMD_M100_SET_IO_PORT = 0x1A; //设置IO口

	public final static int CMD_M100_SET_NXP_PROTECT = 0xE1; //设置NXP保护
	public final static int CMD_M100_SET_NXP_CHANGE_EAS = 0xE3; //设置NXP的EAS
	public final static int CMD_M100_SET_NXP_EAS_ALARM = 0xE4; //设置NXP的EAS报警

	public final static int CMD_M100_ERROR = 0xFF; //命令错误

	/**
	 * Reported through rfid_get_power_max, in the same units rfid_set_tx_power takes before it
	 * multiplies by 100.
	 */
	public final static int LIMIT_POWER_MAX = 26;
	
	public RfidM100Cmd(BaseReader reader) {
		super(reader);
	}
	
	//----------------------------------------
	//检验包
	//----------------------------------------
	static int checksum(byte[] array, int start, int len) {
		// Adds each byte as an unsigned value (0 to 255) and keeps only the low 8 bits of the
		// total. The loop also stops at the end of the array, so a len that runs past the data
		// sums only the bytes that exist.
		int d=0;
		for(int i=0; i<len && start+i<array.length; i++) {
			d+=array[start+i] & 0xff;
		}
		return d&0xff;
	}
	
	/**
	 * Same sum as checksum, taken over DataPipe positions and bounded by pipe.size() instead of an
	 * array length.
	 */
	static int pipe_checksum(DataPipe pipe, int start, int len) {
		int d=0;
		for(int i=0; i<len && start+i<pipe.size(); i++) {
			d+=pipe.getAt(start+i) & 0xff;
		}
		return d&0xff;
	}
	
	//----------------------------------------
	//M100模块的命令字符串
	//----------------------------------------
	private static final boolean DEBUG = true;
	
	/**
	 * The frame is head, type, cmd, two length bytes (high byte first), len payload bytes,
	 * checksum and end, so it is 7+len bytes long. The caller must supply len bytes from start; a
	 * null array adds no payload.
	 */
	static byte[] make_cmd(byte cmd, byte[] array, int start, int len) {
		int pos=0;
		byte[] buffer = new byte[7+len];
		buffer[pos++] = (byte) RFID_M100_CMD_HEAD;
		buffer[pos++] = ((byte) RFID_TYPE_CMD);
		buffer[pos++] = cmd;
		buffer[pos++] = (byte) ((len>>8) & 0xff);
		buffer[pos++] = (byte) (len&0xff);
		if(array!=null) {
			for(int i=0; i<len && start+i<array.length; i++) {
				buffer[pos++] = array[start+i];
			}
		}
		
		// The checksum covers bytes 1 through len+4 (type, cmd, both length bytes and the payload)
		// and leaves out the head byte. For example, cmd_inventory gives bb 00 22 00 00 22 7e,
		// because 0x00+0x22+0x00+0x00 = 0x22.
		buffer[pos++] = (byte) checksum(buffer, 1, len+4);
		buffer[pos++] = (byte) RFID_M100_CMD_END;
		
		return buffer;
	}

	/**
	 * A null param gives a frame with a zero length field and no payload.
	 */
	static byte[] make_cmd(byte cmd, byte[] param) {
		if(param!=null) {
			return make_cmd(cmd, param, 0, param.length);
		}
		return make_cmd(cmd, null, 0, 0);
	}

	//----------------------------------------
	//发送命令
	//----------------------------------------

	public static byte[] cmd_get_version(byte version) {
		ByteStream bs = new ByteStream(0);
		bs.put(version);
		return make_cmd((byte)CMD_M100_GET_VERSION, bs.getData());
	}
	
	public static byte[] cmd_inventory() {
		return make_cmd((byte)CMD_M100_INVENTORY, null);
	}

	/**
	 * The payload is the single-inventory code 0x22 followed by the repeat count.
	 */
	public static byte[] cmd_ninventory(short count) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb((byte) CMD_M100_INVENTORY);
		bs.putMsb(count);
		return make_cmd((byte)CMD_M100_nINVENTORY, bs.getData());
	}

	public static byte[] cmd_stop_ninventory() {
		return make_cmd((byte)CMD_M100_STOP_nINVENTORY, null);
	}

	/**
	 * Mask must not be null, because its length is read directly. The mask-length field is given
	 * in bits and cut to one byte, so a 10-byte mask gives 80 (0x50). Ptr is also a bit offset.
	 */
	public static byte[] cmd_set_select_param(byte selParam, int Ptr, byte Truncate, byte[] Mask) {
		System.err.printf("cmd_set_select_param(selParam:%x,Ptr:%x,Truncate:%x,Mask:%s)\n", selParam, Ptr, Truncate, SDK.arrayToText(Mask));
		ByteStream bs = new ByteStream(0);
		bs.putMsb(selParam);//0x00:S0, 0x01:S1, 0x02:S2, 0x03:S3
		bs.putMsb(Ptr);
		bs.putMsb((byte)((Mask.length*8)&0xff));
		bs.putMsb(Truncate);
		bs.putMsb(Mask);
		
		return make_cmd((byte)CMD_M100_SET_SELECT, bs.getData());
	}

	public static byte[] cmd_get_select_param() {
		return make_cmd((byte)CMD_M100_GET_SELECT, null);
	}

	public static byte[] cmd_set_select_mode(byte mode) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(mode);//0x00:每轮选择仅当前轮询,0x01:每轮选择与当前轮询无关
		return make_cmd((byte)CMD_M100_SELECT_MODE, bs.getData());
	}

	public static byte[] cmd_read(int Password, byte Bank, short Offset, short Length) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(Password);
		bs.putMsb(Bank);
		bs.putMsb(Offset);
		bs.putMsb(Length);

		return make_cmd((byte)CMD_M100_READ, bs.getData());
	}

	public static byte[] cmd_write(int Password, byte Bank, short Offset, short Length, byte[] Data) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(Password);
		bs.putMsb(Bank);
		bs.putMsb(Offset);
		bs.putMsb(Length);
		bs.putMsb(Data);

		return make_cmd((byte)CMD_M100_WRITE, bs.getData());
	}

	/**
	 * Only the low 24 bits of LockData are sent, as three bytes with the highest first, so any
	 * bits above bit 23 are dropped.
	 */
	public static byte[] cmd_lock(int Password, int LockData) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(Password);
		bs.putMsb((byte)((LockData>>16)&0xff)); //LockData是20bit数据
		bs.putMsb((byte)((LockData>>8)&0xff));
		bs.putMsb((byte)((LockData)&0xff));

		return make_cmd((byte)CMD_M100_LOCK, bs.getData());
	}

	public static byte[] cmd_kill(int KillPassword) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(KillPassword);
		return make_cmd((byte)CMD_M100_KILL, bs.getData());
	}

	public static byte[] cmd_get_query() {
		return make_cmd((byte)CMD_M100_GET_QUERY, null);
	}

	public static byte[] cmd_set_query(short query) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(query);
		return make_cmd((byte)CMD_M100_SET_QUERY, bs.getData());
	}

	public static byte[] cmd_set_region(byte region) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(region);
		return make_cmd((byte)CMD_M100_SET_REGION, bs.getData());
	}

	public static byte[] cmd_set_channel(byte CH_Index) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(CH_Index);
		return make_cmd((byte)CMD_M100_SET_CHANNEL, bs.getData());
	}

	public static byte[] cmd_get_channel() {
		return make_cmd((byte)CMD_M100_GET_CHANNEL, null);
	}

	/**
	 * true is sent as 0xff and false as 0x00; cmd_set_tx_continue uses the same encoding.
	 */
	public static byte[] cmd_set_auto(boolean auto) {
		ByteStream bs = new ByteStream(0);
		if(auto) {
			bs.putMsb((byte)0xff);
		}
		else {
			bs.putMsb((byte)0x00);
		}
		
		return make_cmd((byte)CMD_M100_AUTO_CHANNEL, bs.getData());
	}

	public static byte[] cmd_get_tx_power() {
		return make_cmd((byte)CMD_M100_GET_TX_POWER, null);
	}

	public static byte[] cmd_set_tx_power(short power) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(power);
		return make_cmd((byte)CMD_M100_SET_TX_POWER, bs.getData());
	}

	public static byte[] cmd_set_tx_continue(boolean auto) {
		ByteStream bs = new ByteStream(0);
		if(auto) {
			bs.putMsb((byte)0xff);
		}
		else {
			bs.putMsb((byte)0x00);
		}
		
		return make_cmd((byte)CMD_M100_SET_TX_FREQ, bs.getData());
	}

	public static byte[] cmd_get_rx_param() {
		return make_cmd((byte)CMD_M100_GET_RX_PARAM, null);
	}

	public static byte[] cmd_set_rx_param(byte mixer_g, byte if_g, short thrd) {
		ByteStream bs = new ByteStream(0);
		bs.put(mixer_g);
		bs.put(if_g);
		bs.put(thrd);
		return make_cmd((byte)CMD_M100_SET_RX_PARAM, bs.getData());
	}

	public static byte[] cmd_set_gpio(byte mode, byte gpio, short hilo) {
		ByteStream bs = new ByteStream(0);
		bs.put(mode); //0x00:输入, 0x01:输出
		bs.put(gpio); //0x00--3
		bs.put(hilo); //0或者1
		return make_cmd((byte)CMD_M100_SET_IO_PORT, bs.getData());
	}
	public static byte[] cmd_set_antenna(byte ant) {
		ByteStream bs = new ByteStream(0);
		bs.put(ant);
		return make_cmd((byte)CMD_M100_SET_ANTENNA, bs.getData());
	}
	
	//----------------------------------------
	@Override
	public int rfid_get_power_max() {
		return LIMIT_POWER_MAX;
	}

	//----------------------------------------
	@Override
	public String toText(int cmd) {
		// Any code without a case, including CMD_M100_GET_SELECT, gets the fixed unknown-command
		// text. Both receive-test codes return the same text.
		switch(cmd) {
		case CMD_M100_GET_VERSION: return "获取版本";
		case CMD_M100_INVENTORY: return "单次轮询";
		case CMD_M100_nINVENTORY: return "多次轮询";
		case CMD_M100_STOP_nINVENTORY: return "停止多次";
		case CMD_M100_SET_SELECT: return "选择标签";
		case CMD_M100_SELECT_MODE: return "选择模式";
		case CMD_M100_READ: return "读取数据区";
		case CMD_M100_WRITE: return "写入数据区";
		case CMD_M100_LOCK: return "锁定数据区";
		case CMD_M100_KILL: return "灭活标签";
		case CMD_M100_GET_QUERY: return "获取";
		case CMD_M100_SET_QUERY: return "设置";
		case CMD_M100_SET_REGION: return "设置地区";
		case CMD_M100_SET_ANTENNA: return "设置天线";
		case CMD_M100_SET_CHANNEL: return "设置工作信道";
		case CMD_M100_GET_CHANNEL: return "获取工作信道";
		case CMD_M100_AUTO_CHANNEL: return "自动跳频";
		case CMD_M100_GET_TX_POWER: return "发送功率";
		case CMD_M100_SET_TX_POWER: return "设置功率";
		case CMD_M100_SET_TX_FREQ: return "设置载波";
		case CMD_M100_GET_RX_PARAM: return "获取接收设置";
		case CMD_M100_SET_RX_PARAM: return "设置接收参数";
		case CMD_M100_TEST_RX_SIGNAL: return "测试接收";
		case CMD_M100_TEST_RX_RSSI: return "测试接收";
		case CMD_M100_SET_IO_PORT: return "IO设置";
		case CMD_M100_SET_NXP_PROTECT: return "设置NXP保护";
		case CMD_M100_SET_NXP_CHANGE_EAS: return "设置NXP的EAS";
		case CMD_M100_SET_NXP_EAS_ALARM: return "设置NXP的EAS报警";
		case CMD_M100_ERROR: return "命令错误";
		}
		return "未知命令:";
	}
	
	/**
	 * Initialisation is a single frame that sets select mode 0x02.
	 */
	@Override
	public byte[] rfid_init() {
		// 额外的参数设置：选择模式设为 0x02
		return cmd_set_select_mode((byte) 0x02);
	}

	/**
	 * Returns null, so this module has no reset frame.
	 */
	@Override
	public byte[] rfid_reset() {
		return null;
	}
	
	/**
	 * n is ignored, because the single-inventory frame carries no count.
	 */
	@Override
	public byte[] rfid_inventory(int n) {
		return cmd_inventory();
	}

	/**
	 * n is cast to short, so values above 32767 wrap around.
	 */
	@Override
	public byte[] rfid_ninventory(int n) {
		return cmd_ninventory((short) n);
	}

	@Override
	public byte[] rfid_stop() {
		return cmd_stop_ninventory();
	}

	//标签过滤
	@Override
	public byte[] rfid_set_select(EBank Bank, int Pos, byte[] Mask) {
		// Takes Pos in bytes and a non-null Mask, and builds a select frame whose pointer is in
		// bits. A null Mask returns null.
		System.err.printf("rfid_set_select(Bank:%s,Pos:%x,Mask:%s)\n", Bank, Pos, SDK.arrayToText(Mask));
		if(Mask == null) {
			System.err.println("Mask is (null)");
			return null;
		}
		byte Truncate = 0x00; //截断
		// Masks longer than 10 bytes are cut to their first 10 in tag order (the last 10 of the
		// reversed array) and the truncate flag 0x80 is set.
		if(Mask.length > 10) {
			Truncate = (byte) 0x80; //截断使能
			Mask = Arrays.copyOfRange(Mask, Mask.length - 10, Mask.length);
		}

		// For the EPC bank, Pos 0 is moved past the CRC and PC. The pointer then becomes 4*8 = 32
		// bits, not 0.
		if(Bank == EBank.BANK_EPC && Pos == 0) {
			//跳过EPC区开头的CRC和PC共4个字节
			Pos += 4;
		} 

		// Bank.ordinal() is used as the bank number, so the order of the EBank constants decides
		// which bank the module gets.
		byte selParam = BaseCmd.cmd_make_selParam(0, 1, Bank.ordinal());

		//Ptr以bit为单位
		return cmd_set_select_param(selParam, Pos*8, Truncate, Mask);
	}

	@Override
	public byte[] rfid_get_select() {
		return cmd_get_select_param();
	}

	@Override
	public byte[] rfid_read(int Password, EBank Bank, int Pos, int Len) {
		System.err.printf("rfid_read(Bank:%s,Pos:%d,Len:%d)\n", Bank, Pos, Len);
		// The requested bank is kept in the inherited mBank field before the frame is built.
		mBank = Bank;
		// Pos and Len are in bytes and the module counts 16-bit words, so both are halved and odd
		// values round down. For example, Pos 4 and Len 12 give offset 2 and length 6.
		return cmd_read(Password, (byte) Bank.ordinal(), (short)(Pos/2), (short)(Len/2));
	}

	@Override
	public byte[] rfid_write(int Password, EBank Bank, int Pos, byte[] data) {
		if(data==null) return null;
		// checkEpcData runs before Pos is reassigned, so it sees the caller's original Pos.
		data = checkEpcData(Bank, Pos, data);
		Pos = checkEpcPos(Bank, Pos);
		// The word count is data.length/2, so an odd trailing byte is not counted in the length
		// field, although it is still in the payload.
		return cmd_write(Password, (byte) Bank.ordinal(), (short) (Pos/2), (short) (data.length/2), data);
	}
	
	@Override
	public byte[] rfid_lock(int Password, ELockArea Area, ELockType Type) {
		int lockData = 0;
		int mask = 0;
		int action = 0;
		int pos = 0;
		System.err.printf("rfid_lock(Pass:%x,Area:%s,Type:%s)\n", Password, Area, Type);
		// Each area has a 2-bit mask and a 2-bit action at pos. The masks sit 10 bits above the
		// actions, which makes a 20-bit value. A Type or Area without a case keeps action 0 or pos
		// 0.
		mask = 3;
		switch (Type) {
			case LOCK_TYPE_FLASH_OPEN:
				action = 0;
				break;
			case LOCK_TYPE_FLASH_LOCK:
				action = 2;
				break;
			case LOCK_TYPE_OTP_OPEN:
				action = 1;
				break;
			case LOCK_TYPE_OTP_LOCK:
				action = 3;
				break;
			default:
				break;
		}
		
		switch(Area) {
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
		
		mask <<= pos;
		action <<= pos;
		
		// Example for EPC with FLASH_LOCK: mask 3<<4 = 0x30 and action 2<<4 = 0x20, so lockData =
		// (0x30<<10)|0x20 = 0xC020.
		lockData = (mask<<10) | (action);
		
		return cmd_lock(Password, lockData);
	}
	

	@Override
	public byte[] rfid_kill(int Password) {
		System.err.printf("rfid_kill(Pass:%x)\n", Password);
		return cmd_kill(Password);
	}
	
	// cmd_set_tx_power 的单元是 0.01dB
	@Override
	public byte[] rfid_set_tx_power(int power) {
		// For example, 26 becomes 2600. Any power above 327 overflows the short.
		return cmd_set_tx_power((short) (power*100));
	}

	@Override
	public byte[] rfid_get_tx_power() {
		return cmd_get_tx_power();
	}
	
	@Override
	public byte[] rfid_set_antenna(int ant) {
		return cmd_set_antenna((byte) ant);
	}
	
	@Override
	public byte[] rfid_set_gpio(int gpio, int hilo) {
		return cmd_set_gpio((byte) 1, (byte) gpio, (short) hilo); // output mode, pin, level
	}

	@Override
	public byte[] rfid_set_region(ERegion region) {
		byte n=0;
		// The region is stored in the reader's settings before it is mapped, so an unsupported
		// region is still recorded even though null is returned.
		BaseSet set = reader.getSet();
		set.region = region;
		
		// These are the module's region codes; any other ERegion produces no frame.
		switch(region) {
		case REGION_CHINA_800: n=1; break;
		case REGION_CHINA_900: n=4; break;
		case REGION_USA: n=2; break;
		case REGION_EROUP: n=3; break;
		case REGION_KOREAN: n=6; break;
		default: return null;
		}
		
		return cmd_set_region((byte) (n&0xff));
	}
}
