/*
 * Builds request bytes for a second reader type. Each rfid_ method finds its table entry through
 * FindByComm. Inventory, read, write, lock and kill set fixed values on the entry's request object
 * and go through MakeDatas, which hands the serialized body and the entry's code to MakePackage.
 * Init, reset, start and stop return the body from MakeCmd without that step. Most entries share
 * code 0x10, so every lookup by code lands on the first of them.
 */
package com.jalrator.rfidlib.rfid.mix;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.rfid.mix.based.IFromStream;
import com.jalrator.rfidlib.rfid.mix.based.IToStream;
import com.jalrator.rfidlib.rfid.mix.based.XCmdItem;
import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.sets.ECmd;
import com.jalrator.rfidlib.rfid.sets.ELockType;

class XCmdR2k extends XCmdBase {

	/**
	 * Writes an int then a byte and reads them back in that order; every Ack class in this file
	 * has this same layout.
	 */
	public static class AckR2KInit implements IFromStream, IToStream {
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

	public static class AckR2KReset implements IFromStream, IToStream {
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

	public static class AckR2KInventory implements IFromStream, IToStream {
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

	public static class AckR2KRead implements IFromStream, IToStream {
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

	public static class AckR2KWrite implements IFromStream, IToStream {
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

	public static class AckR2KLock implements IFromStream, IToStream {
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

	public static class AckR2KKill implements IFromStream, IToStream {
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

	public static class AckR2KSet implements IFromStream, IToStream {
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

	public static class AckR2KGet implements IFromStream, IToStream {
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
	 * Eight entries share code 0x10: init, reset, inventory, start, stop, set antenna, set value
	 * and get value. FindByComm still tells them apart by ECmd. FindByCode, Parser, ToComm and
	 * ToString stop at the first match, so a reply with code 0x10 is decoded into the CMD_INIT
	 * entry's object and reported as CMD_INIT.
	 */
	private static final XCmdItem[] ArrayR2KCmds = {
		new XCmdItem( 0x10, ECmd.CMD_INIT,		"轮询", new AckR2KInit(),		new AckR2KInit()),
		new XCmdItem( 0x10, ECmd.CMD_RESET,		"轮询", new AckR2KReset(),		new AckR2KReset()),
		new XCmdItem( 0x10, ECmd.CMD_INVENTORY,	"轮询", new AckR2KInventory(),	new AckR2KInventory()),
		new XCmdItem( 0x10, ECmd.CMD_START,		"轮询", new AckR2KInventory(),	new AckR2KInventory()),
		new XCmdItem( 0x10, ECmd.CMD_STOP,		"轮询", new AckR2KInventory(),	new AckR2KInventory()),
		new XCmdItem( 0x20, ECmd.CMD_READ, 		"读取", new AckR2KRead(),		new AckR2KRead() ),
		new XCmdItem( 0x30, ECmd.CMD_WRITE, 	"写入", new AckR2KWrite(),		new AckR2KWrite() ),
		new XCmdItem( 0x40, ECmd.CMD_LOCK,		"锁定", new AckR2KLock(),		new AckR2KLock()),
		new XCmdItem( 0x50, ECmd.CMD_KILL,		"灭活", new AckR2KKill(),		new AckR2KKill()),
		new XCmdItem( 0x10, ECmd.CMD_SET_ANTENNA,	"轮询", new AckR2KInventory(),	new AckR2KInventory()),
		new XCmdItem( 0x10, ECmd.CMD_SET_VALUE,	"轮询", new AckR2KSet(),		new AckR2KSet()),
		new XCmdItem( 0x10, ECmd.CMD_GET_VALUE,	"轮询", new AckR2KGet(),		new AckR2KGet()),
	};

	public XCmdR2k()
	{
        super(ArrayR2KCmds);
	}

	@Override
	public byte[] MakeDatas(XCmdItem item)
	{
		byte[] data = MakeCmd(item);
		// MakePackage gets the entry's numeric code and the serialized body, and its result, not
		// the body, is what the builders receive.
		return MakePackage(item.code, data);
	}

