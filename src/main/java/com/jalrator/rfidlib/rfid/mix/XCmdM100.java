/*
 * Builds request bytes for one reader type from a table that maps codes 0x10 to 0x50 onto
 * inventory, read, write, lock and kill. Each entry has its own pair of two-field stream objects.
 * A builder looks up its entry by ECmd, writes fixed values into the entry's request object and
 * passes the entry to MakeDatas, which returns the serialized body with no extra framing. Because
 * the table array is static, every instance shares the same entry objects. Values written by one
 * builder call therefore stay in place for later calls on any instance.
 */
package com.jalrator.rfidlib.rfid.mix;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.rfid.mix.based.IFromStream;
import com.jalrator.rfidlib.rfid.mix.based.IToStream;
import com.jalrator.rfidlib.rfid.mix.based.XCmdItem;
import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.sets.ECmd;
import com.jalrator.rfidlib.rfid.sets.ELockType;

class XCmdM100 extends XCmdBase {

	/**
	 * Writes an int then a byte and reads them back in that same order, so bytes from toStream
	 * decode into equal values with fromStream. fromStream returns 0 no matter what it read.
	 */
	public static class AckM100Inventory implements IFromStream, IToStream {
		@Override		public int fromStream(ByteStream bs) {
			first = bs.get(first);
			second = bs.get(second);
			return 0;
		}
		@Override		public ByteStream toStream() {
			// A new stream is made on each call, so output from earlier calls never accumulates.
			ByteStream bs = new ByteStream(0);
			bs.putMsb(first);
			bs.putMsb(second);
			return bs;
		}
		private int first;
		private byte second;
	}

	/**
	 * Has the same layout as AckM100Inventory; the separate type is what the cast in rfid_read
	 * checks.
	 */
	public static class AckM100Read implements IFromStream, IToStream {
		@Override		public int fromStream(ByteStream bs) {
			first = bs.get(first);
			second = bs.get(second);
			return 0;
		}
		@Override		public ByteStream toStream() {
			ByteStream bs = new ByteStream(0);
			bs.putMsb(first);
			bs.putMsb(second);
			return bs;
		}
		private int first;
		private byte second;
	}

	public static class AckM100Write implements IFromStream, IToStream {
		@Override		public int fromStream(ByteStream bs) {
			first = bs.get(first);
			second = bs.get(second);
			return 0;
		}
		@Override		public ByteStream toStream() {
			ByteStream bs = new ByteStream(0);
			bs.putMsb(first);
			bs.putMsb(second);
			return bs;
		}
		private int first;
		private byte second;
	}

	public static class Ack100Lock implements IFromStream, IToStream {
		@Override		public int fromStream(ByteStream bs) {
			first = bs.get(first);
			second = bs.get(second);
			return 0;
		}
		@Override		public ByteStream toStream() {
			ByteStream bs = new ByteStream(0);
			bs.putMsb(first);
			bs.putMsb(second);
			return bs;
		}
		private int first;
		private byte second;
	}

	public static class AckM100Kill implements IFromStream, IToStream {
		@Override		public int fromStream(ByteStream bs) {
			first = bs.get(first);
			second = bs.get(second);
			return 0;
		}
		@Override		public ByteStream toStream() {
			ByteStream bs = new ByteStream(0);
			bs.putMsb(first);
			bs.putMsb(second);
			return bs;
		}
		private int first;
		private byte second;
	}

	public static class AckM100Set implements IFromStream, IToStream {
		@Override		public int fromStream(ByteStream bs) {
			first = bs.get(first);
			second = bs.get(second);
			return 0;
		}
		@Override		public ByteStream toStream() {
			ByteStream bs = new ByteStream(0);
			bs.putMsb(first);
			bs.putMsb(second);
			return bs;
		}
		private int first;
		private byte second;
	}

	public static class AckM100Get implements IFromStream, IToStream {
		@Override		public int fromStream(ByteStream bs) {
			first = bs.get(first);
			second = bs.get(second);
			return 0;
		}
		@Override		public ByteStream toStream() {
			ByteStream bs = new ByteStream(0);
			bs.putMsb(first);
			bs.putMsb(second);
			return bs;
		}
		private int first;
		private byte second;
	}

	public static class AckM100SetAntenna implements IFromStream, IToStream {
		@Override		public int fromStream(ByteStream bs) {
			first = bs.get(first);
			second = bs.get(second);
			return 0;
		}
		@Override		public ByteStream toStream() {
			ByteStream bs = new ByteStream(0);
			bs.putMsb(first);
			bs.putMsb(second);
			return bs;
		}
		private int first;
		private byte second;
	}

	/**
	 * Each code appears once here, so a code lookup has at most one match. No entry exists for
	 * init, reset, start, stop, antenna or value commands, so FindByComm returns null for those
	 * ECmd values.
	 */
	private static final XCmdItem[] ArrayM100Cmds = {
		new XCmdItem( 0x10, ECmd.CMD_INVENTORY,	"轮询", new AckM100Inventory(),	new AckM100Inventory()),
		new XCmdItem( 0x20, ECmd.CMD_READ, 		"读取", new AckM100Read(),		new AckM100Read() ),
		new XCmdItem( 0x30, ECmd.CMD_WRITE, 	"写入", new AckM100Write(),		new AckM100Write() ),
		new XCmdItem( 0x40, ECmd.CMD_LOCK,		"锁定", new Ack100Lock(),		new Ack100Lock()),
		new XCmdItem( 0x50, ECmd.CMD_KILL,		"灭活", new AckM100Kill(),		new AckM100Kill()),
	};

