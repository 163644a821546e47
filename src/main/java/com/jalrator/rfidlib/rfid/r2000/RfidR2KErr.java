package com.jalrator.rfidlib.rfid.r2000;

import com.jalrator.rfidlib.rfid.base.BaseErr;

/**
 * R2000 replies carry a one-byte status, 0x10 when the command succeeded.
 */
public class RfidR2KErr extends BaseErr {
    public static final int ERR_R2K_SUCCESS = 0x10;

    @Override
    public String format(int code) {
        return (code & 0xFF) == ERR_R2K_SUCCESS ? "success" : super.format(code);
    }
}