	@Override
	public byte[] MakePackage(int cmd, byte[] data) {
		ByteStream bs = new ByteStream(0);
		// The returned array comes from a new stream holding the 0x5A value, put most significant
		// byte first.
		bs.putMsb(0x5A);
		return bs.getData();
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
	public byte[] rfid_init()
	{
		// This bypasses MakeDatas, so the result is the bare serialized body. Nothing in this file
		// assigns the fields of the CMD_INIT request object before it is serialized.
		XCmdItem cmd = FindByComm(ECmd.CMD_INIT);
		return MakeCmd(cmd);
	}

	@Override
	public byte[] rfid_reset()
	{
		XCmdItem cmd = FindByComm(ECmd.CMD_RESET);
		return MakeCmd(cmd);
	}

	@Override
	public byte[] rfid_set_select(EBank Bank, int Pos, byte[] Mask)
	{
		return new byte[0];
	}

	@Override
	public byte[] rfid_get_select() {
		return new byte[0];
	}

	@Override
	public byte[] rfid_start(int time)
	{
		// The CMD_START entry has its own AckR2KInventory object, separate from the one
		// rfid_inventory fills, so the values 1 and 2 set there never appear in these bytes.
		XCmdItem cmd = FindByComm(ECmd.CMD_START);
		return MakeCmd(cmd);
	}

	@Override
	public byte[] rfid_stop()
	{
		XCmdItem cmd = FindByComm(ECmd.CMD_STOP);
		return MakeCmd(cmd);
	}

	@Override
	public byte[] rfid_inventory()
	{
		// The CMD_INVENTORY entry is static and shared by every XCmdR2k instance, so the 1 and 2
		// written below persist on that object after this call.
		XCmdItem item = this.FindByComm(ECmd.CMD_INVENTORY);
		// The cast depends on the table pairing CMD_INVENTORY with an AckR2KInventory object;
		// another class would throw ClassCastException.
		AckR2KInventory d = (AckR2KInventory)item.cmd;
		d.first = 1 ;
		d.second = 2 ;
		return MakeDatas(item);
	}

	@Override
	public byte[] rfid_read(int Password, EBank Bank, int Pos, int Len)

	{
		XCmdItem item = this.FindByComm(ECmd.CMD_READ);
		AckR2KRead d = (AckR2KRead)item.cmd;
		d.first = 1 ;
		d.second = 2 ;
		return MakeDatas(item);
	}

	@Override
	public byte[] rfid_write(int Password, EBank Bank, int Pos, byte[] Data)

	{
		XCmdItem item = this.FindByComm(ECmd.CMD_WRITE);
		AckR2KWrite d = (AckR2KWrite)item.cmd;
		d.first = 1 ;
		d.second = 2 ;
		return MakeDatas(item);
	}

	@Override
	public byte[] rfid_lock(int Password, EBank Bank, ELockType LockType)

	{
		XCmdItem item = this.FindByComm(ECmd.CMD_LOCK);
		AckR2KLock d = (AckR2KLock)item.cmd;
		d.first = 1 ;
		d.second = 2 ;
		return MakeDatas(item);
	}

	@Override
	public byte[] rfid_kill(int Password)
	{
		XCmdItem item = this.FindByComm(ECmd.CMD_KILL);
		AckR2KKill d = (AckR2KKill)item.cmd;
		d.first = 1 ;
		d.second = 2 ;
		return MakeDatas(item);
	}

	@Override
	public byte[] rfid_set_value(String key, int value, Object param) {
		// A null key throws NullPointerException at this switch, and the same holds in
		// rfid_get_value.
		switch( key )
		{
			case KEY_REGION :{
			}
			break ;
			case KEY_POWER:{

			}
			break ;
			case KEY_MODE:{

			}
			break ;
			case KEY_GPIO:{
			}
			break ;
			case KEY_SESSION:{
			}
			break ;
			case KEY_TARGET:{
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
			case KEY_POWER:{

			}
			break ;
			case KEY_MODE:{

			}
			break ;
			case KEY_ANTANNA:{
			}
			break ;
			case KEY_GPIO:{
			}
			break ;
			case KEY_SESSION:{
			}
			break ;
			case KEY_TARGET:{
			}
			break ;
			case KEY_Q:{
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
