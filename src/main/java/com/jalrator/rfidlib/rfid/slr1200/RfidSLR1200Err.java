/*
 * Maps SLR1200 module status codes to Chinese text for display. The int constants name each code,
 * and format, which overrides BaseErr, turns a code into a message. The codes cluster by high
 * byte: 0x01xx for command and parameter faults, 0x02xx and 0x03xx for CRC and flash, 0x04xx for
 * tag and Gen2 operations, 0x05xx for RF and temperature, 0x7F00 for a severe failure and 0xFFxx
 * for module start-up failures. A code with no case of its own still gets a message carrying the
 * code in hex, so format never returns null.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.rfid.base.BaseErr;

 /**
 * slr1200错误码
 */
 public class RfidSLR1200Err extends BaseErr {

/**
* 操作成功
*/
 public static final int ERROR_SUCCESS = 0x0000;  
 /**
* 错误命令长度
*/  
 public static final int ERROR_LENGHT_NOT_MATCH = 0x0100;     
 /**
 * 不可用命令
 */
 public static final int ERROR_INVALID_COMMAND = 0x0101;      
/**
 * OPCODE不兼容
 */
 public static final int ERROR_UNIMPLEMENTED_OPCODE = 0x0102; 
/**
 * 功率过高
 */
 public static final int ERROR_POWER_TOO_HIGH = 0x0103;       
/**
 * 频率不支持
 */
 public static final int ERROR_INVALID_FREQ_RECEIVED = 0x0104;
/**
 * 不可用的数值
 */
 public static final int ERROR_INVALID_PARAM = 0x0105;       
/**
 * 功率太低
 */
 public static final int ERROR_POWER_TOO_LOW = 0x0106;       
/**
 * 不支持该命令
 */
 public static final int ERROR_UNIMPLEMENTED_FEATURE = 0x0109;  
/**
 * 不可用波特率
 */
 public static final int ERROR_INVALID_BAUDRATE = 0x010A;    
/**
 * 不可用区域选择（北美，中国，欧洲等）
 */
 public static final int ERROR_INVALID_REGION = 0x010B;      
/**
 * 应用层程序CRC不正确
 */
 public static final int ERROR_INVALID_CRC = 0x0200;         
/**
 * FLASH未定义错误
 */
 public static final int ERROR_FLASH_ERROR = 0x0302;         
/**
 * 未找到标签(读，写，锁等操作失败，没找到标签
 */
 public static final int ERROR_NOFOUND_TAG = 0x0400;         
/**
 * 协议不可用(GEN2 或6B什么的)
 */
 public static final int ERROR_INVALID_PROTOCOL = 0x0402;    
/**
 * 一般标签错误(读，写，锁，杀，命令)
 */
 public static final int ERROR_TAG_ERROR = 0x040A;           
  /**
 * 读内存的长度值超限.(如只能读96 个字一次            
 */
 public static final int ERROR_LENGTH_OVER = 0x040B;
/**
 * 不可用的KILL密码
 */
 public static final int ERROR_KILL_FAILED = 0x040C;
/**
 * GEN2 其他错误
*/
 public static final int ERROR_GEN2_ERROR = 0x0420;
/**
 * MEMORY OVERRUN BAD PC
*/  
 public static final int ERROR_MEMORY_OVERRUN_BAD_PC = 0x0423;
/**
* 内存锁定
*/  
 public static final int ERROR_MEMORY_LOCKED = 0x0424;
/**
 * INSUFFICIENT POWER
 */
 public static final int ERROR_INSUFFICIENT_POWER = 0x042B;
/**
 * NON SPECIFIC ERR
*/
 public static final int ERROR_NON_SPECIFIC_ERR = 0x042F;
/**
* 未知错误
*/
 public static final int ERROR_UNKNOW_ERROR = 0x0430;        
/**
* 不可用频率值
  */
 public static final int ERROR_INVALID_FREQ = 0x0500;
/**
* 温度超限
*/
 public static final int ERROR_TEMPORATE_OVER = 0x0504;      
 /**
 *反射过大或射频输出异常
 */
 public static final int ERROR_FREQ_OVER = 0x0505;
/**
 *系统不知道的错误,严重错误
 */
 public static final int ERROR_HARD_FAILED = 0x7F00;         
/**
 * 初始化定时器,读写FLASH函数,GPIO配置函数时出错
 */
 public static final int ERROR_INIT_TIMER = 0xFF01;
/**
* OEM 初始化失败
*/ 
 public static final int ERROR_OEM_INIT_FAILED = 0xFF02;
/**
* 模块命令接口函数初始化失败
*/  
 public static final int ERROR_API_INIT_FAILED = 0xFF03;

/**
 * MAC 寄存器读写函数初始化失败
*/ 
 public static final int ERROR_MAC_RW_INIT_FILED = 0xFF04;
/**
* MAC 寄存器初始化失败
*/ 
 public static final int ERROR_MAC_REG_INIT_FILED = 0xFF05;
/**
 * R2000与ARM7通信接口初始化失败
*/  
 public static final int ERROR_INIT_R2000_AND_ARM7 = 0xFF06;
/**
 * R2000与ARM7通信检测失败
*/  
 public static final int ERROR_ARM7_AND_R2000_COMM = 0xFF07;
/**
* R2000与ARM7通信检测失败
*/  
 public static final int ERROR_ARM7_AND_R2000_COMB = 0xFF08;
/**
* GPIO 配置出错 
 */
 public static final int ERROR_GPIO_CONFIG = 0xFF09;
/** 
* R2000 芯片寄存器初始化失败
*/  
 public static final int ERROR_R2000_INIT = 0xFF0A;
/**
* EPC 协议各种函数接口初始化失败
*/ 
 public static final int ERROR_EPC_SUCCESS = 0xFF0B;

/**
 * OEM 映射MAC 寄存器初始化失败
*/  
 public static final int ERROR_OEM_MAC_FIALD = 0xFF0C;
/**
* 串口初始化失败
*/ 
 public static final int ERROR_SERIAL_INIT = 0xFF0D;
/**
* 应用程序主处理函数接口出错
*/ 
 public static final int ERROR_MAIN_PORT = 0xFF0E;

    /* error returns */

    @Override
    public String format(int error) {
       // Each case returns directly, so no case falls through. A new code needs both a constant
       // and a case here to get its own text.
       switch (error) {

                // Descriptive error returns
                case ERROR_SUCCESS: return "操作成功";
                // For 0x0100 the message says more than the constant's note: the actual data
                // length differs from the value of the length byte.
                case ERROR_LENGHT_NOT_MATCH: return "数据实际长度跟长度字节的值不一样";
                case ERROR_INVALID_COMMAND: return "不可用命令";
                // For 0x0102 the message speaks of an incomplete instruction, where the constant's
                // note speaks of an incompatible opcode.
                case ERROR_UNIMPLEMENTED_OPCODE: return "不完整指令";
                case ERROR_POWER_TOO_HIGH: return "功率过高";
                case ERROR_INVALID_FREQ_RECEIVED: return "无效的频率";
                case ERROR_INVALID_PARAM: return "不可用参数值";
                case ERROR_POWER_TOO_LOW: return "功率太低";
                case ERROR_UNIMPLEMENTED_FEATURE: return "未完成的功能";
                case ERROR_INVALID_BAUDRATE: return "不可用波特率";
                case ERROR_INVALID_REGION: return "不可用区域选择(北美，中国，欧洲等)";
                case ERROR_INVALID_CRC: return "应用层程序CRC 不正确,校验应用层程序CRC 错误。";
                case ERROR_FLASH_ERROR: return "FLASH 未定义错误,FLASH 写入失败.";
                case ERROR_NOFOUND_TAG: return "未找到标签(读,写,锁,等操作失败,没找到标签)";
                case ERROR_INVALID_PROTOCOL: return "协议不可用(GEN2 或6B什么的)";
                case ERROR_TAG_ERROR: return "一般标签错误(读,写,锁,杀,命令)";
                case ERROR_LENGTH_OVER: return "读内存的长度值超限.(如只能读96 个字一次,";
                case ERROR_KILL_FAILED: return "不可用的KILL密码";
                case ERROR_GEN2_ERROR: return "GEN2 其他错误";
                case ERROR_MEMORY_OVERRUN_BAD_PC: return "MEMORY OVERRUN BAD PC";
                case ERROR_MEMORY_LOCKED: return "内存锁定";
                // The Gen2 tag-reply codes 0x0423, 0x042B and 0x042F keep English text, unlike the
                // other codes.
                case ERROR_INSUFFICIENT_POWER: return "INSUFFICIENT POWER";
                case ERROR_NON_SPECIFIC_ERR: return "NON SPECIFIC ERR";
                // 0x0430 returns the bare unknown-error text with no code appended, unlike the
                // default branch.
                case ERROR_UNKNOW_ERROR: return "未知错误";
                case ERROR_INVALID_FREQ: return "不可用频率值";
                case ERROR_TEMPORATE_OVER: return "温度超限";
                case ERROR_FREQ_OVER: return "反射过大或射频输出异常";
                case ERROR_HARD_FAILED: return "系统不知道的错误,严重错误";
                case ERROR_INIT_TIMER: return "初始化定时器,读写FLASH函数,GPIO配置函数时出错";
                case ERROR_OEM_INIT_FAILED: return "OEM 初始化失败";
                case ERROR_API_INIT_FAILED: return "模块命令接口函数初始化失败";
                case ERROR_MAC_RW_INIT_FILED: return "MAC 寄存器读写函数初始化失败";
                case ERROR_MAC_REG_INIT_FILED: return "MAC 寄存器初始化失败";
                case ERROR_INIT_R2000_AND_ARM7: return "R2000与ARM7通信接口初始化失败";
                // 0xFF07 and 0xFF08 return the same text, so a caller that must tell them apart
                // has to compare the int code, not the message.
                case ERROR_ARM7_AND_R2000_COMM: return "R2000与ARM7通信检测失败";
                case ERROR_ARM7_AND_R2000_COMB: return "R2000与ARM7通信检测失败";
                case ERROR_GPIO_CONFIG: return "GPIO配置出错";
                case ERROR_R2000_INIT: return "R2000芯片寄存器初始化失败";
                // Despite the constant's name, 0xFF0B formats as a failure to initialise the EPC
                // protocol interfaces.
                case ERROR_EPC_SUCCESS: return "EPC 协议各种函数接口初始化失败";
                case ERROR_OEM_MAC_FIALD: return "OEM 映射MAC 寄存器初始化失败";
                case ERROR_SERIAL_INIT: return  "串口初始化失败";
                case ERROR_MAIN_PORT: return "应用程序主处理函数接口出错";

                // Any other value gets the unknown-error text plus the code as lowercase hex,
                // zero-padded to at least four digits. For example, 0x0401 ends in 0401 and
                // 0x12345 ends in 12345, while a negative int such as -1 prints all eight digits,
                // ffffffff.
                default: return "未知错误 : " + String.format("%04x", error);

            }
        }
}
