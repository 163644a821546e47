package com.jalrator.rfidlib;

/**
 * Reader devices; RfidSystem(Context, EDeviceType, IRfidEvent) picks reader, port and channels by
 * these.
 */
public enum EDeviceType {
    DEV_TYPE_D1,
    DEV_TYPE_D2,
    DEV_TYPE_R1,
    DEV_TYPE_R4,
    DEV_TYPE_R8,
    DEV_TYPE_R16,
    DEV_TYPE_J4,
    DEV_TYPE_J8,
    DEV_TYPE_J16,
    DEV_TYPE_H5,
    DEV_TYPE_T1,
    DEV_TYPE_H3,
    DEV_TYPE_H6,
    DEV_TYPE_H8,
    DEV_TYPE_H9,
    DEV_TYPE_H10,
}
