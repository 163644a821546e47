/*
 * Selects the target flag A or B, or leaves it automatic.
 */
package com.jalrator.rfidlib.rfid.sets;

/**
 * Target 判断标识
 */

public enum  ETarget {
    TARGET_A,
    TARGET_B,
    TARGET_AUTO,
}
