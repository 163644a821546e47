package com.jalrator.rfidlib.rfid.sets;

/**
 * 锁定区
 */
public enum  ELockArea {
    /**
     * LOCK_AREA_UNKNOW is first, so the real areas start at ordinal 1.
     */
    LOCK_AREA_UNKNOW,             ///未知
    LOCK_AREA_USR,                ///用户区
    LOCK_AREA_TID,                ///TID区
    LOCK_AREA_EPC,                ///EPC区
    LOCK_AREA_ACCESS_PWD,         ///访问密码
    LOCK_AREA_KILL_PWD,           ///销毁密码
}
