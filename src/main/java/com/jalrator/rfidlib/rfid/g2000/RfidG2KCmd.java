/*
 * Builds binary command frames for a UHF RFID reader and decodes a few of its replies. Every frame
 * passes through make_cmd, which writes a 0x5A head, a 32-bit command word, a 16-bit parameter
 * length, the parameters, and a CRC-16 over everything after the head. The static cmd_* builders
 * assemble parameters with ByteStream, and the rfid_* overrides of BaseCmd call them with the
 * antenna value taken from the reader. The select mask and fast-read settings live in static
 * fields, so a mask stored by rfid_set_select or cmd_set_select goes into each later tag frame
 * built by any instance, until rfid_inventory or rfid_ninventory drops it.
 */
package com.jalrator.rfidlib.rfid.g2000;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.sets.ELockArea;
import com.jalrator.rfidlib.rfid.sets.ELockType;
import com.jalrator.rfidlib.rfid.sets.ERegion;
import com.jalrator.rfidlib.rfid.sets.ESession;
import com.jalrator.rfidlib.rfid.sets.ETarget;

/**
 * Command words are plain int constants, so toText can switch on them. Frames come back as byte
 * arrays for the caller to send, and the ack_* methods decode byte arrays handed to them.
 */
public class RfidG2KCmd extends BaseCmd {

	/**
	 * Highest power value, which rfid_get_power_max reports.
	 */
	public static final int LIMIT_POWER_MAX = 36;
	public static final int LIMIT_POWER_MIN = 5;

//	constructor
	public RfidG2KCmd(BaseReader parent) {
		super(parent);
	}

//	private methods
	static short make_crc16_msb(byte[] array, int start, int length)
	{
		// Computes a CRC-16 MSB first, with polynomial 0x1021, a zero preset and no final
		// inversion. Each byte is XORed into the high byte and then shifted out bit by bit. d is
		// masked to 16 bits after every step, because the int shift would otherwise keep bits
		// above bit 15 and corrupt later XORs.
		final int PRESET_VALUE = 0x0000;
		final int POLYNOMIAL = 0x1021;

		int  d = PRESET_VALUE;
		for (int i = 0; i < length; i++)
		{
			d ^= (array[start + i] & 0xFF) << 8;
			d &= 0xFFFF;
			for (int j = 0; j < 8; j++)
			{
				if ((d & 0x8000) != 0)
				{
					d = d << 1;
					d ^= POLYNOMIAL;
				} else
				{
					d = d << 1;
				}

				d &= 0xFFFF;
			}
		}

		// The cast to short turns results of 0x8000 and above negative. make_cmd takes the two
		// bytes with shifts and masks, so the sign never reaches the frame.
		return (short) (d & 0xFFFF);
	}

	static short make_crc16_msb(DataPipe array, int start, int length)
	{
		// Same CRC as the byte[] overload, but reading through DataPipe.getAt, so both give equal
		// values for equal bytes.
		final int PRESET_VALUE = 0x0000;
		final int POLYNOMIAL = 0x1021;

		int d = PRESET_VALUE;
		for (int i = 0; i < length; i++)
		{
			d ^= (array.getAt(start + i) & 0xFF) << 8;
			d &= 0xFFFF;
			for (int j = 0; j < 8; j++) {
				if ((d & 0x8000) != 0) {
					d = d << 1;
					d ^= POLYNOMIAL;
				} else {
					d = d << 1;
				}

				d &= 0xFFFF;
			}
		}
		return (short) (d & 0xFFFF);
	}

	static  int checksum(byte[] array, int start, int length) {
		// Widens the signed short CRC to int, so a CRC of 0x8001 comes back as -32767. Mask with
		// 0xFFFF before comparing it with two bytes read from a frame.
		return make_crc16_msb(array, start, length);
	}

	static  int pipe_checksum(DataPipe array, int start, int length) {
		// DataPipe counterpart of checksum, with the same sign behaviour.
		return make_crc16_msb(array, start, length);
	}

	private static byte[] make_cmd(byte address, int cmd, byte[] param, int start, int length)
	{
	    int n = 0;
		// Frame size is 9 + length: head 1, command word 4, length field 2, parameters, CRC 2. For
		// example, cmd_stop with length 0 gives 9 bytes: 5A 00 01 02 FF 00 00 and then the two CRC
		// bytes.
		byte[] buffer = new byte[10+length-1];
        buffer[n++] = RFID_G2K_CMD_HEAD;
        // The command word and the parameter length are written big-endian, high byte first.
        buffer[n++] = (byte)((cmd >> 24) & 0xFF);
        buffer[n++] = (byte)((cmd >> 16) & 0xFF);
        buffer[n++] = (byte)((cmd >> 8) & 0xFF);
        buffer[n++] = (byte) (cmd & 0xFF);
        buffer[n++] = (byte)((length >> 8) & 0xFF);
        buffer[n++] = (byte)(length & 0xFF);
		if (param != null) {
			// The copy stops at the end of param as well as at length.
			for (int i = 0; i < length && (start+i)<param.length; i++)
				buffer[n++] = param[start+i];
		}
        // The CRC covers length + 6 bytes starting at index 1: the command word, the length field
        // and the parameters, but not the 0x5A head.
        int crc = checksum(buffer, 1, length+7-1);
        // The CRC goes high byte first, into the last two slots of the buffer.
        buffer[n++] = (byte)((crc >> 8) & 0xFF);
        buffer[n] = (byte) (crc & 0xFF);
        return buffer;
	}

