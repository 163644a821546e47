package com.jalrator.rfidlib.rfid.sets;

/**
 * 标签盘点类型
 */
public enum EInventoryType {
    /**
     * Four modes with ordinals 0 to 3, REAL first.
     */
    INVENTORY_TYPE_REAL,            ///实时型
    INVENTORY_TYPE_SESSION,         ///会话
    INVENTORY_TYPE_FAST_SWITCH,     ///高速切换
    INVENTORY_TYPE_BUFFER,          ///缓存型
}
