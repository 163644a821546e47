/*
 * Runs the tag jobs (inventory, read, write, lock, kill, passwords, EPC change) and
 * reader-parameter frames on a G2000 reader against the rig's device, plus the G2000-only builders
 * and a hand-built empty reply. type() names the reader, and tests that differ by reader compare
 * it with "G2000". open() stores the rig in a field so close() releases it after each test. Job
 * results are awaited with waitFor, and events are scanned under the lock of rig.events.
 */
package com.jalrator.rfidlib;

import com.jalrator.rfidlib.bytes.ByteObject;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseSet;
import com.jalrator.rfidlib.rfid.g2000.RfidG2KCmd;
import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.sets.ECmd;
import com.jalrator.rfidlib.rfid.sets.ELockArea;
import com.jalrator.rfidlib.rfid.sets.ELockType;
import com.jalrator.rfidlib.rfid.sets.ERegion;
import com.jalrator.rfidlib.rfid.sets.EResponseType;
import com.jalrator.rfidlib.rfid.sets.ESession;
import com.jalrator.rfidlib.rfid.sets.ETarget;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Tag;

import java.nio.charset.StandardCharsets;
import java.util.*;

import static com.jalrator.rfidlib.ReaderRig.epc;
import static com.jalrator.rfidlib.ReaderRig.epcOf;
import static com.jalrator.rfidlib.ReaderRig.reversed;
import static com.jalrator.rfidlib.ReaderRig.waitFor;
import static org.junit.jupiter.api.Assertions.*;

/** The tag jobs and reader parameters on a G2000 reader over TCP, against the stand-in; Slr1200JobsTest runs them on SLR1200. */
class G2000JobsTest {
    /**
     * Set by open(); null if a test never opened a rig.
     */
    ReaderRig rig;

    String type() {
        return "G2000";
    }

    ReaderRig open(int channels) throws Exception {
        return rig = new ReaderRig(type(), channels);
    }

    @AfterEach
    void close() {
        if (rig != null)
            rig.close();
    }

    // Antennas the events reported for this EPC.
    Set<Integer> antennas(String epc) {
        // Events keep the TagItem at index 3; EPCs match ignoring case.
        Set<Integer> s = new HashSet<>();
        synchronized (rig.events) {
            for (Object[] e : rig.events)
                if (e[3] instanceof TagItem && ((TagItem) e[3]).getTextEpc().equalsIgnoreCase(epc))
                    s.add(((TagItem) e[3]).ant);
        }
        return s;
    }

    long count(EResponseType type) {
        // Events are added from another thread, so the stream runs under the list's lock.
        synchronized (rig.events) {
            return rig.events.stream().filter(e -> e[0] == type).count();
        }
    }

    @Test
    void inventoryOneChannel() throws Exception {
        open(1).system.start();
        // A count above 2 shows repeated reads of one tag add to its count and make no new entry.
        waitFor(() -> rig.tag(epc(0)) != null && rig.tag(epc(1)) != null && rig.tag(epc(0)).count > 2, 5000);
        rig.system.stop();
        assertEquals(2, rig.list().size());
        assertEquals(rig.deviceTag(0).pc(), rig.tag(epc(0)).pc & 0xFFFF);
        assertEquals(rig.deviceTag(0).rssi, rig.tag(epc(0)).rssi);
        assertTrue(rig.hasEvent(EResponseType.RESPONSE_TYPE_RESPONSE, ECmd.CMD_INVENTORY));
        // A G2000 inventory also raises a WARING event for CMD_INVENTORY.
        assertTrue(rig.hasEvent(EResponseType.RESPONSE_TYPE_WARING, ECmd.CMD_INVENTORY));
    }

    @Test
    void inventoryRotatesAntennas() throws Exception {
        open(4).system.getRfidManager().getReader().getSet().scan_times = 40; // 25 ms ticks
        rig.system.start();
        // With four channels each EPC must be seen on more than one antenna, so the reader
        // switched antennas.
        waitFor(() -> antennas(epc(0)).size() > 1 && antennas(epc(1)).size() > 1, 5000);
        rig.system.stop();
        assertEquals(2, rig.list().size());
    }