	private static byte[] make_cmd(int cmd, byte[] param)
	{
		// A null param yields a frame whose length field is 0.
		if (null != param)
			return make_cmd(mAddress, cmd, param, 0, param.length);
		else
			return make_cmd(mAddress, cmd, null, 0, 0);
	}

	private static byte[] make_cmd(int cmd)
	{
		return make_cmd(mAddress, cmd, null, 0, 0);
	}

	// Constant
	static final int RFID_G2K_CMD_HEAD = 0x5A;
	/**
	 * Command word layout: bits 24-31 a type, bits 16-23 a version, bit 12 a direction flag, the
	 * low bits of that byte a class, and bits 0-7 the operation within the class.
	 */
	static final int RFID_G2K_PRE_TYPE_READER = 0x00<<24;
	static final int RFID_G2K_PRE_TYPE_ROUTER = 0x0F<<24;
	static final int RFID_G2K_PRE_VERSION = 0x01<<16;
	static final int RFID_G2K_PRE_485_FLAG = 0x20<<8;
	static final int RFID_G2K_PRE_NOTIFY_D = 0<<12;
	static final int RFID_G2K_PRE_NOTIFY_U = 1<<12;
	static final int RFID_G2K_PRE_CLASS_ERROR = 0x00<<0;
	/**
	 * CLASS_READER and CLASS_TAG already include the version bits, so ORing RFID_G2K_PRE_VERSION
	 * again in the command words changes nothing. CLASS_LOGS, CLASS_UPDATE and CLASS_TEST carry no
	 * version.
	 */
	static final int RFID_G2K_PRE_CLASS_READER = RFID_G2K_PRE_VERSION | 0x01<<8;
	static final int RFID_G2K_PRE_CLASS_TAG = RFID_G2K_PRE_VERSION | 0x02<<8;
	static final int RFID_G2K_PRE_CLASS_LOGS = 0x03<<8;
	static final int RFID_G2K_PRE_CLASS_UPDATE = 0x04<<8;
	static final int RFID_G2K_PRE_CLASS_TEST = 0x05<<8;

//	Get RFID Information
	static final int CMD_G2K_GET_INFO = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_READER |0x00;
	/**
	 * Reader-class example: 0x00010000 | 0x00000100 | 0x01 = 0x00010101, sent as bytes 00 01 01
	 * 01.
	 */
	static final int CMD_G2K_GET_VERSION = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_READER |0x01;
	static final int CMD_G2K_SET_UART = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_READER |0x02;
	static final int CMD_G2K_GET_UART = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_READER |0x03;
	static final int CMD_G2K_SET_IP = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_READER |0x04;
	static final int CMD_G2K_GET_IP = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_READER |0x05;
	static final int CMD_G2K_GET_MAC = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_READER |0x06;
	static final int CMD_G2K_SET_SERVER_CLIENT = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_READER |0x07;
	static final int CMD_G2K_GET_SERVER_CLIENT = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_READER |0x08;
	static final int CMD_G2K_SET_GPIO = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_READER |0x09;
	static final int CMD_G2K_GET_GPIO = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_READER |0x0A;
	static final int CMD_G2K_SET_GPIO_INTR = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_READER |0x0B;
	static final int CMD_G2K_GET_GPIO_INTR = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_READER |0x0C;
	static final int CMD_G2K_SET_WEGEN = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_READER |0x0D;
	static final int CMD_G2K_GET_WEGEN = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_READER |0x0E;
	static final int CMD_G2K_RESET = RFID_G2K_PRE_VERSION | RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x0F;
	static final int CMD_G2K_SET_SYS_TIME = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_READER |0x10;
	static final int CMD_G2K_GET_SYS_TIME = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_READER |0x11;
	static final int CMD_G2K_GET_CONNECTION = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_READER |0x12;
	static final int CMD_G2K_SET_MAC = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_READER |0x13;
	static final int CMD_G2K_RESTORY_FACTORY = RFID_G2K_PRE_VERSION | RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x14;
	static final int CMD_G2K_SET_RS485_ADDR = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_READER |0x15;
	static final int CMD_G2K_GET_RS485_ADDR = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_READER |0x16;
	static final int CMD_G2K_SET_BEEPER_OWNER = RFID_G2K_PRE_VERSION | RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x1E;
	static final int CMD_G2K_SET_BEEPER_MODE = RFID_G2K_PRE_VERSION | RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x1F;

//	Reader Settings

