package com.jalrator.rfidlib;

import com.jalrator.rfidlib.bytes.ByteObject;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseSet;
import com.jalrator.rfidlib.rfid.r2000.RfidR2KCmd;
import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.sets.ECmd;
import com.jalrator.rfidlib.rfid.sets.ELockArea;
import com.jalrator.rfidlib.rfid.sets.ELockType;
import com.jalrator.rfidlib.rfid.sets.ERegion;
import com.jalrator.rfidlib.rfid.sets.EResponseType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import static com.jalrator.rfidlib.ReaderRig.epc;
import static com.jalrator.rfidlib.ReaderRig.epcOf;
import static com.jalrator.rfidlib.ReaderRig.reversed;
import static com.jalrator.rfidlib.ReaderRig.waitFor;
import static org.junit.jupiter.api.Assertions.*;

/** The tag jobs and reader parameters on an R2000 reader over TCP, against the stand-in; J2000JobsTest runs them on J2000. */
class R2000JobsTest {
    /**
     * Set by open() or directly by a test; close() releases it only when a test built one.
     */
    ReaderRig rig;

    String type() {
        return "R2000";
    }

    ReaderRig open(int channels) throws Exception {
        return rig = new ReaderRig(type(), channels);
    }

    @AfterEach
    void close() {
        if (rig != null)
            rig.close();
    }

    /**
     * Unlike Runnable, run() may throw checked exceptions such as InterruptedException.
     */
    interface Check {
        void run() throws Exception;
    }

    // The reply that ends a tag operation's wait may come before the device has handled the
    // command (the wait ends on any frame parsed after it was sent), so results on the device are
    // awaited.
    static void eventually(Check check) throws Exception {
        // Retries only on AssertionError, every 20 ms for up to 2000 ms; other exceptions leave at
        // once, and after the deadline the last assertion failure is rethrown.
        long end = System.currentTimeMillis() + 2000;
        while (true) {
            try {
                check.run();
                return;
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(20);
            }
        }
    }

    // The antennas the inventory events reported for this EPC (tag order, hex).
    Set<Integer> antennasSeen(String epc) {
        Set<Integer> ants = new TreeSet<>();
        // Each event is {responseType, cmd, data, object}; the list is locked while it is
        // iterated, and the TreeSet keeps each antenna once, in sorted order.
        synchronized (rig.events) {
            for (Object[] e : rig.events)
                if (e[1] == ECmd.CMD_INVENTORY && e[3] instanceof TagItem && ((TagItem) e[3]).getTextEpc().equalsIgnoreCase(epc))
                    ants.add(((TagItem) e[3]).ant);
        }
        return ants;
    }

    @Test
    void inventoryOneChannelCountsRepeatsAndPauses() throws Exception {
        open(1);
        assertEquals(type(), rig.system.getRfidManager().getReader().getName());
        rig.system.start();
        // Tag 0 must also be counted more than twice, which pausesResumesAndClears relies on.
        waitFor(() -> rig.tag(epc(0)) != null && rig.tag(epc(1)) != null && rig.tag(epc(0)).count > 2, 5000);
        assertEquals(2, rig.list().size());
        TagItem t = rig.tag(epc(1));
        // Masking with 0xFFFF compares the PC as an unsigned 16-bit value; the CRC is masked the
        // same way.
        assertEquals(0x3000, t.pc & 0xFFFF);
        assertEquals(rig.deviceTag(1).rssi, t.rssi);
        // With one channel every read is reported on antenna 0.
        assertEquals(0, t.ant);
        assertEquals(rig.deviceTag(1).crc(), t.crc & 0xFFFF);
        rig.pausesResumesAndClears();
    }

    @Test
    void inventoryFourChannelsRotatesTheAntenna() throws Exception {
        open(4);
        rig.system.start();
        // At least 3 distinct antennas per tag within 8000 ms shows the antenna rotates, and each
        // one seen must be in 0 to 3.
        waitFor(() -> antennasSeen(epc(0)).size() >= 3 && antennasSeen(epc(1)).size() >= 3, 8000);
        rig.system.stop();
        assertEquals(2, rig.list().size());
        for (int a : antennasSeen(epc(0)))
            assertTrue(a >= 0 && a < 4, "antenna " + a);
    }

    @Test
    void inventoryEightChannelsReportsTheHighAntennas() throws Exception {
        open(8);
        rig.system.start();
        waitFor(() -> antennasSeen(epc(0)).size() == 8, 10000);
        rig.system.stop();
        // The set must be exactly 0 to 7, so antennas 4 to 7 are reported as well as the low four.
        assertEquals(Set.of(0, 1, 2, 3, 4, 5, 6, 7), antennasSeen(epc(0)));
    }

