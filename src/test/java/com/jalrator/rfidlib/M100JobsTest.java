/*
 * Tests an M100 reader over TCP against the rig's device: open and release, the tag jobs, a
 * manager joined to a separate PortManager, every raw write path, reader parameters, and skipping
 * bad frames. A fresh rig is opened before each test and closed after it. Unlike the G2000 tests,
 * job results such as writes, locks and kills are asserted as soon as the call returns, with no
 * waitFor.
 */
package com.jalrator.rfidlib;

import com.jalrator.rfidlib.bytes.ByteObject;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.PortManager;
import com.jalrator.rfidlib.rfid.RfidManager;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseSet;
import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.sets.ECmd;
import com.jalrator.rfidlib.rfid.sets.ELockArea;
import com.jalrator.rfidlib.rfid.sets.ELockType;
import com.jalrator.rfidlib.rfid.sets.ERegion;
import com.jalrator.rfidlib.rfid.sets.EResponseType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.jalrator.rfidlib.ReaderRig.epc;
import static com.jalrator.rfidlib.ReaderRig.epcOf;
import static com.jalrator.rfidlib.ReaderRig.reversed;
import static com.jalrator.rfidlib.ReaderRig.waitFor;
import static org.junit.jupiter.api.Assertions.*;

/** Open and release, the tag jobs and raw frames on an M100 reader over TCP, against the stand-in. */
class M100JobsTest {
    ReaderRig rig;

    @BeforeEach
    void open() throws Exception {
        rig = new ReaderRig("M100", 1);
    }

    @AfterEach
    void close() {
        // Null when the test released and closed the rig itself.
        if (rig != null)
            rig.close();
    }

    @Test
    void configStringsChooseReaderAndReleaseDisconnects() throws Exception {
        // The config string picks the M100 reader, and the manager shares the port manager's port.
        assertEquals("M100", rig.system.getRfidManager().getReader().getName());
        assertSame(rig.system.getPortManager().getPort(), rig.system.getRfidManager().getPort());
        // Release must disconnect the port; the device is closed by hand and rig set to null so
        // close() skips it.
        rig.system.Release();
        waitFor(() -> rig.portEvents.contains(EPortEven.PORT_EVENT_DISCONNECTED), 2000);
        rig.device.close();
        rig = null;
    }

    @Test
    void inventoryCountsRepeatsAndPauses() throws Exception {
        rig.system.start();
        // A count above 2 shows repeated reads add to one entry.
        waitFor(() -> rig.tag(epc(0)) != null && rig.tag(epc(1)) != null && rig.tag(epc(0)).count > 2, 5000);
        assertEquals(2, rig.list().size());
        rig.pausesResumesAndClears();
    }

    @Test
    void readsTidAndUser() throws Exception {
        rig.inventory(epc(0), epc(1));
        rig.readsTidAndUser();
    }

    @Test
    void writesBytesAndText() throws Exception {
        rig.inventory(epc(0));
        rig.system.RfidWrite(rig.tag(epc(0)), 0, EBank.BANK_USR, 2, new byte[]{1, 2, 3, 4});
        // Checked right after RfidWrite: the device holds the bytes reversed at user[2..5].
        assertArrayEquals(new byte[]{4, 3, 2, 1}, Arrays.copyOfRange(rig.deviceTag(0).user, 2, 6));
        rig.inventory(epc(0));
        rig.system.RfidWrite(rig.tag(epc(0)), 0, EBank.BANK_USR, 0, "ABCD");
        assertArrayEquals(reversed("ABCD".getBytes(StandardCharsets.UTF_8)), Arrays.copyOf(rig.deviceTag(0).user, 4));
    }

    @Test
    void lockedAreaRefusesWrite() throws Exception {
        rig.inventory(epc(0), epc(1));
        rig.system.RfidLock(rig.tag(epc(0)), 0, ELockArea.LOCK_AREA_USR, ELockType.LOCK_TYPE_FLASH_LOCK);
        // The lock has landed by the time RfidLock returns.
        assertTrue(rig.deviceTag(0).locked[3]);
        byte[] before = rig.deviceTag(0).user.clone();
        rig.system.RfidWrite(rig.tag(epc(0)), 0, EBank.BANK_USR, 0, new byte[]{9, 9});
        // M100 reports the refused write under CMD_ERROR, where G2000 uses CMD_WRITE.
        waitFor(() -> rig.hasEvent(EResponseType.RESPONSE_TYPE_ERROR, ECmd.CMD_ERROR), 2000);
        assertArrayEquals(before, rig.deviceTag(0).user);
        rig.system.tagLockTag(rig.tag(epc(1)));
        assertTrue(rig.deviceTag(1).locked[1]);
    }

