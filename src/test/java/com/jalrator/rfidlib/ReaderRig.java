package com.jalrator.rfidlib;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.sets.ECmd;
import com.jalrator.rfidlib.rfid.sets.ELockArea;
import com.jalrator.rfidlib.rfid.sets.ELockType;
import com.jalrator.rfidlib.rfid.sets.EResponseType;
import standin.StandInReader;
import standin.Tag;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Test helper: an in-process stand-in reader holding the given tags, and an RfidSystem opened on it
 * over TCP with config strings, as a caller would.
 */
public class ReaderRig implements AutoCloseable {
    public static final String[] TAGS = {
            "E28011700000020A1B2C3D01 E2801170200012345678AB01 00112233445566778899AABBCCDDEEFF",
            "300833B2DDD9014000000002 E2801170200012345678AB02 0102030405060708090A0B0C0D0E0F10"};

    public final StandInReader device;
    public final RfidSystem system;
    public final Context context;
    // Every IRfidEvent call: {responseType, cmd, data, object}.
    public final List<Object[]> events = Collections.synchronizedList(new ArrayList<>());
    public final List<EPortEven> portEvents = Collections.synchronizedList(new ArrayList<>());

    public ReaderRig(String reader, int channels, String... tags) throws Exception {
        List<Tag> list = new ArrayList<>();
        for (String t : tags.length > 0 ? tags : TAGS)
            list.add(Tag.parse(t));
        device = new StandInReader(reader, list);
        device.channels = channels;
        device.verbose = Boolean.getBoolean("rig.verbose");
        int port = device.serveTcp(0);
        context = new Context(Files.createTempDirectory("rfid").toFile());
        system = new RfidSystem(context, "Rig,type=" + reader + ",ch=" + channels, "TCP,ip=127.0.0.1,port=" + port,
                (r, type, cmd, data, obj) -> events.add(new Object[]{type, cmd, data, obj}),
                (type, event, code, payload, msg) -> portEvents.add(event));
        waitFor(() -> portEvents.contains(EPortEven.PORT_EVENT_CONNECTED), 3000);
    }

    public static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    public List<TagItem> list() {
        synchronized (system.getRfidManager()) {
            return new ArrayList<>(system.getRfidManager().getList());
        }
    }

    // The listed tag with this EPC (tag order, hex), or null.
    public TagItem tag(String epc) {
        for (TagItem t : list())
            if (t.getTextEpc().equalsIgnoreCase(epc))
                return t;
        return null;
    }

    // Runs inventory until every EPC given is listed, then stops.
    public void inventory(String... epcs) throws InterruptedException {
        system.start();
        waitFor(() -> {
            for (String e : epcs)
                if (tag(e) == null)
                    return false;
            return true;
        }, 5000);
        system.stop();
    }

    // On the listed tag 0: the reserved bank holds the new kill, then access password, as the kill
    // and lock frames send them; a lock and a kill with a wrong password are refused with an ERROR
    // event (lockError, killError), the right ones lock and kill the tag.
    public void checkPasswords(ECmd lockError, ECmd killError) throws InterruptedException {
        TagItem t = tag(epc(0));
        Tag d = deviceTag(0);
        system.RfidSetPassword(t, 0x13579BDF, 0x2468ACE0);
        byte[] want = StringUtils.String2Array("2468ACE013579BDF");
        waitFor(() -> Arrays.equals(want, d.reserved), 2000);
        system.RfidLock(t, 0x13579BDE, ELockArea.LOCK_AREA_USR, ELockType.LOCK_TYPE_FLASH_LOCK);
        waitFor(() -> hasEvent(EResponseType.RESPONSE_TYPE_ERROR, lockError), 2000);
        system.RfidKill(t, 0x2468ACE1);
        waitFor(() -> hasEvent(EResponseType.RESPONSE_TYPE_ERROR, killError), 2000);
        assertFalse(d.locked[3] || d.killed);
        system.RfidLock(t, 0x13579BDF, ELockArea.LOCK_AREA_USR, ELockType.LOCK_TYPE_FLASH_LOCK);
        waitFor(() -> d.locked[3], 2000);
        system.RfidKill(t, 0x2468ACE0);
        waitFor(() -> d.killed, 2000);
    }

    // After an inventory that listed tags 0 and 1: tag 1's TID and USER words 2-5 are read into
    // the list from the device's memory, a CMD_READ response arrives, and tag 0 is not touched.
    public void readsTidAndUser() throws InterruptedException {
        TagItem tag = tag(epc(1));
        system.RfidRead(tag, 0, EBank.BANK_TID, 0, 12);
        waitFor(() -> tag.tid != null && hasEvent(EResponseType.RESPONSE_TYPE_RESPONSE, ECmd.CMD_READ), 2000);
        assertArrayEquals(deviceTag(1).tid, reversed(tag.tid));
        system.RfidRead(tag, 0, EBank.BANK_USR, 4, 8);
        waitFor(() -> tag.user != null, 2000);
        assertArrayEquals(Arrays.copyOfRange(deviceTag(1).user, 4, 12), reversed(tag.user));
        assertNull(tag(epc(0)).tid);
    }

    // After an inventory that listed tag 0 more than once: new and repeated tags were reported,
    // pause holds the count, resume raises it, and clear empties the list and notifies.
    public void pausesResumesAndClears() throws InterruptedException {
        assertTrue(hasEvent(EResponseType.RESPONSE_TYPE_RESPONSE, ECmd.CMD_INVENTORY));
        assertTrue(hasEvent(EResponseType.RESPONSE_TYPE_WARING, ECmd.CMD_INVENTORY));
        system.pause();
        Thread.sleep(300);
        int paused = tag(epc(0)).count;
        Thread.sleep(600);
        assertEquals(paused, tag(epc(0)).count);
        system.resume();
        waitFor(() -> tag(epc(0)).count > paused, 3000);
        system.stop();
        system.getRfidManager().clear();
        assertTrue(list().isEmpty());
        assertTrue(hasEvent(EResponseType.RESPONSE_TYPE_NOTIFY, ECmd.CMD_INVENTORY));
    }

    // On listed tags 0 and 1: the 2-argument tagChangeEPC and tagChangeMoreEPC show in the next
    // inventory; then tag 0 takes EPC-TWO2 through the 4-argument tagChangeEPC.
    public void changeEpcs() throws InterruptedException {
        system.tagChangeEPC(tag(epc(0)), "EPC-ONE1");
        system.tagChangeMoreEPC(tag(epc(1)), "EPC-3333");
        inventory(epcOf("EPC-ONE1"), epcOf("EPC-3333"));
        system.tagChangeEPC(tag(epcOf("EPC-ONE1")), "EPC-TWO2", 1, 32);
    }

    public boolean hasEvent(EResponseType type, ECmd cmd) {
        synchronized (events) {
            return events.stream().anyMatch(e -> e[0] == type && e[1] == cmd);
        }
    }

    public static String epc(int i) {
        return TAGS[i].split(" ")[0];
    }

    static byte[] reversed(byte[] a) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++)
            r[i] = a[a.length - 1 - i];
        return r;
    }

    // The EPC the device then holds is the text's bytes reversed; listed, it shows as this hex.
    static String epcOf(String text) {
        return SDK.arrayToText(reversed(text.getBytes(StandardCharsets.UTF_8)));
    }

    public Tag deviceTag(int i) {
        return device.tags.get(i);
    }

    @Override
    public void close() {
        system.Release();
        device.close();
    }
}
