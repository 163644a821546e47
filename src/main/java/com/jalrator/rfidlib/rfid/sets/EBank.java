package com.jalrator.rfidlib.rfid.sets;

/**
 * 存储区
 */
public enum EBank {
    /**
     * BANK_UNKNOW is last, so the four real banks keep ordinals 0 to 3.
     */
    BANK_RFU,               ///保留区
    BANK_EPC,              ///EPC区
    BANK_TID,               ///TID区
    BANK_USR,              ///用户区
    BANK_UNKNOW,           ///未知
}
