package com.jalrator.rfidlib;

import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseSet;
import com.jalrator.rfidlib.rfid.sets.ERegion;
import com.jalrator.rfidlib.rfid.sets.EResponseType;
import org.junit.jupiter.api.Test;

import static com.jalrator.rfidlib.ReaderRig.waitFor;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs J2-J8 and J10 on a J2000 reader over TCP, against the stand-in (the tag jobs are R2000JobsTest's). */
class J2000JobsTest extends R2000JobsTest {
    @Override
    String type() {
        return "J2000";
    }

    @Override
    void inventoryEightChannelsReportsTheHighAntennas() { // R2000's RSSI antenna bit: not run here
    }

    @Override
    int code(byte[] f) { // LEN ADR CC
        return f[2] & 255;
    }

    @Override
    int[] accessCodes() { // no select frame: each access frame carries the select
        return new int[]{-1, 0x02, 0x03, 0x06};
    }

    @Override
    @Test
    void readerParametersReachBaseSetAndEvents() throws Exception {
        BaseCmd cmd = openAndSetTxPower();
        BaseSet set = rig.system.getRfidManager().getReader().getSet();

        // The J2000 Cmd builds no region frame (and no select-get frame): it only records the region.
        cmd.rfid_set_region(ERegion.REGION_USA);
        assertEquals(ERegion.REGION_USA, set.region);

        rig.system.portWrite(cmd.rfid_set_gpio(2, 1));
        waitFor(() -> Integer.valueOf(4).equals(rig.device.params.get("gpio")), 2000);

        int before = rig.events.size();
        rig.system.portWrite(cmd.rfid_set_antenna(3));
        waitFor(() -> rig.device.antenna == 3, 2000);
        waitFor(() -> rig.events.size() > before, 2000);
        assertEquals(EResponseType.RESPONSE_TYPE_RESPONSE, rig.events.get(before)[0]);
    }
}