    @Test
    void readsTidAndUser() throws Exception {
        open(1).inventory(epc(0), epc(1));
        rig.readsTidAndUser();
    }

    @Test
    void writesBytesAndText() throws Exception {
        open(1).inventory(epc(0));
        rig.system.RfidWrite(rig.tag(epc(0)), 0, EBank.BANK_USR, 2, new byte[]{1, 2, 3, 4});
        // The write is asynchronous, so the test waits for the last byte before checking all four,
        // which the device holds reversed at user[2..5].
        waitFor(() -> rig.deviceTag(0).user[2] == 4, 2000);
        assertArrayEquals(new byte[]{4, 3, 2, 1}, Arrays.copyOfRange(rig.deviceTag(0).user, 2, 6));
        rig.inventory(epc(0));
        rig.system.RfidWrite(rig.tag(epc(0)), 0, EBank.BANK_USR, 0, "ABCD");
        // Text is stored reversed too.
        byte[] want = reversed("ABCD".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> Arrays.equals(want, Arrays.copyOf(rig.deviceTag(0).user, 4)), 2000);
        // The second tag's user bank still equals its parsed initial contents.
        assertArrayEquals(Tag.parse(ReaderRig.TAGS[1]).user, rig.deviceTag(1).user); // the other tag is untouched
    }

    @Test
    void lockedAreaRefusesWrite() throws Exception {
        open(1).inventory(epc(0), epc(1));
        rig.system.RfidLock(rig.tag(epc(0)), 0, ELockArea.LOCK_AREA_USR, ELockType.LOCK_TYPE_FLASH_LOCK);
        // A USR flash lock sets locked[3] on the device.
        waitFor(() -> rig.deviceTag(0).locked[3], 2000);
        byte[] before = rig.deviceTag(0).user.clone();
        rig.system.RfidWrite(rig.tag(epc(0)), 0, EBank.BANK_USR, 0, new byte[]{9, 9});
        // The refused write comes back as an ERROR event on CMD_WRITE, and user memory is
        // unchanged.
        waitFor(() -> rig.hasEvent(EResponseType.RESPONSE_TYPE_ERROR, ECmd.CMD_WRITE), 2000);
        assertArrayEquals(before, rig.deviceTag(0).user);
        rig.system.tagLockTag(rig.tag(epc(1)));
        waitFor(() -> rig.deviceTag(1).locked[1], 2000);
    }

    @Test
    void killedTagLeavesInventory() throws Exception {
        open(1).inventory(epc(0), epc(1));
        rig.system.RfidKill(rig.tag(epc(0)), 0);
        waitFor(() -> rig.deviceTag(0).killed, 2000);
        // The killed tag is also gone from the manager's list.
        assertNull(rig.tag(epc(0)));
        rig.system.getRfidManager().clear();
        rig.inventory(epc(1)); // the other tag still answers
        assertNull(rig.tag(epc(0)));
        rig.system.tagKillTag(rig.tag(epc(1)));
        waitFor(() -> rig.deviceTag(1).killed, 2000);
    }

    @Test
    void setsPasswords() throws Exception {
        open(1).inventory(epc(0));
        // M100JobsTest passes CMD_ERROR for both, so the commands on these events differ by
        // reader.
        rig.checkPasswords(ECmd.CMD_LOCK, ECmd.CMD_KILL);
    }

    @Test
    void changesEpcThreeWays() throws Exception {
        open(1).inventory(epc(0), epc(1));
        rig.changeEpcs();
        rig.inventory(epcOf("EPC-TWO2"));
    }