	// 把自有的指令建立和标准的建立一个映射表，就能得到相应的指令对应的数据结构及ECmd编码了，后面的MakeCmd里面有根据数据结构生成指令数据了
	public XCmdM100()
	{
        // The base copies references to these static entries, not the entries themselves.
        super(ArrayM100Cmds);
	}

	@Override
	public byte[] MakeDatas(XCmdItem item)
	{
		// The result is exactly the serialized request object; MakePackage is not called on this
		// path.
		return MakeCmd(item);
	}

	@Override
	public byte[] MakePackage(int cmd, byte[] data) {
		return new byte[0];
	}

	@Override
	public XResult CheckPackage(byte[] data, int pos, int len) {
		return new XResult();
	}

	@Override
	public int ParserPackage(byte[] data, int pos, int len) {
		return 0;
	}

	@Override
	public byte[] rfid_init() {
		return new byte[0];
	}

	@Override
	public byte[] rfid_reset() {
		return new byte[0];
	}

	@Override
	public byte[] rfid_start(int time) {
		return new byte[0];
	}

	@Override
	public byte[] rfid_stop() {
		return new byte[0];
	}

	@Override
	public byte[] rfid_set_select(EBank Bank, int Pos, byte[] Mask) {
		return new byte[0];
	}

	@Override
	public byte[] rfid_get_select() {
		return new byte[0];
	}

	@Override
	public byte[] rfid_inventory() {
		// If the table had no CMD_INVENTORY entry, FindByComm would return null and item.cmd would
		// throw NullPointerException.
		XCmdItem item = this.FindByComm(ECmd.CMD_INVENTORY);
		// The cast depends on the table pairing CMD_INVENTORY with an AckM100Inventory object; any
		// other class there would throw ClassCastException.
		AckM100Inventory d = (AckM100Inventory)item.cmd;
		// The fields are set on the shared request object right before serializing, so the bytes
		// carry first 1 and second 2 on every call.
		d.first = 1 ;
		d.second = 2 ;
		return MakeDatas(item);
	}

	@Override
	public byte[] rfid_read(int Password, EBank Bank, int Pos, int Len) {
		XCmdItem item = this.FindByComm(ECmd.CMD_READ);
		AckM100Read d = (AckM100Read)item.cmd;
		d.first = 1 ;
		d.second = 2 ;
		return MakeDatas(item);
	}

	@Override
	public byte[] rfid_write(int Password, EBank Bank, int Pos, byte[] Data) {
		XCmdItem item = this.FindByComm(ECmd.CMD_WRITE);
		AckM100Write d = (AckM100Write)item.cmd;
		d.first = 1 ;
		d.second = 2 ;
		return MakeDatas(item);
	}

	@Override
	public byte[] rfid_lock(int Password, EBank Bank, ELockType LockType) {
		XCmdItem item = this.FindByComm(ECmd.CMD_LOCK);
		Ack100Lock d = (Ack100Lock)item.cmd;
		d.first = 1 ;
		d.second = 2 ;
		return MakeDatas(item);
	}

	@Override
	public byte[] rfid_kill(int Password) {
		XCmdItem item = this.FindByComm(ECmd.CMD_KILL);
		AckM100Kill d = (AckM100Kill)item.cmd;
		d.first = 1 ;
		d.second = 2 ;
		return MakeDatas(item);
	}

	@Override
	public byte[] rfid_set_value(String key, int value, Object param) {
		// key must not be null: a switch on a null String throws NullPointerException, and the
		// same holds in rfid_get_value.
		switch( key )
		{
			case KEY_REGION :{
			}
			break ;
			case "WRITE_POWER":{
			}
			break ;
			case "READ_POWER":{
			}
			break ;
			case "POWER_MODE":{
			}
			break ;
			case KEY_GPIO:{
			}
			break ;
			case "AUTO_SKIP":{
			}
			break ;
			case "FREQ_TABLE":{
			}
			break ;
			case "SESSION_EN":{
			}
			break ;
			case "SESSION_TARGET":{
			}
			break ;
			case "SESSION_MODE":{
			}
			break ;
		}
		return new byte[0];
	}

	@Override
	public byte[] rfid_get_value(String key) {
		switch( key )
		{
			case KEY_REGION :{
			}
			break ;
			case "WRITE_POWER":{
			}
			break ;
			case "READ_POWER":{
			}
			break ;
			case "POWER_MODE":{
			}
			break ;
			case KEY_GPIO:{
			}
			break ;
			case "AUTO_SKIP":{
			}
			break ;
			case "FREQ_TABLE":{
			}
			break ;
			case "SESSION_EN":{
			}
			break ;
			case "SESSION_TARGET":{
			}
			break ;
			case "SESSION_MODE":{
			}
			break ;
		}
		return new byte[0];
	}

	@Override
	public byte[] rfid_set_antenna(int ant) {
		return new byte[0];
	}

	@Override
	public byte[] rfid_get_antenna() {
		return new byte[0];
	}

}