    // A host frame's command code; the select, read, write and lock codes (select -1: none sent).
    int code(byte[] f) {
        // Masking turns the signed byte into 0 to 255, so a code byte of 0x85 gives 133 instead of
        // -123.
        return f[3] & 255;
    }

    int[] accessCodes() {
        // Index 0 is the select; indexes 1 to 3 are read, write and lock and count into
        // seen[1..3]. Frame codes are 0 to 255, so a -1 at index 0 never matches, and every access
        // frame must then carry the EPC itself.
        return new int[]{0x85, 0x81, 0x82, 0x83};
    }

    // Read, lock and write rounds on one of three tags while inventory runs: every access frame
    // reaches the device after a select for that tag (or carries it), no lock frame is lost, and
    // the other tags are untouched. On R2000 the stop is itself an inventory (89 FF).
    @Test
    void tagRoundsWhileInventoryRuns() throws Exception {
        // Three tags, so the third shows that access to tag 1 leaves tags other than tag 0
        // untouched.
        rig = new ReaderRig(type(), 1, ReaderRig.TAGS[0], ReaderRig.TAGS[1], "E2003412B802011526304513");
        rig.system.start();
        waitFor(() -> rig.list().size() == 3, 5000);
        TagItem tag = rig.tag(epc(1));
        // Snapshot of tags 0 and 2's USER bytes and lock flags as text, compared after the rounds.
        Supplier<String> others = () -> Arrays.toString(rig.deviceTag(0).user) + Arrays.toString(rig.deviceTag(0).locked)
                + Arrays.toString(rig.deviceTag(2).user) + Arrays.toString(rig.deviceTag(2).locked);
        String before = others.get();
        int rounds = 30;
        for (int i = 0; i < rounds; i++) {
            rig.system.RfidRead(tag, 0, EBank.BANK_TID, 0, 12);
            rig.system.RfidLock(tag, 0, ELockArea.LOCK_AREA_TID, ELockType.LOCK_TYPE_FLASH_LOCK);
            // Each round writes {i, 1}, so each write has different data.
            rig.system.RfidWrite(tag, 0, EBank.BANK_USR, 0, new byte[]{(byte) i, 1});
        }
        rig.system.stop();
        int[] codes = accessCodes();
        eventually(() -> {
            int[] seen = new int[4];
            boolean selected = false;
            // Iterates a copy because the device may still be appending frames; frames of 4 bytes
            // or fewer get code -2, which matches nothing.
            for (byte[] f : new ArrayList<>(rig.device.received)) {
                int c = f.length > 4 ? code(f) : -2;
                boolean forTag = SDK.arrayToText(f).contains(epc(1));
                // A select marks the tag as selected only when it carries epc(1); a select for
                // another tag clears the mark.
                if (c == codes[0])
                    selected = forTag;
                for (int k = 1; k < 4; k++)
                    if (c == codes[k]) {
                        assertTrue(selected || forTag, "access frame without a select for the tag: " + SDK.arrayToText(f));
                        // The mark is cleared after each access frame, so every access needs its
                        // own select or must carry the EPC.
                        selected = false;
                        seen[k]++;
                    }
            }
            // Index 0 counts nothing; each of read, write and lock must appear exactly 30 times,
            // so no lock frame is lost.
            assertArrayEquals(new int[]{0, rounds, rounds, rounds}, seen);
        });
        assertEquals(before, others.get());
    }

    @Test
    void readsTidAndUser() throws Exception {
        open(1);
        rig.inventory(epc(0), epc(1));
        rig.readsTidAndUser();
    }

    // A read reply of more than 127 bytes (length bytes with bit 7 set) still fills the tag.
    @Test
    void readsLongUser() throws Exception {
        StringBuilder user = new StringBuilder();
        // 128 bytes, byte i being i*7 mod 256 (for example i=40 gives 280-256=24, hex 18), written
        // as 256 hex digits.
        for (int i = 0; i < 128; i++)
            user.append(String.format("%02X", i * 7 & 255));
        // The tag string is EPC, TID, then the long USER memory.
        rig = new ReaderRig(type(), 1, ReaderRig.TAGS[0], epc(1) + " E2801170200012345678AB02 " + user);
        rig.inventory(epc(0), epc(1));
        TagItem tag = rig.tag(epc(1));
        rig.system.RfidRead(tag, 0, EBank.BANK_USR, 0, 128);
        waitFor(() -> tag.user != null, 2000);
        assertArrayEquals(rig.deviceTag(1).user, reversed(tag.user));
    }

