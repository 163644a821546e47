/*
 * Keeps a reader's command table of XCmdItem entries and answers lookups on it by numeric code or
 * by ECmd. It also turns an entry's request object into bytes and decodes replies into the entry's
 * reply object. Subclasses pass their table to a constructor and implement the framing and rfid_
 * builder methods, which find an entry, fill its request object and serialize it. Every lookup
 * scans the list in table order and stops at the first match.
 */
package com.jalrator.rfidlib.rfid.mix;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.rfid.IRfidEvent;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.ITagEvent;
import com.jalrator.rfidlib.rfid.mix.based.XCmdItem;
import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.sets.ECmd;
import com.jalrator.rfidlib.rfid.sets.ELockType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// 读写器的所有命令结构及解析及生产都在这里对应。
abstract class XCmdBase {

	public static class XResult{

		public int posHead;
		public int posEnd;
		public int posLen;
	}

	protected int errorCode=0;
	public BaseReader reader;
	private ITagEvent tagEvent;		// 设置一个读卡的监听器
	private IRfidEvent event;			// 设置一个命令的应答监听器

	/**
	 * Filled only by the constructors, in the order given, and that order decides which entry is
	 * found when two entries share a code.
	 */
	private final List<XCmdItem> list = new ArrayList<XCmdItem>() ;

	public XCmdBase(ArrayList<XCmdItem> l)
	{
		list.addAll(l);
	} 

	public XCmdBase( XCmdItem[] arr)
	{
		Collections.addAll(list, arr) ;
	}

    // 根据指令编码，找到该命令及其相应的处理指令数据结构
	public XCmdItem FindByCode(int code)
	{
		// Returns null when no entry has the code, so callers must check before reading the item's
		// fields.
		for ( XCmdItem e : list ) {
			if ( e.code == code )  {
				return e;
			}
		}
		return null ;
	}

	// 根据ECmd编码，找到该命令及其相应的处理指令数据结构
	public XCmdItem FindByComm(ECmd code)
	{
		for ( XCmdItem e : list )
		{
			if ( e.comm == code )  {
				return e;
			}
		}
		return null ;
	}

    // 根据指令数据结构，返回包及指令字节流，目前忽略了帧等
    public byte[] MakeCmd(XCmdItem item)
	{
		// The request object is serialized as it stands, so whatever fields a builder set on it
		// just before this call end up in the bytes.
		ByteStream bs = item.cmd.toStream() ; // 通过数据结构得到内容
		return bs.getData() ;
	}
    abstract byte[] MakeDatas(XCmdItem item); // 产生：包 ＋ 帧 ＋ 内容

	// 根据指令字节流，返回包及指令数据结构，目前忽略了帧等
	public Object Parser(int code, byte[] data )
	{
		ByteStream bs = new ByteStream(data) ;
		// The reply is decoded into the matching entry's own ack object, and that same object is
		// returned. A later parse of the same code overwrites it, so copy values out first. An
		// unmatched code returns null.
		for ( XCmdItem e : list ) {
			if ( e.code == code ) {
				e.ack.fromStream(bs);
				return e.ack ;
			}
		}
		return null;
	}

	// 根据指令编码，找到该命令及其相应的 ECmd 编码
	public ECmd ToComm(int code){
		for ( XCmdItem e : list )
		{
			if ( e.code == code )  {
				return e.comm;
			}
		}
		return ECmd.CMD_UNKNOW ;
	}

	public String ToString(int code) {
		for ( XCmdItem e : list ) {
			if ( e.code == code ) {
				return e.name;
			}
		}
		// %02x pads to at least two hex digits: code 5 gives 未知命令:05, while 0x1ff gives 未知命令:1ff.
		return "未知命令:" + String.format("%02x",code);
	}

	public abstract byte[] MakePackage(int cmd, byte[] data );
	public abstract XResult CheckPackage(byte[] data, int pos, int len);
	public abstract int ParserPackage(byte[] data, int pos, int len);

	public abstract byte[] rfid_init() ; // 获取初始化数据
	public abstract byte[] rfid_reset() ; // 获取复位数据
	public abstract byte[] rfid_start(int time);		// 启动循环寻卡
	public abstract byte[] rfid_stop(); // 提供停止读写器的指令

	public abstract byte[] rfid_set_select(EBank Bank, int Pos, byte[] Mask ) ;
	public abstract byte[] rfid_get_select();
	public abstract byte[] rfid_inventory(); // 提供盘存标签指令
	public abstract byte[] rfid_read(int Password, EBank Bank, int Pos, int Len);
	public abstract byte[] rfid_write(int Password, EBank Bank, int Pos, byte[] Data);
	public abstract byte[] rfid_lock(int Password, EBank Bank, ELockType LockType); // 提供锁卡指令
	public abstract byte[] rfid_kill(int Password);

	public abstract byte[] rfid_set_value(String key, int value, Object param);
	public abstract byte[] rfid_get_value(String key);

	public abstract byte[] rfid_set_antenna(int ant);
	public abstract byte[] rfid_get_antenna();

	public static EBank mBank = EBank.BANK_EPC ;

	/**
	 * These keys must stay compile-time constants, because the subclasses use them as case labels
	 * in string switches.
	 */
	public static final String KEY_REGION = "REGION";
	public static final String KEY_POWER = "POWER";
	public static final String KEY_GPIO = "GPIO";

	public static final String KEY_ANTANNA = "ANTENNA";
	public static final String KEY_SESSION = "SESSION";
	public static final String KEY_TARGET  = "TARGET";
	public static final String KEY_MODE = "MODE";
	public static final String KEY_Q = "Q";
}
