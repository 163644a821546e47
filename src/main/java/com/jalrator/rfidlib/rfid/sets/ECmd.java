/*
 * Lists the command kinds a reader can be asked to run; XCmdItem pairs one of these with a numeric
 * code and stream handlers.
 */
package com.jalrator.rfidlib.rfid.sets;

/**
 * 读写器设备支持的命令集
 */

public enum ECmd {
    /**
     * CMD_UNKNOW is declared first, so its ordinal is 0.
     */
    CMD_UNKNOW,
    CMD_INIT,
    CMD_RESET,                 ///复位
    CMD_INVENTORY,
    CMD_START,
    CMD_STOP,
    CMD_READ,
    CMD_WRITE,
    CMD_LOCK,
    CMD_KILL,
    CMD_SET_VALUE,
    CMD_GET_VALUE,
    CMD_SET_ANTENNA,
    CMD_GET_ANTENNA,
    CMD_SET_GPIO,
    CMD_GET_GPIO,
    CMD_SET_SELECT,
    CMD_GET_SELECT,
    CMD_SET_POWER,
    CMD_GET_POWER,
    CMD_SET_REGION,
    CMD_GET_REGION,
    CMD_SET_QUERY,
    CMD_GET_QUERY,
    CMD_SET_BEEPER,
    CMD_GET_TEMP,
    CMD_ERROR,
}