    // Sends each parameter frame the reader's Cmd builds (null: none); the stand-in answers from its own values.
    @Test
    void readerParameters() throws Exception {
        BaseSet set = open(1).system.getRfidManager().getReader().getSet();
        BaseCmd cmd = rig.system.getRfidManager().getReader().getCmd();
        List<ByteObject> heard = Collections.synchronizedList(new ArrayList<>());
        set.varEvent = (s, isSet, stored, incoming) -> heard.add(incoming);
        rig.device.params.put("power", 22);
        // The device starts with power 22, so the first get must report 22 and not a default.
        rig.device.params.put("region", -1);
        List<byte[]> frames = Arrays.asList(cmd.rfid_get_tx_power(), cmd.rfid_set_tx_power(30), cmd.rfid_get_tx_power(),
                cmd.rfid_set_region(ERegion.REGION_USA), cmd.rfid_set_gpio(1, 1), cmd.rfid_set_antenna(2), cmd.rfid_get_select());
        rig.system.portWrite(frames.get(0));
        // Only the first get is sent, so the first varEvent must be TX_POWER with 22.
        waitFor(() -> set.tx_power == 22 && !heard.isEmpty(), 2000);
        assertEquals("TX_POWER", heard.get(0).getName());
        assertEquals(22, heard.get(0).getValue());
        // The rest go out back to back, each as its own write.
        for (byte[] f : frames.subList(1, frames.size()))
            rig.system.portWrite(f);
        waitFor(() -> set.tx_power == 30 && rig.device.antenna == 2, 2000);
        // The device stores 3 for REGION_USA on G2000 and 1 on the other reader.
        assertEquals(type().equals("G2000") ? 3 : 1, rig.device.params.get("region")); // the US code
        assertEquals(2, rig.device.params.get("gpio")); // pin 1 high
        // Null entries are builders that made no frame; each frame that was sent must get one
        // RESPONSE and no ERROR.
        long sent = frames.stream().filter(Objects::nonNull).count();
        waitFor(() -> count(EResponseType.RESPONSE_TYPE_RESPONSE) == sent, 2000);
        assertEquals(0, count(EResponseType.RESPONSE_TYPE_ERROR));
    }

    // G2000's own builders sent with portWrite: the power of each antenna, session/target/Q, the UART baud.
    @Test
    void g2000Builders() throws Exception {
        // Other reader types pass this test without running it.
        if (!type().equals("G2000"))
            return;
        open(1).system.portWrite(RfidG2KCmd.cmd_set_output_powers(new byte[]{25, 20}));
        // The device reports the first antenna's power, 25.
        waitFor(() -> Objects.equals(25, rig.device.params.get("power")), 2000);
        rig.system.portWrite(RfidG2KCmd.cmd_set_session(ESession.SESSION_S1, ETarget.TARGET_B, 4));
        // SESSION_S1 and TARGET_B arrive as 1, and Q as 4.
        waitFor(() -> Objects.equals(1, rig.device.params.get("target")), 2000);
        assertEquals(1, rig.device.params.get("session"));
        assertEquals(4, rig.device.params.get("q"));
        rig.system.portWrite(RfidG2KCmd.cmd_set_uart((byte) 4));
        waitFor(() -> Objects.equals(4, rig.device.params.get("baud")), 2000);
        assertEquals(0, count(EResponseType.RESPONSE_TYPE_ERROR));
    }

    // A reply with an empty payload (here an inventory end) once stopped the parser thread for good.
    @Test
    void emptyReplyKeepsParsing() throws Exception {
        // The header 0x5A, then six bytes, then two CRC bytes filled in below.
        byte[] f = {0x5A, 0, 1, 0x12, 1, 0, 0, 0, 0};
        int c = 0;
        // CRC-16 with polynomial 0x1021 and start value 0 over bytes 1..6, most significant bit
        // first: each byte is XORed into the high byte, then shifted eight times, XORing in 0x1021
        // whenever bit 15 was set, and masked to 16 bits.
        for (int i = 1; i < 7; i++) {
            c ^= (f[i] & 255) << 8;
            for (int k = 0; k < 8; k++) c = ((c & 0x8000) != 0 ? c << 1 ^ 0x1021 : c << 1) & 0xFFFF;
        }
        // The CRC is stored high byte first.
        f[7] = (byte) (c >> 8);
        f[8] = (byte) c;
        // The device sends the frame unasked; the inventory after it passes only if parsing went
        // on.
        open(1).device.send(f);
        rig.inventory(epc(0));
    }
}
