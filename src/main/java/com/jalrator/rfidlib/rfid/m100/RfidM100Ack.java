/*
 * Decodes reply frames from the reader module into typed results and listener callbacks.
 * findPackage finds a complete frame with a valid checksum in a DataPipe. checkParser decodes one
 * frame from a byte array and passes the command and payload to parser, which picks an ack_*
 * decoder by command code. parser also resets and sets the errorCode field, and checkParser reads
 * it afterwards to decide whether to report a normal response. Several decoders also push values
 * into the reader's settings through PropertyChange.
 */
package com.jalrator.rfidlib.rfid.m100;

import com.jalrator.rfidlib.bytes.ByteObject;
import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseAck;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.ITagEvent;
import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.sets.ECmd;
import com.jalrator.rfidlib.rfid.sets.EResponseType;

public class RfidM100Ack extends BaseAck {
    private final static String TAG = "RfidM100Ack";
    private final static boolean DEBUG_ERROR = true; //调试错误
    private final static boolean DEBUG = true; //调试

	//收到答复
	private final static boolean DEBUG_ACK = false; //调试


	public RfidM100Ack(BaseReader reader) {
		super(reader);
	}

	/**
	 * Returns null when the pipe holds no end byte at all, or when no head among the first len
	 * bytes gives a frame whose end byte and checksum both match. A checksum mismatch is logged,
	 * and scanning moves on to the next head byte.
	 */
	@Override
	public synchronized FindResult findPackage(DataPipe pipe, int len) {
		FindResult result = new FindResult();

		int num = 0;

		for (int i = 0; i < pipe.size(); i++) {
			if (pipe.getAt(i) == RfidM100Cmd.RFID_M100_CMD_END) {
				num++;
			}
		}

		if (num == 0) { //找不到0x7e结尾符
			return null;
		}

		int posHead;
		int posLen;
		int posEnd = -1;

		for (posHead = 0; posHead < len; posHead++) {
			if (pipe.getAt(posHead) == (byte) RfidM100Cmd.RFID_M100_CMD_HEAD) {
				//找到包头
				posLen = (0xff & pipe.getAt(posHead + 3)) << 8 | (0xff & pipe.getAt(posHead + 4));
				// After the head come the type, the command, two big-endian length bytes, posLen
				// data bytes, the checksum and the end byte. With the head at 0 and posLen 2, the
				// end sits at 8 and the checksum at 7.
				posEnd = posHead + posLen + 6; //包尾

				// Keeps getAt inside the pipe when the length field claims more bytes than have
				// arrived.
				if ((posEnd > 0) && posEnd < pipe.size()) {
					if (pipe.getAt(posEnd) == RfidM100Cmd.RFID_M100_CMD_END) { //包尾结束

						byte crcCur = pipe.getAt(posEnd - 1);  //总检验
						// The checksum covers the type, the command, both length bytes and the
						// data, which is posLen + 4 bytes starting just after the head.
						byte crcCal = (byte) RfidM100Cmd.pipe_checksum(pipe, posHead + 1, posLen + 4);

						result.posHead = posHead; //包头位置
						result.posEnd = posEnd; //包尾位置
						result.posLen = posLen; //包长度

						if (crcCur == crcCal) {
							return result;
						} else {
							System.out.printf("(数据头:%d,长度:%d,数据尾:%d,大小:%d)", posHead, posLen, posEnd, pipe.size());
							System.out.printf("校验码不对(%02x,%02x)", crcCur, crcCal);
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * 解析帧数据结构<br>
	 * @param target: 要处理的数据
	 * @param posHead: 开始查找的位置
	 * @param max: 要处理的数据长度
	 * @return: 0/1 分别代表不成功/成功
	 */
	@Override
	public int checkParser(byte[] target, int posHead, int max) {
		int i = 0;
		int posBody;
		int pos = (posHead);
		byte crc, crcCal;    //包校验、计算校验

        byte type; //包类型
        byte cmd;  //命令
        int plen;  //数据长度

		// Rejects a start so close to the array end that the head and four header bytes could not
		// fit.
		if (pos + 5 >= target.length || pos < 0) {
			System.out.printf("错误 : 长度溢出:%d!\n", pos);
			return 0;
		}

		//找数据头
		while (((target[pos % target.length] & 0xff) != RfidM100Cmd.RFID_M100_CMD_HEAD) && (pos < max)) {
			pos++;
		}

		if ((target[pos % target.length] & 0xff) != RfidM100Cmd.RFID_M100_CMD_HEAD) { //是否已经处理过
			System.err.print("错误 : 没有数据头!\n");
			return 0;
		}

		pos += 1;

		if ((pos + 5 >= target.length)) {
			System.out.print("长度溢出!\n");
			return 0;
		}

		// posBody marks the type byte, the first byte the checksum covers.
		posBody = pos;

		// Each index is taken modulo the array length, so reads wrap to the start instead of
		// running past the end.
		type = target[pos++ % target.length]; //包类型
		cmd = target[pos++ % target.length];  //命令
		// The high length byte stays signed, so a value of 0x80 or more makes plen negative and
		// the check below rejects it. For example, 0x00 0x0A gives 10.
		plen = target[pos++ % target.length];
		plen = (plen << 8 | target[pos++ % target.length] & 0xff);

		// Caps the payload at 1024 bytes before dat is allocated.
		if (plen > 1024 || plen < 0) {
			//受到的数据超出合理长度
			if (DEBUG_ERROR) {
				System.err.printf("长度异常:(%d > %d)\n", plen, 1024);
			}
			return 0;
		}

        byte[] dat = new byte[plen];
        for (i = 0; i < plen; i++) {
            dat[i] = target[pos++ % target.length];
        }

        crc = target[pos++ % target.length]; //包校验
        // Same span as in findPackage: plen + 4 bytes starting at the type byte.
        crcCal = (byte) RfidM100Cmd.checksum(target, posBody, plen + 4);

        if (crc != crcCal) {
            if (DEBUG_ERROR) {
                System.err.printf("RfidM100Ack:校验错误 : (%02x-%02x)\n", crc, crcCal);
            }
            return 0;
        }

		// parser sets errorCode here, and the final return below depends on it.
		Object args = parser(cmd, 0, dat);

		// Inventory results reach the tag listener whatever errorCode and the return value turn
		// out to be.
		if ((args instanceof TagItem) && (getTagEvent() != null)) {
			getTagEvent().onRfidInventory(EResponseType.RESPONSE_TYPE_RESPONSE, cmd, (TagItem) args);
		}

		if (args instanceof AckReadMem) {
			System.out.println(args.toString());
			AckReadMem m = (AckReadMem) args;

			ITagEvent e = getTagEvent();
			if (e != null) {
				// The bank comes from the static BaseCmd.mBank, because the reply as parsed holds
				// no bank. A value that matches no case raises no callback.
				switch (BaseCmd.mBank) {
					case BANK_EPC:
						e.onRfidRead(EBank.BANK_EPC, m.epc, m.dat,0);
						break;
					case BANK_TID:
						e.onRfidRead(EBank.BANK_TID, m.epc, m.dat,0);
						break;
					case BANK_RFU:
						e.onRfidRead(EBank.BANK_RFU, m.epc, m.dat,0);
						break;
					case BANK_USR:
						e.onRfidRead(EBank.BANK_USR, m.epc, m.dat,0);
						break;
				}
			}
		}


		// Returns 1 only when a response listener is set and parser left errorCode at 0, so a
		// valid frame with no listener still returns 0.
		if (getRfidEvent() != null && errorCode == 0) {
			getRfidEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_RESPONSE, this.convertLocalToCommon(cmd), dat, args);
			return 1;
		}

		return 0;
	}

	/**
	 * Codes with no case here, such as the version, query and receive-parameter replies, map to
	 * CMD_UNKNOW.
	 */
	@Override
	public ECmd convertLocalToCommon(int cmd) {
		// cmd arrives as a sign-extended byte, so it is masked to match cases such as CMD_M100_ERROR.
		switch ((cmd & 0x00ff)) {
			case RfidM100Cmd.CMD_M100_GET_SELECT: //获取Select参数
				return ECmd.CMD_GET_SELECT;

			case RfidM100Cmd.CMD_M100_SET_SELECT: //设置Select参数
				return ECmd.CMD_SET_SELECT;

			case RfidM100Cmd.CMD_M100_INVENTORY: //单次轮询
			case RfidM100Cmd.CMD_M100_nINVENTORY: //多次轮询
				return ECmd.CMD_INVENTORY;

			case RfidM100Cmd.CMD_M100_READ: //读标签
				return ECmd.CMD_READ;

			case RfidM100Cmd.CMD_M100_WRITE: //写标签
				return ECmd.CMD_WRITE;

			case RfidM100Cmd.CMD_M100_KILL: //销毁标签
				return ECmd.CMD_KILL;

			case RfidM100Cmd.CMD_M100_LOCK: //锁定标签
				return ECmd.CMD_LOCK;

			case RfidM100Cmd.CMD_M100_GET_TX_POWER: //获取发射功率
				return ECmd.CMD_GET_POWER;

			case RfidM100Cmd.CMD_M100_ERROR: //应答错误
				return ECmd.CMD_ERROR;

			default:
				return ECmd.CMD_UNKNOW;
		}
	}


	@Override
	public Object parser(int cmd, int channel, byte[] args) {
		// Cleared on every call so that an earlier error does not block the next response in
		// checkParser.
		errorCode = 0;
		// Only a CMD_M100_ERROR reply shorter than 2 bytes is an error; a longer one goes through
		// ack_normal.
		if ((args.length < 2) && ((cmd & 0x00ff) == RfidM100Cmd.CMD_M100_ERROR)) { //应答错误命令
			AckParam ack = ack_normal(args);
			errorCode = ack.param;
			if (DEBUG_ERROR) {
				System.err.printf("ERROR : (%s)\n", reader.err.format(ack.param));
			}
			// The error event passes the formatted error text as its payload argument.
			if (getRfidEvent() != null) {
				getRfidEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_ERROR, this.convertLocalToCommon(cmd), args, reader.err.format(ack.param));
			}
			return ack;
		}

		// Dispatches on the low byte. Unknown commands fall back to ack_normal, which keeps only
		// the first byte.
		switch (cmd & 0x00ff) {
			case RfidM100Cmd.CMD_M100_GET_VERSION: //获取版本
				return ack_get_version(args);

			case RfidM100Cmd.CMD_M100_GET_QUERY: //获取Query参数
				return ack_get_query(args);

			case RfidM100Cmd.CMD_M100_INVENTORY: //单次轮询
				return ack_inventory(args);

			case RfidM100Cmd.CMD_M100_nINVENTORY: //多次轮询
				return ack_inventory(args);

			case RfidM100Cmd.CMD_M100_READ: //读标签
				return ack_read_tag(args);

			case RfidM100Cmd.CMD_M100_WRITE: //写标签

				return ack_write_tag(args);

			case RfidM100Cmd.CMD_M100_GET_SELECT: //获取Select参数
				return ack_get_select(args);

			case RfidM100Cmd.CMD_M100_LOCK: //锁定标签
				return ack_lock_tag(args);

			case RfidM100Cmd.CMD_M100_KILL: //销毁标签
				return ack_kill_tag(args);

			case RfidM100Cmd.CMD_M100_GET_TX_POWER: //获取发射功率
				return ack_get_tx_power(args);

			case RfidM100Cmd.CMD_M100_GET_RX_PARAM: //获取接收参数
				return ack_get_rx_param(args);

			default:
				return ack_normal(args);
		}
	}

	/**
	 * 获取参数内容<br><br>
	 * @param read: 输入数据
	 * @return: 返回解析数据
	 */
	public AckGetSelect ack_get_select(byte[] read) {
		// Needs more than 5 bytes; otherwise null is returned before any field is read.
		if (read.length <= 5) {
			return null;
		}

		ByteStream bs = new ByteStream(read);
		AckGetSelect ack = new AckGetSelect();

		// The field's current value is passed to getMsb only so that its type picks the overload,
		// and that overload decides how many bytes are consumed.
		ack.selParam = bs.getMsb(ack.selParam);
		ack.Ptr = (bs.getMsb(ack.Ptr));
		ack.MaskLen = bs.getMsb(ack.MaskLen);
		ack.Truncate = bs.getMsb(ack.Truncate);
		// MaskLen counts bits. Integer division turns 96 into 12 mask bytes and drops a partial
		// byte, so 12 bits gives 1.
		ack.Mask = (bs.getMsb(ack.Mask, ack.MaskLen/8));

		String value = SDK.dumpArray(ack.Mask);
		// Publishes the mask as the FILTER property on the reader's settings.
		reader.getSet().PropertyChange(false, new ByteObject("FILTER", value));

		return ack;
	}


	/**
	 * 扇区写入结果<br><br>
	 * @param read: 输入数据
	 * @return: 返回解析数据
	 */
	public AckWriteMem ack_write_tag(byte[] read) {
		ByteStream bs = new ByteStream(read);
		AckWriteMem wm = new AckWriteMem();

		wm.ul = bs.getMsb(wm.ul);
		wm.pc = bs.getMsb(wm.pc);
		// ul counts the PC and EPC bytes together, so the EPC is ul - 2 bytes; ul 14 gives 12.
		wm.epc = (bs.getMsb(wm.epc, wm.ul - 2));
		// The status byte follows the EPC.
		wm.param = bs.getMsb(wm.param);
		return wm;
	}

	/**
	 * 扇区读取结果<br><br>
	 * @param read: 输入数据
	 * @return: 返回解析数据
	 */
	public AckReadMem ack_read_tag(byte[] read) {
		ByteStream bs = new ByteStream(read);
		AckReadMem rm = new AckReadMem();

		rm.ul = bs.getUint8();
		rm.pc = bs.getUint16Msb();
		rm.epc = (bs.getArrayMsb(rm.ul - 2));
		// Whatever follows the ul byte and the ul bytes of PC and EPC is data. A 19-byte reply
		// with ul 14 yields 19 - 14 - 1 = 4 data bytes.
		rm.dat = (bs.getArrayMsb(read.length - rm.ul - 1));
		return rm;
	}

	/**
	 * 锁定命令<br><br>
	 * @param read: 输入数据
	 * @return: 返回解析数据
	 */
	public AckWriteMem ack_lock_tag(byte[] read) {
		ByteStream bs = new ByteStream(read);
		AckWriteMem wm = new AckWriteMem();

		// Same layout as the write reply: ul, then PC, then an EPC of ul - 2 bytes, then one
		// status byte.
		wm.ul = bs.getUint8();
		wm.pc = bs.getUint16Msb();
		wm.epc = (bs.getArrayMsb(wm.ul - 2));
		wm.param = bs.getUint8();

		return wm;
	}

	/**
	 * 销毁命令<br><br>
	 * @param read: 输入数据
	 * @return: 返回解析数据
	 */
	public AckWriteMem ack_kill_tag(byte[] read) {
		ByteStream bs = new ByteStream(read);
		AckWriteMem wm = new AckWriteMem();

		// Decoded exactly as in ack_lock_tag.
		wm.ul = bs.getUint8();
		wm.pc = bs.getUint16Msb();
		wm.epc = (bs.getArrayMsb(wm.ul - 2));
		wm.param = bs.getUint8();

		return wm;
	}

	/**
	 * 获取硬件版本<br><br>
	 * @param read: 输入数据
	 * @return: 返回解析数据
	 */
	public AckVersion ack_get_version(byte[] read) {
		AckVersion ver = new AckVersion();
		// Expects at least one byte: the first is the type, and the rest are copied into info.
		byte[] data = new byte[read.length - 1];

		ver.type = read[0];
		System.arraycopy(read, 1, data, 0, read.length - 1);
		ver.info = data;

		// Published as VERSION: the type as a decimal number, then the info bytes joined with
		// spaces.
		String version = "" + ver.type + " " + SDK.dumpSimplyArray(ver.info, " ");
		reader.getSet().PropertyChange(false, new ByteObject("VERSION", version));
		return ver;
	}

	/**
	 * 单次/多次轮询<br><br>
	 * @param read: 输入数据
	 * @return: 返回解析数据
	 */
	public TagItem ack_inventory(byte[] read) {
		// A reply of one byte or less gives null, so checkParser raises no tag event for it.
		if (read.length > 1) {
			ByteStream bs = new ByteStream(read);

			byte rssi = bs.getUint8Msb();
			short pc = bs.getUint16Msb();
			// The EPC length is what remains after 1 RSSI byte, 2 PC bytes and 2 CRC bytes, so a
			// 17-byte reply carries 12 EPC bytes.
			byte[] epc = bs.getArrayMsb(read.length - 5);
			short crc = bs.getUint16Msb();

			return new TagItem(rssi, pc, epc, crc);
		}
		return null;
	}

	/**
	 * 获取Query参数<br><br>
	 * @param read: 输入数据
	 * @return: 返回解析数据
	 */
	public int ack_get_query(byte[] read) {
		ByteStream bs = new ByteStream(read);
		// Returns the first two bytes as one big-endian value.
		return bs.getUint16Msb();
	}

	public int ack_get_tx_power(byte[] read) {
		ByteStream bs = new ByteStream(read);
		// The raw value is divided by 100 with integer division, so 2650 yields 26.
		int power = (bs.getUint16Msb() / 100);
		System.out.println("输出功率:" + power);
		if (reader != null) {
			if (reader.getSet() != null) {
				// Stored on the settings and published as TX_POWER. A null reader or null settings
				// only gets logged, and the power is still returned.
				reader.getSet().tx_power = power;
				reader.getSet().PropertyChange(false, new ByteObject("TX_POWER", power));
			} else {
				System.err.println("reader.getSet() is null");
			}
		} else {
			System.err.println("reader is null");
		}
		return power;
	}

	public int ack_get_rx_param(byte[] read) {
		ByteStream bs = new ByteStream(read);
		int value = (bs.getUint16Msb());
		// Published as MIX_G. Unlike ack_get_tx_power, this does not check the reader or the
		// settings for null first.
		reader.getSet().PropertyChange(false, new ByteObject("MIX_G", value));

		return value;
	}

    public AckParam ack_normal(byte[] read) {
        AckParam ackParam = new AckParam();
        // An empty reply leaves param at its default of 0.
        if (read.length > 0) {
            ackParam.param = read[0];
        }
        return ackParam;
    }

	/**
	 * 应答数据结构体<br>
	 */
	@SuppressWarnings("unused")
	public static class AckParam {
		/**
		 * The first reply byte. For an error reply it becomes errorCode and is formatted through
		 * reader.err.
		 */
		public byte param;

		@Override
		public String toString() {
			return "AckParam{" +
					"param=" + param +
					'}';
		}
	}

	/**
	 * 应答数据结构体<br>
	 */
	@SuppressWarnings("unused")
	public static class AckWParam {
		public short param;

		@Override
		public String toString() {
			return "AckWParam{" +
					"param=" + param +
					'}';
		}
	}

	/**
	 * 应答数据结构体<br>
	 */
	public static class AckVersion {
		public byte type;
		public byte[] info;

		@Override
		public String toString() {
			return "AckVersion{" +
					"type=" + type +
					",info=" + SDK.dumpArray(info) +
					'}';
		}
	}


	/**
	 * 应答数据结构体<br>
	 */
	public static class AckWriteMem {
		/**
		 * Byte count of PC plus EPC, from which the EPC length is derived.
		 */
		public byte ul;
		public short pc;
		public byte[] epc;
		public byte param;

		@Override
		public String toString() {
			return "AckWriteMem{" +
					"ul=" + ul +
					",pc=" + pc +
					",epc=" + SDK.dumpArray(epc) +
					",param=" + param +
					'}';
		}
	}

	/**
	 * 应答数据结构体<br>
	 */
	@SuppressWarnings("unused")
	public static class AckReadMem {
		public byte ul;
		public short pc;
		public byte[] epc;
		/**
		 * Memory contents read from the tag, delivered through onRfidRead with the bank from
		 * BaseCmd.mBank.
		 */
		public byte[] dat;

		public AckReadMem() {

		}

		@Override
		public String toString() {
			return "AckReadMem{" +
					"ul=" + ul +
					",pc=" + pc +
					",epc=" + SDK.dumpArray(epc) +
					",dat=" + SDK.dumpArray(dat) +
					'}';
		}
	}


	@SuppressWarnings("unused")
	public static class AckSetting {
		public short power;
		public short region;
	}


	public static class AckGetSelect {
		public byte selParam;
		/**
		 * Read through the int overload of getMsb, unlike the byte-sized fields around it.
		 */
		public int Ptr;
		public byte MaskLen;
		public byte Truncate;
		public byte[] Mask;

		@Override
		public String toString() {
			return "AckGetSelect{" +
					"selParam=" + String.format("%02x", selParam) +
					",Ptr=" + Ptr +
					",MaskLen=" + MaskLen +
					",Truncate=" + String.format("%02x", Truncate) +
					",Mask=" + SDK.arrayToText(Mask) +
					'}';
		}
	}

}
