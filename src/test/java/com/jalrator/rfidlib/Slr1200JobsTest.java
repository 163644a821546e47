package com.jalrator.rfidlib;

import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.slr1200.RfidSLR1200Ack;
import com.jalrator.rfidlib.rfid.slr1200.RfidSLR1200Cmd;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static com.jalrator.rfidlib.ReaderRig.reversed;
import static com.jalrator.rfidlib.ReaderRig.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

/** The tag jobs and reader parameters on an SLR1200 reader over TCP, against the stand-in (the tests are G2000JobsTest's). */
class Slr1200JobsTest extends G2000JobsTest {
    @Override
    String type() {
        return "SLR1200";
    }

    @Override
    void emptyReplyKeepsParsing() { // G2000 framing: not run here
    }

    // The reader's own builders sent with portWrite: the hop table, then a block write and a block read of tag 0.
    @Test
    void hopTableAndBlocks() throws Exception {
        open(1).system.getRfidManager().getReader().getCmd().rfid_set_select(EBank.BANK_EPC, 0, null);
        rig.system.portWrite(RfidSLR1200Cmd.cmd_set_skip(new int[]{915250, 920250}));
        waitFor(() -> Arrays.asList(915250, 920250).equals(rig.device.params.get("hops")), 2000);
        rig.system.portWrite(RfidSLR1200Cmd.cmd_block_write(0, EBank.BANK_USR, 1, (byte) 2, new byte[]{1, 2, 3, 4}));
        waitFor(() -> rig.deviceTag(0).user[2] == 4, 2000);
        assertArrayEquals(new byte[]{4, 3, 2, 1}, Arrays.copyOfRange(rig.deviceTag(0).user, 2, 6));
        rig.system.portWrite(RfidSLR1200Cmd.cmd_block_read(0, EBank.BANK_TID, 0, (byte) 6, null));
        waitFor(() -> subCmdData() != null, 2000);
        assertArrayEquals(rig.deviceTag(0).tid, reversed(subCmdData()));
    }

    // Data of the last sub-command reply that carried any.
    byte[] subCmdData() {
        synchronized (rig.events) {
            byte[] d = null;
            for (Object[] e : rig.events)
                if (e[3] instanceof RfidSLR1200Ack.AckSubCmd && ((RfidSLR1200Ack.AckSubCmd) e[3]).data != null)
                    d = ((RfidSLR1200Ack.AckSubCmd) e[3]).data;
            return d;
        }
    }
}