    @Test
    void writesBytesAndText() throws Exception {
        open(1);
        rig.inventory(epc(0), epc(1));
        // Clone of tag 1's USER bytes, to show later that the writes to tag 0 left tag 1 alone.
        byte[] other = rig.deviceTag(1).user.clone();
        rig.system.RfidWrite(rig.tag(epc(0)), 0, EBank.BANK_USR, 2, new byte[]{1, 2, 3, 4});
        // The write at offset 2 lands in device USER bytes 2 to 5, reversed.
        eventually(() -> assertArrayEquals(new byte[]{4, 3, 2, 1}, Arrays.copyOfRange(rig.deviceTag(0).user, 2, 6)));
        rig.inventory(epc(0));
        rig.system.RfidWrite(rig.tag(epc(0)), 0, EBank.BANK_USR, 0, "ABCD");
        // The text's UTF-8 bytes land reversed at USER bytes 0 to 3.
        eventually(() -> assertArrayEquals(reversed("ABCD".getBytes(StandardCharsets.UTF_8)), Arrays.copyOf(rig.deviceTag(0).user, 4)));
        assertArrayEquals(other, rig.deviceTag(1).user);
        // The select clear after each write is mode 01 with a zero length and no EPC.
        for (byte[] f : new ArrayList<>(rig.device.received))
            if (f.length > 5 && code(f) == accessCodes()[0] && f[4] == 1)
                assertEquals("0100", SDK.arrayToText(Arrays.copyOfRange(f, 4, f.length - 1)));
    }

    @Test
    void lockedAreaRefusesWrite() throws Exception {
        open(1);
        rig.inventory(epc(0), epc(1));
        rig.system.RfidLock(rig.tag(epc(0)), 0, ELockArea.LOCK_AREA_USR, ELockType.LOCK_TYPE_FLASH_LOCK);
        // locked[3] is the flag the USER-area lock sets; tag 1's must stay clear.
        eventually(() -> assertTrue(rig.deviceTag(0).locked[3]));
        assertFalse(rig.deviceTag(1).locked[3]);
        eventually(() -> assertTrue(rig.hasEvent(EResponseType.RESPONSE_TYPE_RESPONSE, ECmd.CMD_LOCK)));
        byte[] before = rig.deviceTag(0).user.clone();
        rig.system.RfidWrite(rig.tag(epc(0)), 0, EBank.BANK_USR, 0, new byte[]{9, 9});
        // The refused write must produce an ERROR event for CMD_WRITE and leave USER unchanged.
        waitFor(() -> rig.hasEvent(EResponseType.RESPONSE_TYPE_ERROR, ECmd.CMD_WRITE), 2000);
        assertArrayEquals(before, rig.deviceTag(0).user);
        rig.system.tagLockTag(rig.tag(epc(1)));
        // tagLockTag on tag 1 sets flag 1 on the device.
        eventually(() -> assertTrue(rig.deviceTag(1).locked[1]));
    }

    @Test
    void killedTagLeavesInventory() throws Exception {
        open(1);
        rig.inventory(epc(0), epc(1));
        TagItem killed = rig.tag(epc(0));
        rig.system.RfidKill(killed, 0);
        eventually(() -> assertTrue(rig.deviceTag(0).killed));
        assertFalse(rig.deviceTag(1).killed);
        // Checked right after the device reports the kill, so the list must already have dropped
        // the tag.
        assertNull(rig.tag(epc(0)));
        eventually(() -> assertTrue(rig.hasEvent(EResponseType.RESPONSE_TYPE_RESPONSE, ECmd.CMD_KILL)));
        // The killed tag no longer answers: a read of it is reported as an error, not as data.
        rig.system.RfidRead(killed, 0, EBank.BANK_TID, 0, 12);
        waitFor(() -> rig.hasEvent(EResponseType.RESPONSE_TYPE_ERROR, ECmd.CMD_READ), 2000);
        assertFalse(rig.hasEvent(EResponseType.RESPONSE_TYPE_RESPONSE, ECmd.CMD_READ));
        assertNull(killed.tid);
        // Clears the list so the next inventory shows which tags still answer.
        rig.system.getRfidManager().clear();
        rig.inventory(epc(1)); // the other tag still answers
        assertNull(rig.tag(epc(0)));
        rig.system.tagKillTag(rig.tag(epc(1)));
        eventually(() -> assertTrue(rig.deviceTag(1).killed));
        // The list, holding only tag 1, must be empty once tag 1 is killed.
        assertTrue(rig.list().isEmpty());
    }

    @Test
    void setsPasswords() throws Exception {
        open(1);
        rig.inventory(epc(0), epc(1));
        rig.checkPasswords(ECmd.CMD_LOCK, ECmd.CMD_KILL);
        // Tag 1's reserved bank must stay eight zero bytes, because only tag 0's passwords change.
        assertArrayEquals(new byte[8], rig.deviceTag(1).reserved);
    }