	static final int CMD_G2K_GET_READER_INFO = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0x00;
	/**
	 * Tag-class words have 0x02 in the class bits, so this one is 0x00010201.
	 */
	static final int CMD_G2K_SET_POWER = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0x01;
	static final int CMD_G2K_GET_POWER = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0x02;
	static final int CMD_G2K_SET_REGION = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0x03;
	static final int CMD_G2K_GET_REGION = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0x04;
	static final int CMD_G2K_SET_WORK_FREQ = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0x05;
	static final int CMD_G2K_GET_WORK_FREQ = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0x06;
	static final int CMD_G2K_SET_ANTANNA = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0x07;
	static final int CMD_G2K_GET_ANTANNA = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0x08;
	static final int CMD_G2K_SET_INVENTORY_PARAM = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0x09;
	static final int CMD_G2K_GET_INVENTORY_PARAM = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0x0A;
	static final int CMD_G2K_SET_IDLE_TIME = RFID_G2K_PRE_VERSION | RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0B;
	static final int CMD_G2K_GET_IDLE_TIME = RFID_G2K_PRE_VERSION | RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0C;
	static final int CMD_G2K_SET_RF_BASE = RFID_G2K_PRE_VERSION | RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0D;
	static final int CMD_G2K_GET_RF_BASE = RFID_G2K_PRE_VERSION | RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0E;

	/**
	 * Has no version bits and has the direction flag set: 0x00001000.
	 */
	static final int CMD_G2K_INVALID = RFID_G2K_PRE_NOTIFY_U | RFID_G2K_PRE_CLASS_ERROR | 0x00;
	//UCODE EPC G2 tag commands
	static final int CMD_G2K_INVENTORY = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_U |RFID_G2K_PRE_CLASS_TAG |0x00;
	/**
	 * The direction flag 0x1000 is the only difference from settings words with the same low byte.
	 * This word is 0x00011201, while CMD_G2K_SET_POWER is 0x00010201.
	 */
	static final int CMD_G2K_INVENTORY_END = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_U |RFID_G2K_PRE_CLASS_TAG |0x01;
	static final int CMD_G2K_INVENTORY_ANT = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_U |RFID_G2K_PRE_CLASS_TAG |0x02;
	/**
	 * Uses the settings direction and is also the word that cmd_inventory and cmd_ninventory send.
	 */
	static final int CMD_G2K_READ = RFID_G2K_PRE_VERSION | RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x10;
	static final int CMD_G2K_WRITE = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0x11;
	static final int CMD_G2K_LOCK = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0x12;
	static final int CMD_G2K_KILL = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0x13;

	// ISO 18000-6B tag commands
	static final int CMD_G2K_6B_READ = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0x40;
	static final int CMD_G2K_6B_WRITE = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0x41;
	static final int CMD_G2K_6B_LOCK = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0x42;
	static final int CMD_G2K_6B_QUERY_LOCK = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0x43;

	// GB tag commands
	static final int CMD_G2K_GB_READ = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0x50;
	static final int CMD_G2K_GB_WRITE = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0x51;
	static final int CMD_G2K_GB_LOCK = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0x52;
	static final int CMD_G2K_GB_KILL = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0x53;

	// STOP
	static final int CMD_G2K_STOP = RFID_G2K_PRE_VERSION |RFID_G2K_PRE_NOTIFY_D |RFID_G2K_PRE_CLASS_TAG |0xFF;

	private static final boolean DEBUG = true;
	private static final boolean UseBlockWrite = false;
	private static final String TAG = "RfidG2KCmd";

	/**
	 * Holder for the single value ack_get_based_version reads.
	 */
	public class AckBasedVersion {
		public int based_version;
	}
	/**
	 * Filled by ack_get_reader_info. app_version, os_version and app_compiler keep their defaults
	 * when the reply has no item with their tag.
	 */
	class AckReaderInfo {
	    byte[] sn;
	    int  PowerOnTime;
	    byte[] based_version;
	    int app_version;
	    byte[] os_version;
	    byte[] app_compiler;
	}
	public class AckByteResult {
		public byte result;
	}
	/**
	 * Any of gpio1 to gpio4 stays 0 when the reply holds no pair with its tag.
	 */
	public class AckGpioResult {
		public byte gpio1;
		public byte gpio2;
		public byte gpio3;
		public byte gpio4;
	}
	/**
	 * Select mask as cmd_set_select stores it: offset and lenght in bits, and data as a private
	 * copy.
	 */
	public static class XSelect {
		EBank bank;
	    short offset;
	    byte lenght;
	    byte[] data;
	};

	/**
	 * Extra read items that cmd_inventory and cmd_ninventory append. lenght is in bytes and is
	 * halved into words, and offset applies to the user and RFU banks. With lenght 0 and password
	 * 0 it adds nothing.
	 */
	public static class XFastRead {
		int password;
	    EBank bank;
	    int offset;
	    int lenght;
	};

	/**
	 * Shared by all read, write, lock and kill frames until cmd_set_select or fastRead is changed
	 * again; rfid_inventory drops the select.
	 */
	static XSelect select = new XSelect();
	/**
	 * Static like select, so one setting applies to inventory frames from every instance.
	 */
	static XFastRead fastRead = new XFastRead();

