/*
 * Selects inventory session S0 to S3, SL, or automatic choice.
 */
package com.jalrator.rfidlib.rfid.sets;

/**
 * Session 会话
 */
public enum ESession {
    SESSION_S0,
    SESSION_S1,
    SESSION_S2,
    SESSION_S3,
    SESSION_SL,
    SESSION_AUTO,                   ///自动
}