    @Test
    void killedTagLeavesInventory() throws Exception {
        rig.inventory(epc(0), epc(1));
        rig.system.RfidKill(rig.tag(epc(0)), 0);
        assertTrue(rig.deviceTag(0).killed);
        assertNull(rig.tag(epc(0)));
        rig.system.getRfidManager().clear();
        rig.inventory(epc(1)); // the other tag still answers
        assertNull(rig.tag(epc(0)));
        rig.system.tagKillTag(rig.tag(epc(1)));
        assertTrue(rig.deviceTag(1).killed);
        // With both tags killed the list is empty.
        assertTrue(rig.list().isEmpty());
    }

    @Test
    void setsPasswords() throws Exception {
        rig.inventory(epc(0));
        // Both checks expect CMD_ERROR on M100.
        rig.checkPasswords(ECmd.CMD_ERROR, ECmd.CMD_ERROR);
    }

    @Test
    void changesEpcThreeWays() throws Exception {
        rig.inventory(epc(0), epc(1));
        rig.changeEpcs();
        rig.inventory(epcOf("EPC-TWO2"));
        // longer than the block: every block lands, and the PC counts the words written, no more
        rig.system.tagChangeEPC(rig.tag(epcOf("EPC-TWO2")), "EPC-FOUR-444", 1, 8);
        rig.inventory(epcOf("EPC-FOUR-444"));
        // Longer than one block, so the change must go out in several blocks.
        String longEpc = "EPC-LONGER-THAN-ONE-BLOCK-OF-32-BYTES-55";
        rig.system.tagChangeMoreEPC(rig.tag(epcOf("EPC-FOUR-444")), longEpc);
        rig.inventory(epcOf(longEpc));
    }

    @Test
    void removeReportsWhetherTheTagWasListed() throws Exception {
        rig.inventory(epc(0));
        TagItem tag = rig.tag(epc(0));
        // The first remove finds the tag and reports true; the second finds nothing and reports
        // false.
        assertTrue(rig.system.getRfidManager().remove(tag));
        assertFalse(rig.system.getRfidManager().remove(tag));
    }

    @Test
    void managerOnPortManagerSendsFrames() throws Exception {
        // Manager and port manager are built from their own config strings and joined with
        // setPortManager.
        RfidManager man = new RfidManager(rig.context, "Own,type=M100,ch=1");
        PortManager ports = new PortManager(rig.context, "TCP,ip=127.0.0.1,port=" + rig.device.serveTcp(0));
        man.setPortManager(ports);
        ports.getPort().connect();
        waitFor(() -> ports.getPort().isConnected(), 3000);
        // The same 11-byte 0x09 frame the rig's device records as a config frame.
        man.putCmd(StringUtils.String2Array("FF EE FB BF 09 00 02 FF FF AE F0"));
        waitFor(() -> rig.device.configReceived.size() == 1, 2000);
        man.Release();
        ports.Release();
    }

    @Test
    void rawFramesReachTheDevice() throws Exception {
        byte[] frame = StringUtils.String2Array("FF EE FB BF 09 00 02 FF FF AE F0");
        // Every write path, raw bytes, a list, a flag, a delay, hex text, must deliver the same
        // frame.
        List<Runnable> writes = List.of(() -> rig.system.portWrite(frame), () -> rig.system.portWrite(List.of(frame)),
                () -> rig.system.portWrite(frame, true), () -> rig.system.portWrite(frame, 100),
                () -> rig.system.portWriteText("FF EE FB BF 09 00 02 FF FF AE F0"),
                () -> rig.system.portWriteText("FF EE FB BF 09 00 02 FF FF AE F0", 100));
        for (int i = 0; i < writes.size(); i++) {
            writes.get(i).run();
            int n = i + 1;
            // Waiting for n frames after each write counts every path on its own.
            waitFor(() -> rig.device.configReceived.size() == n, 2000);
        }
        for (byte[] f : rig.device.configReceived)
            assertArrayEquals(frame, f);
    }

