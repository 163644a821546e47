package com.jalrator.rfidlib.rfid.sets;

/**
 * 锁定类型
 */

public enum ELockType {
    /**
     * Flash and OTP each have an open and a locked state, with ordinals 0 to 3.
     */
    LOCK_TYPE_FLASH_OPEN,         ///电子标签开放区
    LOCK_TYPE_FLASH_LOCK,         ///电子标签锁定区
    LOCK_TYPE_OTP_OPEN,           ///电子标签可锁定区
    LOCK_TYPE_OTP_LOCK,           ///电子标签永久锁定区
}
