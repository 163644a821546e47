package com.jalrator.rfidlib;

import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseSet;
import com.jalrator.rfidlib.rfid.j2000.RfidJ2KCmd;
import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.sets.ERegion;
import com.jalrator.rfidlib.rfid.sets.EResponseType;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static com.jalrator.rfidlib.ReaderRig.reversed;
import static com.jalrator.rfidlib.ReaderRig.waitFor;
import static org.junit.jupiter.api.Assertions.*;

/** The tag jobs and reader parameters on a J2000 reader over TCP, against the stand-in (the tag jobs are R2000JobsTest's). */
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

    // The block write goes out as the write does: word count in one byte, then the select (an
    // EPC mask here), bank, word offset and data; the custom-function write builds the same fields.
    @Test
    void blockWriteReachesTheSelectedTag() throws Exception {
        open(1);
        BaseCmd cmd = rig.system.getRfidManager().getReader().getCmd();
        byte[] other = rig.deviceTag(0).user.clone();
        cmd.rfid_set_select(EBank.BANK_EPC, 0, reversed(rig.deviceTag(1).epc()));
        rig.system.portWrite(RfidJ2KCmd.cmd_block_write(0, EBank.BANK_USR, (byte) 1, new byte[]{1, 2, 3, 4}));
        eventually(() -> assertArrayEquals(new byte[]{4, 3, 2, 1}, Arrays.copyOfRange(rig.deviceTag(1).user, 2, 6)));
        assertArrayEquals(other, rig.deviceTag(0).user);
        cmd.rfid_set_select(EBank.BANK_EPC, 0, null);
        byte[] f = RfidJ2KCmd.cmd_cust_write(0, EBank.BANK_USR, (byte) 1, (byte) 2, new byte[]{1, 2, 3, 4});
        assertArrayEquals(new byte[]{2, -1, 3, 1}, Arrays.copyOfRange(f, 3, 7)); // CNT, FF (no EPC), BANK, OFF
    }

    // Replies that carry a status and no data (the stand-in refuses these commands so) reach the
    // event, and the parser goes on: 6B inventory, 6B read, EM4325 SPI data (raw frames), then
    // profile set, return loss, temperature and work mode, and last the antenna's RESPONSE.
    @Test
    void repliesWithoutDataKeepTheParserRunning() throws Exception {
        open(1);
        byte[][] frames = {{4, -1, 0x50, 0x17, -9}, {4, -1, 0x52, 0x05, -44}, {4, -1, -121, 0x25, 0x55},
                RfidJ2KCmd.cmd_set_rf_link_profile(1), RfidJ2KCmd.cmd_get_rf_port_return_loss(),
                RfidJ2KCmd.cmd_get_reader_temperature(), RfidJ2KCmd.cmd_get_inventory_mode(),
                rig.system.getRfidManager().getReader().getCmd().rfid_set_antenna(3)};
        for (byte[] f : frames)
            rig.system.portWrite(f);
        waitFor(() -> {
            synchronized (rig.events) {
                return rig.events.stream().filter(e -> e[0] == EResponseType.RESPONSE_TYPE_ERROR).count() == 6
                        && rig.events.get(rig.events.size() - 1)[0] == EResponseType.RESPONSE_TYPE_RESPONSE;
            }
        }, 4000);
    }
}