    // Reader parameters: frames that the M100 Cmd builds, sent with portWrite; the stand-in answers from its values.
    @Test
    void readerParametersReachBaseSetAndEvents() throws Exception {
        BaseCmd cmd = rig.system.getRfidManager().getReader().getCmd();
        BaseSet set = rig.system.getRfidManager().getReader().getSet();
        List<ByteObject> heard = Collections.synchronizedList(new ArrayList<>());
        set.varEvent = (s, isSet, stored, incoming) -> heard.add(new ByteObject(incoming));

        rig.system.portWrite(cmd.rfid_set_tx_power(21));
        waitFor(() -> Integer.valueOf(21).equals(rig.device.params.get("power")), 2000);

        rig.system.portWrite(cmd.rfid_get_tx_power());
        // The get reply fills BaseSet's tx_power, raises a RESPONSE event and a varEvent named
        // PROF_GET_TX_POWER with 21.
        waitFor(() -> set.tx_power == 21, 2000);
        waitFor(() -> rig.hasEvent(EResponseType.RESPONSE_TYPE_RESPONSE, ECmd.CMD_GET_POWER), 2000);
        waitFor(() -> heard.stream().anyMatch(b -> b.getName().equals(BaseSet.PROF_GET_TX_POWER) && b.getValue().equals(21)), 2000);

        rig.system.portWrite(cmd.rfid_set_region(ERegion.REGION_USA));
        // The region is recorded in BaseSet as soon as the frame is built, before any reply; the
        // device stores 2 for USA on M100.
        assertEquals(ERegion.REGION_USA, set.region);
        waitFor(() -> Integer.valueOf(2).equals(rig.device.params.get("region")), 2000);

        rig.system.portWrite(cmd.rfid_set_gpio(2, 1));
        waitFor(() -> rig.device.params.get("gpio") instanceof byte[], 2000);
        // output mode, pin 2, level 1 (2 bytes, low first)
        assertArrayEquals(new byte[]{1, 2, 1, 0}, (byte[]) rig.device.params.get("gpio"));

        // The antenna reply must be the first event after this point, and a RESPONSE.
        int before = rig.events.size();
        rig.system.portWrite(cmd.rfid_set_antenna(3));
        waitFor(() -> rig.device.antenna == 3, 2000);
        waitFor(() -> rig.events.size() > before, 2000);
        assertEquals(EResponseType.RESPONSE_TYPE_RESPONSE, rig.events.get(before)[0]);

        rig.system.portWrite(cmd.rfid_get_select());
        waitFor(() -> rig.hasEvent(EResponseType.RESPONSE_TYPE_RESPONSE, ECmd.CMD_GET_SELECT), 2000);
        // The select reply reaches varEvent under PROF_GET_FILTER.
        waitFor(() -> heard.stream().anyMatch(b -> b.getName().equals(BaseSet.PROF_GET_FILTER)), 2000);
    }

    @Test
    void badFramesAreSkippedAndTheNextGoodOneParsed() throws Exception {
        RfidManager manager = rig.system.getRfidManager();
        manager.isRunning = true;
        // A tag frame without its checksum and end byte 7E, which the lines below add.
        String good = "BB 02 22 00 11 C8 30 00 112233445566778899AABBCC 1A 2B";
        // Fed straight to OnReceive, with no port in between: a truncated frame, one with a wrong
        // checksum, then the good one.
        manager.OnReceive(StringUtils.String2Array("BB 02 22 00 11 C8 30 00 1122"));     // truncated
        manager.OnReceive(StringUtils.String2Array(good + " 00 7E"));                     // bad sum
        manager.OnReceive(StringUtils.String2Array(good + " " + sum(good) + " 7E"));
        waitFor(() -> rig.tag("112233445566778899AABBCC") != null, 2000);
        // Only the good frame added a tag.
        assertEquals(1, rig.list().size());
    }

    /**
     * Sums every byte after the first (the BB header) mod 256 as two uppercase hex digits; BB 02
     * 22 00 11 gives 0x02 + 0x22 + 0x11 = 0x35, so "35".
     */
    static String sum(String frame) {
        byte[] b = StringUtils.String2Array(frame);
        int s = 0;
        for (int i = 1; i < b.length; i++)
            s += b[i] & 0xFF;
        return String.format("%02X", s & 0xFF);
    }
}
