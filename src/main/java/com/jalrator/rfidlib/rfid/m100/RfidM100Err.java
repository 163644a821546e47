/*
 * Turns M100 status codes into readable text. format checks the fixed module codes first. It then
 * uses the high nibble to sort tag replies into read, write, lock, kill or NXP errors, and
 * get_gen2_error describes the low nibble. Codes that fit neither group are shown in hex.
 */
package com.jalrator.rfidlib.rfid.m100;

import com.jalrator.rfidlib.rfid.base.BaseErr;

public class RfidM100Err extends BaseErr {

	//----------------------------------------
	//M100的错误信息
	//标签回复包消息代码, 比如盘存时标签没有应答, 读取标签时密码错误等原因导致的信息
	//----------------------------------------
	
	//错误信息代码
	public final static int ERR_M100_CODE = 0x0F; //错误帧
	public final static int ERR_M100_NO_ERROR = 0x00; //没有错误
	
	public final static int ERR_M100_INVENTORY_FAIL = 0x15; //没有可操作标签或者校验错误
	public final static int ERR_M100_ACCESS_FAIL = 0x16;
	public final static int ERR_M100_COMMAND = 0x17;
	public final static int ERR_M100_FHSS_FAIL = 0x20;
	public final static int ERR_M100_READ_FAIL = 0x09;
	public final static int ERR_M100_WRITE_FAIL = 0x10;
	
	public final static int ERR_M100_LOCK_FAIL = 0x13;
	public final static int ERR_M100_KILL_FAIL = 0x12;
	public final static int ERR_M100_READ_PROTECT_FAIL = 0x2A;
	public final static int ERR_M100_RESET_PROTECT_FAIL = 0x2B;
	
	public final static int ERR_M100_CHANGE_EAS_FAIL = 0x1B;
	
	//----------------------------------------
	//标签返回错误代码
	//----------------------------------------
	private final static String gen2_err_code_0 = "其他未知错误";
	private final static String gen2_err_code_3 = "区域或长度错误";
	private final static String gen2_err_code_4 = "区域被锁定";
	private final static String gen2_err_code_B = "标签电能不够写";
	private final static String gen2_err_code_F = "不支持返回错误";

	public String get_gen2_error(int error) {
		// Only the low nibble picks the text, so 0xA3 and 0xB3 both give the area-or-length
		// message. For an unlisted low nibble, the whole error is printed as two hex digits.
		switch(error & 0x0f) {
		case 0x00: return gen2_err_code_0;
		case 0x03: return gen2_err_code_3;
		case 0x04: return gen2_err_code_4;
		case 0x0B: return gen2_err_code_B;
		case 0x0F: return gen2_err_code_F;
		}
		return String.format("%02x", error);
	}

	@Override
	public String format(int error) {
		// The exact codes are tested before the high-nibble groups. None of them fall in 0xA0 to
		// 0xEF, so the two kinds of check never overlap.
		switch(error) {
		case ERR_M100_NO_ERROR: return "没有错误";

		case ERR_M100_INVENTORY_FAIL: return "没有标签或者校验错误";
		case ERR_M100_ACCESS_FAIL: return "密码错误";
		case ERR_M100_COMMAND: return "命令错误";
		case ERR_M100_FHSS_FAIL: return "信道被占用";
		case ERR_M100_READ_FAIL: return "读取失败";
		case ERR_M100_WRITE_FAIL: return "写入失败";

		case ERR_M100_LOCK_FAIL: return "锁定失败";
		case ERR_M100_KILL_FAIL: return "灭活失败";
		case ERR_M100_READ_PROTECT_FAIL: return "读保护失败";
		case ERR_M100_RESET_PROTECT_FAIL: return "复位保护失败";

		case ERR_M100_CHANGE_EAS_FAIL: return "改变EAS失败";
		}

		//State: 0xA: Read Error
		if((error&0xF0)==0xA0) return "读取错误 : " + get_gen2_error(error);
		
		//State: 0xB: Write Error
		if((error&0xF0)==0xB0) return "写入错误 : " + get_gen2_error(error);
		
		//State: 0xC: Lock Error
		if((error&0xF0)==0xC0) return "锁定错误 : " + get_gen2_error(error);
		
		//State: 0xD: Kill Error
		if((error&0xF0)==0xD0) return "灭活错误 : " + get_gen2_error(error);
		
		//State: 0xE: GEN2 Special
		if((error&0xF0)==0xE0) return "NXP错误 : " + get_gen2_error(error);
		
		
		// Reached by codes outside both groups; for example, 0x30 gives "未知错误 : 30".
		return "未知错误 : " + String.format("%02x", error);
	}
}
