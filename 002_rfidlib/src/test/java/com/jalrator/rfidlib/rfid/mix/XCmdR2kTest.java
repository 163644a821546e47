package com.jalrator.rfidlib.rfid.mix;

import com.jalrator.rfidlib.rfid.sets.EBank;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertFalse;

class XCmdR2kTest {
    @Test
    void selectIsNotTheStartCommand() {
        XCmdR2k x = new XCmdR2k();
        assertFalse(Arrays.equals(x.rfid_start(0), x.rfid_set_select(EBank.BANK_EPC, 32, new byte[]{1, 2})));
    }
}