	/**
	 * Each one-line builder below returns a finished frame. Int arguments are cut to their low
	 * byte, so a value of 300 is sent as 0x2C.
	 */
	public static byte[] cmd_get_reader_info()		{	return make_cmd(CMD_G2K_GET_READER_INFO);													}
	public static byte[] cmd_get_based_version()		{	return make_cmd(CMD_G2K_GET_VERSION);														}
	public static byte[] cmd_set_uart(byte baud)	{	ByteStream bs = new ByteStream(0); bs.putMsb(baud);	return make_cmd(CMD_G2K_SET_UART,bs.getData());				}
	public static byte[] cmd_get_uart()				{	return make_cmd(CMD_G2K_GET_UART);															}
	public static byte[] cmd_set_gpio(byte id, byte hilo)	{	ByteStream bs = new ByteStream(0); bs.putMsb(id); bs.putMsb(hilo);	return make_cmd(CMD_G2K_SET_GPIO,bs.getData());}
	public static byte[] cmd_get_gpio()				{	return make_cmd(CMD_G2K_GET_GPIO);															}
	public static byte[] cmd_reset()				{	return make_cmd(CMD_G2K_RESET);															}
	public static byte[] cmd_set_uart_baudrate(int baudrate)					{	byte b = (byte) baudrate; byte[] array = new byte[]{b};			return make_cmd(CMD_G2K_SET_UART,array);}
	public static byte[] cmd_get_firmware_version()				{													return make_cmd(CMD_G2K_GET_VERSION);}
	public static byte[] cmd_set_reader_address(int id)						{	byte b = (byte) id; byte[] array = new byte[]{b};				return make_cmd(CMD_G2K_SET_RS485_ADDR,array);}
	public static byte[] cmd_set_work_antenna(int antenna)					{	byte b = (byte) antenna; byte[] array = new byte[]{b};			return make_cmd(CMD_G2K_SET_ANTANNA,array);}
	public static byte[] cmd_get_work_antenna()					{													return make_cmd(CMD_G2K_GET_ANTANNA);}
	/**
	 * Parameters are {1, dbm, 0xFF, 1}: antenna 1 with dbm, followed by a 0xFF, 1 pair. A value of
	 * 30 gives 01 1E FF 01.
	 */
	public static byte[] cmd_set_output_power(int dbm)						{	byte b1 = (byte) dbm; byte[] array = new byte[]{1,b1,(byte)0xFF,1};	return make_cmd(CMD_G2K_SET_POWER,array);}
	/**
	 * Writes an antenna-number and power pair for each entry, numbered from 1, then the same 0xFF,
	 * 1 tail. {30, 25} gives 01 1E 02 19 FF 01. A null arr throws.
	 */
	public static byte[] cmd_set_output_powers(byte[] arr)					{	ByteStream bs=new ByteStream(0); for(int i=0; i<arr.length;i++) { bs.putMsb((byte) (i+1)); bs.putMsb(arr[i]); } bs.putMsb((byte) 0xFF);bs.putMsb((byte) 1);	return make_cmd(CMD_G2K_SET_POWER,bs.getData());}
	/**
	 * A null parameter array gives a length field of 0.
	 */
	public static byte[] cmd_get_output_power()					{													return make_cmd(CMD_G2K_GET_POWER,null);}
	public static byte[] cmd_set_region(int region)							{	byte b = (byte) region; byte[] array = new byte[]{b};			return make_cmd(CMD_G2K_SET_REGION,array);}
	public static byte[] cmd_get_region()						{									return make_cmd(CMD_G2K_GET_REGION);}
	/**
	 * Sends the region byte followed by 2 and 1 on the working-frequency command.
	 */
	public static byte[] cmd_set_auto(int region)								{	byte b = (byte) region; byte[] array = new byte[]{b,2,1};		return make_cmd(CMD_G2K_SET_WORK_FREQ,array);}
	public static byte[] cmd_set_beeper_mode(int mode)						{	byte b = (byte) mode; byte[] array = new byte[]{b};				return make_cmd(CMD_G2K_SET_BEEPER_MODE,array);}
	/**
	 * Appends the select as one parameter: id start_pos, a 2-byte length of data.length + 4 (bank
	 * 1, offset 2, bit length 1), then the fields. A 12-byte EPC mask stored with pos 0 gives id
	 * 1, length 16, the bank ordinal, offset 32, bit length 96 and the 12 bytes. Nothing is
	 * written unless both bank and data are set.
	 */
	public static void cmd_put_select(ByteStream bs, int start_pos) {
		if(null!=select.bank && null!=select.data) {
			bs.putMsb((byte) start_pos);
			bs.putMsb((short) (select.data.length+4));
			// The bank is sent as its enum ordinal, so reordering EBank changes the bytes on the
			// wire.
			bs.putMsb((byte) select.bank.ordinal());
			bs.putMsb(select.offset);
			bs.putMsb(select.lenght);
			bs.putMsb(select.data);
		}
	}
	/**
	 * Writes four id-value pairs: 1 with 0xFF, 2 with Q, 3 with the session ordinal, 4 with the
	 * target ordinal. Q is cut to its low byte, and the enum order decides the session and target
	 * values.
	 */
	public static byte[] cmd_set_session(ESession session, ETarget target, int Q) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb((byte)0x01);
		bs.putMsb((byte)0xFF);
		bs.putMsb((byte)0x02);
		bs.putMsb((byte)Q);
		bs.putMsb((byte)0x03);
		bs.putMsb((byte)session.ordinal());
		bs.putMsb((byte)0x04);
		bs.putMsb((byte)target.ordinal());
		return make_cmd(CMD_G2K_SET_RF_BASE,bs.getData());
	}

	public static byte[] cmd_read_gpio_value()				{													return make_cmd(CMD_G2K_GET_GPIO,null);}
	public static byte[] cmd_write_gpio_value(int Gpio, int Value)			{	byte b1 = (byte) Gpio, b2=(byte) Value; byte[] array = new byte[]{b1,b2};				return make_cmd(CMD_G2K_SET_GPIO,array);}
	/**
	 * Parameters: the antenna, mode byte 0, the select as id 1, then optional fast-read items.
	 * These are id 2 with 1 and a word count for TID, id 3 or 4 with offset and word count for
	 * user or RFU, and id 5 with a nonzero password. TID with lenght 8 appends 02 01 04.
	 */
	public static byte[] cmd_inventory(int Ant) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(Ant);
		bs.putMsb((byte) 0);
		cmd_put_select(bs, 1);
		if(fastRead.bank==EBank.BANK_TID && fastRead.lenght>0) {
			bs.putMsb((byte) 2);
			bs.putMsb((byte) 1);
			bs.putMsb((byte) (fastRead.lenght/2));
		}
		if(fastRead.bank==EBank.BANK_USR && fastRead.lenght>0) {
			bs.putMsb((byte) 3);
			bs.putMsb((short) fastRead.offset);
			bs.putMsb((byte) (fastRead.lenght/2));
		}
		if(fastRead.bank==EBank.BANK_RFU && fastRead.lenght>0) {
			bs.putMsb((byte) 4);
			bs.putMsb((short) fastRead.offset);
			bs.putMsb((byte) (fastRead.lenght/2));
		}
		if (fastRead.bank!=EBank.BANK_UNKNOW && fastRead.password!=0) {
			bs.putMsb((byte) 5);
			bs.putMsb(fastRead.password);
		}
		return make_cmd(CMD_G2K_READ,bs.getData());
	}

	/**
	 * Same layout as cmd_inventory; only the mode byte differs, 1 instead of 0.
	 */
	public static byte[] cmd_ninventory(int Ant) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(Ant);
		bs.putMsb((byte) 1);
		cmd_put_select(bs, 1);
			if(fastRead.bank==EBank.BANK_TID && fastRead.lenght>0) {
			bs.putMsb((byte) 2);
			bs.putMsb((byte) 1);
			bs.putMsb((byte) (fastRead.lenght/2));
		}
		if(fastRead.bank==EBank.BANK_USR && fastRead.lenght>0) {
			bs.putMsb((byte) 3);
			bs.putMsb((short) fastRead.offset);
			bs.putMsb((byte) (fastRead.lenght/2));
		}
		if(fastRead.bank==EBank.BANK_RFU && fastRead.lenght>0) {
			bs.putMsb((byte) 4);
			bs.putMsb((short) fastRead.offset);
			bs.putMsb((byte) (fastRead.lenght/2));
		}
		if (fastRead.bank!=EBank.BANK_UNKNOW&& fastRead.password!=0) {
			bs.putMsb((byte) 5);
			bs.putMsb(fastRead.password);
		}
		return make_cmd(CMD_G2K_READ,bs.getData());
	}

	public static byte[] cmd_stop()					{													return make_cmd(CMD_G2K_STOP);} 
	
	/**
	 * Same layout as cmd_inventory, but the bank and length come from the arguments instead of
	 * fastRead. Len is in bytes and halves to words, so 8 gives 4. The EPC bank adds no item, and
	 * the TID item ignores Offset.
	 */
	public static byte[] cmd_read(int Ant, int Password, EBank Bank, short Offset, byte Len) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(Ant);
		bs.putMsb((byte) 1);
		cmd_put_select(bs, 1);
		if(Bank==EBank.BANK_TID) {
			bs.putMsb((byte) 2);
			bs.putMsb((byte) 1);
			bs.putMsb((byte) (Len/2));
		}
		if(Bank==EBank.BANK_USR) {
			bs.putMsb((byte) 3);
			bs.putMsb(Offset);
			bs.putMsb((byte) (Len/2));
		}
		if(Bank==EBank.BANK_RFU) {
			bs.putMsb((byte) 4);
			bs.putMsb(Offset);
			bs.putMsb((byte) (Len/2));
		}
		if (Password!=0) {
			bs.putMsb((byte) 5);
			bs.putMsb(Password);
		}
		return make_cmd(CMD_G2K_READ,bs.getData());
	} 	

	/**
	 * Puts the antenna, bank ordinal, offset and a 2-byte data length in bytes ahead of the data.
	 * The select follows as id 1, and the password uses id 2 here, not the id 5 that reads use.
	 * Null Data throws.
	 */
	public static byte[] cmd_write(int Ant, int Password, EBank Bank, short Offset, byte Len, byte[] Data) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(Ant);
		bs.putMsb((byte) Bank.ordinal());
		bs.putMsb(Offset);
		bs.putMsb((short) Data.length);
		bs.putMsb(Data);

		cmd_put_select(bs, 1);

		if (Password!=0) {
			bs.putMsb((byte) 2);
			bs.putMsb(Password);
		}

		return make_cmd(CMD_G2K_WRITE,bs.getData());
	} 	

	/**
	 * The area and lock type go as enum ordinals, then the select as id 1 and a nonzero password
	 * as id 2.
	 */
	public static byte[] cmd_lock(int Ant, int PassWord, ELockArea area, ELockType lockType) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(Ant);
		bs.putMsb((byte) area.ordinal());
		bs.putMsb((byte) lockType.ordinal());
		cmd_put_select(bs, 1);
		if(PassWord!=0) {
			bs.putMsb((byte) 2);
			bs.putMsb(PassWord);
		}
		return make_cmd(CMD_G2K_LOCK,bs.getData());
	} 	
	public static byte[] cmd_kill(int Ant, int KillPassword) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(Ant);
		// The kill password is always sent, even when it is 0, and it comes before the select.
		bs.putMsb(KillPassword);
		cmd_put_select(bs, 1);
		return make_cmd(CMD_G2K_KILL,bs.getData());
	} 	

	/**
	 * Stores the select mask that later tag frames use until rfid_inventory drops it. pos is a byte
	 * position, and offset and lenght are kept in bits.
	 */
	static void cmd_set_select(EBank Bank, short pos, byte[] data) {
		// Recreated when null, so cmd_put_select never dereferences a null select.
		if (select == null)
			select = new XSelect();

		select.bank = Bank;

		if ((Bank == EBank.BANK_EPC) && (pos <= 0)) {
		    // EPC区中Pos从32Bit开始
			select.offset = (short) 32;
		} else {
			// Converts the byte position to bits: pos 2 gives offset 16, and pos 0 outside the EPC
			// bank gives 0.
			select.offset = (short) ((pos & 0xFFFF) * 8);
		}
		if (null != data) {
			// Copied so later changes to the caller's array leave the mask alone. The bit count is
			// kept in one byte: 12 bytes give 96, and counts wrap modulo 256, so 32 bytes give 0.
			select.data = data.clone();
			select.lenght = (byte) ((select.data.length * 8) & 0xFF);
		} else {
			// Null data clears the mask but keeps the bank. cmd_put_select then skips the select
			// because data is null.
			select.data = null;
			select.lenght = 0;
			select.offset = 0;
		}
	}

	/**
	 * Prints sample frames and CRCs as hex to stderr. As a side effect it leaves the EPC mask in
	 * the static select.
	 */
	public static void main(String[] argv) {
		byte[] cmdStop = cmd_stop();
		System.err.println("cmdStop[]="+SDK.dumpArray(cmdStop));
		byte[] cmdReset = cmd_reset();
		System.err.println("cmdReset[]="+SDK.dumpArray(cmdReset));
		byte[] cmdInventory = cmd_inventory(1);
		System.err.println("cmdInventory[]="+SDK.dumpArray(cmdInventory));
		byte[] cmdNInventory = cmd_ninventory(1);
		System.err.println("cmdNInventory[]="+SDK.dumpArray(cmdNInventory));

		byte[] dat = new byte[]{(byte)0x5A,(byte)0x00,(byte)0x01,(byte)0x12,(byte)0x02,(byte)0x00,(byte)0x01,(byte)0x02,(byte)0xFB,(byte)0x62};
		// Computes the checksum over bytes 1 to 7, leaving out the 0x5A head. This is the same
		// span make_cmd covers for a one-byte parameter; the next call covers 6 bytes, as for an
		// empty one.
		int crc = make_crc16_msb(dat, 1, 7);
		System.err.printf("crc=%04x\n",(crc&0xFFFF));
		dat = new byte[]{(byte)0x5A,(byte)0x00,(byte)0x01,(byte)0x02,(byte)0xFF,(byte)0x00,(byte)0x00,(byte)0x88,(byte)0x5A};
		crc = make_crc16_msb(dat, 1, 6);
		System.err.printf("crc=%04x\n",(crc&0xFFFF));

	    int Ant=1, Password=0, offset = 0;
	    EBank Bank = EBank.BANK_EPC;
	    byte[] cmdWrite;
		byte[] epc = new byte[]{(byte)0xe2, 0x00, 0x00, 0x1b, 0x65, 0x0a, 0x01, (byte)0x99, 0x22, 0x10, 0x34, (byte)0xa3};
		byte[] pdata = new byte[]{0x11,0x22,0x33,0x44};
		cmd_set_select(Bank, (short)0, epc);
		// offset is cast to byte and then widened to the short parameter.
		cmdWrite = cmd_write(Ant,Password, Bank, (byte)offset, (byte)pdata.length, pdata);
		System.err.println("cmdWrite[]="+SDK.dumpArray(cmdWrite));
	}

	@Override
	public int rfid_get_power_max() {
		// Only the upper limit is exposed through BaseCmd.
		return LIMIT_POWER_MAX;
	}

	@Override
	public String toText(int cmd_op) {
		// Maps a command word to a display label. Unknown words fall to the default, with the
		// number appended in decimal.
		switch (cmd_op) {
			case CMD_G2K_WRITE:	return("6C标签-写");
			case CMD_G2K_READ:	return("6C标签-读");
			case CMD_G2K_6B_WRITE:	return("6B标签-写");
			case CMD_G2K_6B_READ:	return("6B标签-读");
			case CMD_G2K_GB_WRITE:	return("GB标签-写");
			case CMD_G2K_GB_READ:	return("GB标签-读");

			case CMD_G2K_LOCK:	return("6C标签-锁");
			case CMD_G2K_KILL:	return("6C标签-杀");
			case CMD_G2K_GB_LOCK:	return("GB标签-锁");
			case CMD_G2K_GB_KILL:	return("GB标签-杀");
			case CMD_G2K_6B_LOCK:	return("6B标签-锁");
			case CMD_G2K_6B_QUERY_LOCK:	return("6B标签-查锁");

			case CMD_G2K_SET_RF_BASE: return "配置基带";
			case CMD_G2K_GET_RF_BASE: return "获取基带";
			case CMD_G2K_SET_INVENTORY_PARAM: return "配置标签上传参数";
			case CMD_G2K_GET_INVENTORY_PARAM: return "获取标签上传参数";
			case CMD_G2K_SET_POWER: return "配置读写器功率";
			case CMD_G2K_GET_POWER: return "查询读写器功率";
			case CMD_G2K_SET_WORK_FREQ: return "配置读写器工作频率";
			case CMD_G2K_GET_WORK_FREQ: return "获取读写器工作频率";
			case CMD_G2K_SET_REGION: return "设置频率值";
			case CMD_G2K_GET_REGION: return "获取频率值";
			case CMD_G2K_SET_IDLE_TIME: return "配置读写器自动空闲模式";
			case CMD_G2K_GET_IDLE_TIME: return "获取读写器自动空闲模式";
			case CMD_G2K_SET_ANTANNA: return "设置天线";
			case CMD_G2K_GET_ANTANNA: return "获取天线";

			// These cases fall through: the two GPIO-interrupt words and SET_MAC share the
			// GET_GPIO label.
			case CMD_G2K_SET_GPIO_INTR: case CMD_G2K_GET_GPIO_INTR:
			case CMD_G2K_SET_MAC:
			case CMD_G2K_GET_GPIO: return "获取端口值";
			case CMD_G2K_SET_GPIO: return "设置端口值";
			case CMD_G2K_GET_MAC: return "获取MAC地址";
			case CMD_G2K_GET_IP: return "获取IP";
			case CMD_G2K_SET_IP: return "设置IP";
			case CMD_G2K_GET_UART: return "获取波特率";
			case CMD_G2K_SET_UART: return "设置波特率";
			case CMD_G2K_GET_RS485_ADDR: return "获取485地址";
			case CMD_G2K_SET_RS485_ADDR: return "设置485地址";

			case CMD_G2K_RESET: return "复位";
			case CMD_G2K_STOP: return "停止扫描";
			case CMD_G2K_GET_WEGEN: return "获取韦根";
			case CMD_G2K_SET_WEGEN: return "设置韦根";
			case CMD_G2K_SET_BEEPER_MODE: return "设置蜂鸣器模式";
			case CMD_G2K_SET_BEEPER_OWNER: return "设置蜂鸣器控制端";
			case CMD_G2K_RESTORY_FACTORY: return "恢复工场设置";
			case CMD_G2K_GET_INFO: return "获取信息";
			case CMD_G2K_GET_VERSION: return "获取版本";
			case CMD_G2K_GET_SERVER_CLIENT: return "获取服务器/客户端";
			case CMD_G2K_SET_SERVER_CLIENT: return "设置服务器/客户端";
			case CMD_G2K_SET_SYS_TIME : return "设置系统时间";
			case CMD_G2K_GET_SYS_TIME : return "获取系统时间";

			case CMD_G2K_GET_READER_INFO: return "获取读写器信息";
			case CMD_G2K_GET_CONNECTION: return "获取连接状态";
			default:
			return "未知操作:"+cmd_op;
		}
	}

	/**
	 * Initialisation sends the stop frame.
	 */
	@Override
	public byte[] rfid_init() { return cmd_stop(); }

	@Override
	public byte[] rfid_reset() { return cmd_reset(); }

	/**
	 * Count is not used. The antenna value comes from the reader. The select a tag operation left
	 * is dropped first, so polling sees every tag again.
	 */
	@Override
	public byte[] rfid_inventory(int Count) { select.data = null; return cmd_inventory(getAnatannas()); }
	
	/**
	 * Same as rfid_inventory, but the frame carries mode byte 1.
	 */
	@Override
	public byte[] rfid_ninventory(int Count) { select.data = null; return cmd_ninventory(getAnatannas()); }

	@Override
	public byte[] rfid_stop() { return cmd_stop(); }

	/**
	 * Returns null because no frame is built. The mask is only stored and travels in later tag
	 * frames. pos is cut to short before cmd_set_select turns it into bits.
	 */
	@Override
	public byte[] rfid_set_select(EBank Bank, int pos, byte[] data) {
		cmd_set_select(Bank, (short)pos, data);
		return null;
	}
	
	/**
	 * Always returns null; no frame is built to query the select.
	 */
	@Override
	public byte[] rfid_get_select() {
		return null;
	}

	/**
	 * Records the bank in mBank, then halves pos and cuts it to a byte, so pos 4 reads from word
	 * 2. Word values above 127 become negative when widened to short.
	 */
	@Override
	public byte[] rfid_read(int Password, EBank Bank, int pos, int Len) {
		mBank = Bank;
		return cmd_read(getAnatannas(),Password, Bank, (byte)(pos/2), (byte)Len);
	}

	/**
	 * Null data returns null and builds no frame. checkEpcData must see the original pos, so it
	 * runs before checkEpcPos replaces pos. The adjusted pos is then halved into a word offset.
	 */
	@Override
	public byte[] rfid_write(int Password, EBank Bank, int pos, byte[] data) {
		if (null == data) return null;

		byte[] pData = checkEpcData(Bank, pos, data);  pos = checkEpcPos(Bank, pos);
		return cmd_write(getAnatannas(), Password, Bank, (byte)(pos/2), (byte)(pData.length/2), pData);
	}

	@Override
	public byte[] rfid_lock(int Password, ELockArea area, ELockType lockType) { return cmd_lock(getAnatannas(), Password, area, lockType); }

	@Override
	public byte[] rfid_kill(int KillPassword) { return cmd_kill(getAnatannas(), KillPassword); }

	/**
	 * Only antenna 1 is set; see cmd_set_output_power.
	 */
	@Override
	public byte[] rfid_set_tx_power(int dbm) { return cmd_set_output_power(dbm); }

	@Override
	public byte[] rfid_get_tx_power() { return cmd_get_output_power(); }

	@Override
	public byte[] rfid_set_gpio(int pins, int hilo) { return cmd_write_gpio_value(pins, hilo); }

	/**
	 * Stores the region in the reader settings first, then maps it to code 0, 1, 3, 4 or 5. Any
	 * other region keeps n = 0, the same code as REGION_CHINA_800.
	 */
	@Override
	public byte[] rfid_set_region(ERegion region) {
		int n=0; reader.getSet().region = region;
		switch(region)
		{
			case REGION_CHINA_800: n=0; break;
			case REGION_CHINA_900: n=1; break;
			case REGION_USA: n=3; break;
			case REGION_EROUP: n=4; break;
			case REGION_KOREAN: n=5; break;
		}
		return cmd_set_region(n);
	}

	@Override
	public byte[] rfid_set_antenna(int ant) { return cmd_set_work_antenna(ant); }

	/**
	 * Reads a length-prefixed serial, a power-on time and a length-prefixed version, then up to
	 * three tagged items. An unknown tag consumes only its tag byte, so the next pass reads the
	 * following byte as a tag.
	 */
	AckReaderInfo ack_get_reader_info(byte[] array) {
		ByteStream bs = new ByteStream(array);
		byte tag=0;  short  len=0;

		AckReaderInfo ack = new AckReaderInfo();
		len = bs.getMsb(len);
		ack.sn = bs.getMsb(ack.sn, len);
		ack.PowerOnTime = bs.getMsb(ack.PowerOnTime);
		len = bs.getMsb(len);
		ack.based_version = bs.getMsb(ack.based_version, len);

		for(int i=0;i<3 && !bs.isEmpty();i++){
			tag = bs.getMsb(tag);
			switch(tag) {
				// app_version is read with get, while every other field uses getMsb.
				case 0x01: ack.app_version = bs.get(ack.app_version); break;
				case 0x02: len = bs.getMsb(len); ack.os_version = bs.getMsb(ack.os_version,len); break;
				case 0x03: len = bs.getMsb(len); ack.app_compiler = bs.getMsb(ack.app_compiler,len); break;
			}
		}
		return ack;
	}
	AckBasedVersion ack_get_based_version(byte[] array) {
		ByteStream bs = new ByteStream(array);
		AckBasedVersion ack = new AckBasedVersion();
		// The whole reply is read as one value with the int overload.
		ack.based_version = bs.getMsb(ack.based_version);
		return ack;
	}
	AckByteResult ack_set_baud(byte[] array) {
		ByteStream bs = new ByteStream(array);
		AckByteResult ack = new AckByteResult();
		// The reply's first byte becomes the result; the rest is ignored.
		ack.result = bs.getMsb(ack.result);
		return ack;
	}
	/**
	 * Same single-byte read as ack_set_baud.
	 */
	AckByteResult ack_get_baud(byte[] array) {
		ByteStream bs = new ByteStream(array);
		AckByteResult ack = new AckByteResult();
		ack.result = bs.getMsb(ack.result);
		return ack;
	}
	AckByteResult ack_set_gpio(byte[] array) {
		ByteStream bs = new ByteStream(array);
		AckByteResult ack = new AckByteResult();
		ack.result = bs.getMsb(ack.result);
		return ack;
	}
	/**
	 * Reads up to four tag-value pairs with tags 1 to 4 and stops early when the stream runs out.
	 * An unknown tag skips only its tag byte.
	 */
	public AckGpioResult ack_get_gpio(byte[] array) {
		ByteStream bs = new ByteStream(array);
		AckGpioResult ack = new AckGpioResult();
		for(int i=0;i<4;i++) {
			if(bs.isEmpty())
				break;
			byte tag=0;  tag = bs.getMsb(tag);
			switch(tag) {
				case 1: ack.gpio1 = bs.getMsb(ack.gpio1); break;
				case 2: ack.gpio2 = bs.getMsb(ack.gpio2); break;
				case 3: ack.gpio3 = bs.getMsb(ack.gpio3); break;
				case 4: ack.gpio4 = bs.getMsb(ack.gpio4); break;
				default: break;
			}
		}
		return ack;
	}

	/**
	 * Antenna value from the owning reader, narrowed to int. The inventory, read, write, lock and
	 * kill builders take it as their first parameter.
	 */
	int getAnatannas() { return (int) reader.getAntennas(); }

}
