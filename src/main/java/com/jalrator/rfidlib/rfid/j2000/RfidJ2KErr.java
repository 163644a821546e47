/*
 * Lists the status codes a J2K reader returns in a reply's status byte, and turns each into a
 * Chinese message. RfidJ2KAck.parser takes the non-zero status of a non-inventory reply, masks it
 * to 0..255, and passes it through the reader's err object to format; the resulting text goes out
 * with the ERROR event.
 */
package com.jalrator.rfidlib.rfid.j2000;

import com.jalrator.rfidlib.rfid.base.BaseErr;

public class RfidJ2KErr extends BaseErr { //j2k 读写器返回错误码
    /**
     * The only status parser accepts as success for a non-inventory reply; any other value sets
     * errorCode and blocks the RESPONSE event.
     */
    public static final int ERR_J2K_SUCCESS = 0x00;
    public static final int ERR_J2K_RETURN = 0x01;
    public static final int ERR_J2K_TIMEOUT = 0x02;
    public static final int ERR_J2K_NOTEND = 0x03;
    public static final int ERR_J2K_MEMORY_FULL = 0x04;
    public static final int ERR_J2K_ACCESS_PWD_WRONG = 0x05;
    public static final int ERR_J2K_KILL_TAG_FAILED = 0x09;
    public static final int ERR_J2K_KILL_PWD_IS_ZERO = 0x0A;
    public static final int ERR_J2K_UNKNOW_CMD = 0x0B;
    public static final int ERR_J2K_ACCESS_PWD_IS_ZERO = 0x0C;
    public static final int ERR_J2K_READ_PROTECT = 0x0D;
    public static final int ERR_J2K_UNLOCK_FAILED = 0x0E;
    public static final int ERR_J2K_WRITE_ON_MEM_LOCK = 0x10;
    public static final int ERR_J2K_LOCK_FAILED = 0x11;
    public static final int ERR_J2K_LOCK_AREADY = 0x12;
    public static final int ERR_J2K_SAVE_FAILED = 0x13;
    public static final int ERR_J2K_SETTING_FAILED = 0x14;
    public static final int ERR_J2K_6B_RETURN = 0x15;
    public static final int ERR_J2K_6B_TIMEOUT = 0x16;
    public static final int ERR_J2K_6B_NOTEND = 0x17;
    public static final int ERR_J2K_6B_MEMORY_FULL = 0x18;
    public static final int ERR_J2K_EAS_UNKNOW_CMD = 0x19;
    public static final int ERR_J2K_CUSTOMER_CMD_ERROR = 0x1A;

    //(标签总数)自定义命令错误
    public static final int ERR_J2K_TOTAL_TAG = 0x26;

    //心跳包
    public static final int ERR_J2K_HEART_PACKET = 0x28;

    // 0xF8-0xFF 错误码
    public static final int ERR_J2K_DETECT_ANTANA = 0xF8;
    /**
     * Codes from 0xF8 up exceed a signed byte's range. Because parser masks the status with 0xff,
     * 0xF9 arrives as 249 and matches here, instead of as -7.
     */
    public static final int ERR_J2K_CMD_RUN_ERROR = 0xF9;
    public static final int ERR_J2K_COMINUCATION_FAILED = 0xFA;
    public static final int ERR_J2K_NO_FOUND_TAG = 0xFB;
    public static final int ERR_J2K_ERROR_CODE = 0xFC;
    public static final int ERR_J2K_LENGTH_ERROR = 0xFD;
    public static final int ERR_J2K_WRONG_COMMAND = 0xFE;
    public static final int ERR_J2K_WRONG_PARAMENT = 0xFF;

    /**
     * Maps a code to its message with a single switch. Codes are matched as ints from 0 to 255, so
     * a raw byte must be masked before it is passed in.
     */
    @Override
    public String format(int code) {
        switch (code) {
            case ERR_J2K_SUCCESS: return "成功";

            case ERR_J2K_RETURN: return "返回";
            case ERR_J2K_TIMEOUT: return "超时";
            case ERR_J2K_NOTEND: return "未结束";
            case ERR_J2K_MEMORY_FULL: return "内存已满";

            case ERR_J2K_ACCESS_PWD_WRONG: return "访问密码错误";


            case ERR_J2K_KILL_TAG_FAILED: return "灭活标签失败";
            case ERR_J2K_KILL_PWD_IS_ZERO: return "灭活密码为0";

            case ERR_J2K_UNKNOW_CMD: return "未知命令";
            case ERR_J2K_ACCESS_PWD_IS_ZERO: return "访问密码为0";
            case ERR_J2K_READ_PROTECT: return "读保护";
            case ERR_J2K_UNLOCK_FAILED: return "解锁失败";
            case ERR_J2K_WRITE_ON_MEM_LOCK: return "内存锁定，无法写入";
            case ERR_J2K_LOCK_FAILED: return "锁定失败";
            case ERR_J2K_LOCK_AREADY: return "已经锁定";
            case ERR_J2K_SAVE_FAILED: return "保存失败";
            case ERR_J2K_SETTING_FAILED: return "设置失败";
            case ERR_J2K_6B_RETURN: return "6B返回";
            case ERR_J2K_6B_TIMEOUT: return "6B超时";
            case ERR_J2K_6B_NOTEND: return "6B未结束";
            case ERR_J2K_6B_MEMORY_FULL: return "6B内存已满";
            case ERR_J2K_EAS_UNKNOW_CMD: return "EAS未知命令";
            case ERR_J2K_CUSTOMER_CMD_ERROR: return "自定义命令错误";

            // Shares its message with 0x1A. On inventory replies, 0x26 instead marks the summary
            // frame and never reaches this method, since parser skips the error path for those
            // replies.
            case ERR_J2K_TOTAL_TAG: return "自定义命令错误";

            case ERR_J2K_HEART_PACKET: return "心跳包";

            case ERR_J2K_DETECT_ANTANA: return "天线监测";
            case ERR_J2K_CMD_RUN_ERROR: return "运行错误";
            case ERR_J2K_COMINUCATION_FAILED: return "通讯失败";
            case ERR_J2K_NO_FOUND_TAG: return "未找到标签";
            case ERR_J2K_ERROR_CODE: return "错误码";
            case ERR_J2K_LENGTH_ERROR: return "长度错误";
            case ERR_J2K_WRONG_COMMAND: return "命令错误";
            case ERR_J2K_WRONG_PARAMENT: return "参数错误";

            // Codes with no case are shown in two-digit hex, so 0x20 gives "未知代码 : [20]".
            default : return "未知代码 : [" + String.format("%02x", code) + "]";
        }
    }
}