    @Test
    void changesEpcThreeWays() throws Exception {
        open(1);
        rig.inventory(epc(0), epc(1));
        rig.changeEpcs();
        rig.system.getRfidManager().clear();
        rig.inventory(epcOf("EPC-TWO2"), epcOf("EPC-3333"));
        assertEquals(2, rig.list().size());
        // PC bits 15 to 11 give the EPC length in words: 0x2000 >> 11 = 4 words = 8 bytes, the 8
        // characters of EPC-TWO2.
        assertEquals(0x2000, rig.tag(epcOf("EPC-TWO2")).pc & 0xF800);
    }

    // Opens on 4 channels, sets the tx power to 21 and reads it back: BaseSet, varEvent and the
    // IRfidEvent hear it. Returns the reader's Cmd for the other parameter frames.
    BaseCmd openAndSetTxPower() throws Exception {
        open(4);
        BaseCmd cmd = rig.system.getRfidManager().getReader().getCmd();
        BaseSet set = rig.system.getRfidManager().getReader().getSet();
        List<ByteObject> heard = Collections.synchronizedList(new ArrayList<>());
        // Records the incoming value each time BaseSet handles a reply.
        set.varEvent = (s, isSet, stored, incoming) -> heard.add(new ByteObject(incoming));

        rig.system.portWrite(cmd.rfid_set_tx_power(21));
        waitFor(() -> Integer.valueOf(21).equals(rig.device.params.get("power")), 2000);
        waitFor(() -> rig.hasEvent(EResponseType.RESPONSE_TYPE_RESPONSE, ECmd.CMD_SET_POWER), 2000);

        rig.system.portWrite(cmd.rfid_get_tx_power());
        // The get reply must update set.tx_power and reach varEvent as PROF_GET_TX_POWER with
        // value 21.
        waitFor(() -> set.tx_power == 21, 2000);
        waitFor(() -> rig.hasEvent(EResponseType.RESPONSE_TYPE_RESPONSE, ECmd.CMD_GET_POWER), 2000);
        waitFor(() -> heard.stream().anyMatch(b -> b.getName().equals(BaseSet.PROF_GET_TX_POWER) && b.getValue().equals(21)), 2000);
        return cmd;
    }

    @Test
    void readerParametersReachBaseSetAndEvents() throws Exception {
        BaseCmd cmd = openAndSetTxPower();
        BaseSet set = rig.system.getRfidManager().getReader().getSet();

        rig.system.portWrite(cmd.rfid_set_region(ERegion.REGION_USA));
        // Checked with no wait, so set.region must already be USA once portWrite returns.
        assertEquals(ERegion.REGION_USA, set.region);
        waitFor(() -> rig.device.params.get("r2000.region") != null, 2000);
        assertArrayEquals(new byte[]{1, 7, 59}, (byte[]) rig.device.params.get("r2000.region"));

        rig.system.portWrite(cmd.rfid_set_gpio(2, 1));
        // Sets GPIO 2 to 1, and the device must record it under gpio2.
        waitFor(() -> Integer.valueOf(1).equals(rig.device.params.get("gpio2")), 2000);

        rig.system.portWrite(cmd.rfid_set_antenna(3));
        waitFor(() -> rig.device.antenna == 3, 2000);
        waitFor(() -> rig.hasEvent(EResponseType.RESPONSE_TYPE_RESPONSE, ECmd.CMD_SET_ANTENNA), 2000);

        // The select-get and antenna-get replies change BaseSet's stored values; varEvent hears them.
        List<ByteObject> stored = Collections.synchronizedList(new ArrayList<>());
        // Replaces the earlier listener and records the stored value instead of the incoming one.
        set.varEvent = (s, isSet, value, incoming) -> stored.add(new ByteObject(value));
        rig.system.portWrite(cmd.rfid_get_select());
        waitFor(() -> rig.hasEvent(EResponseType.RESPONSE_TYPE_RESPONSE, ECmd.CMD_GET_SELECT), 2000);
        // An R2000-specific frame built by a static RfidR2KCmd method rather than the reader's
        // Cmd.
        rig.system.portWrite(RfidR2KCmd.cmd_get_work_antenna());
        waitFor(() -> rig.hasEvent(EResponseType.RESPONSE_TYPE_RESPONSE, ECmd.CMD_GET_ANTENNA), 2000);
        assertTrue(stored.stream().anyMatch(b -> b.getName().equals(BaseSet.PROF_GET_FILTER)));
        // The antenna get must hand varEvent the 3 set earlier under PROF_GET_ANTANNA.
        assertTrue(stored.stream().anyMatch(b -> b.getName().equals(BaseSet.PROF_GET_ANTANNA) && b.getValue().equals(3)));
    }
}
