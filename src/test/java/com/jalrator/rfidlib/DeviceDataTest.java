/*
 * Tests config-frame traffic between RfidManager and the rig's device: writes and batched reads
 * that land in BaseSet, frames with a bad check or split over chunks, buffer-page masks, CSV
 * export of a tag list and a TagTree, and RfidMatrix joining two readers. Each test opens a
 * ReaderRig in try-with-resources, sends frames with portWrite or feeds them straight to
 * OnReceive, then polls with waitFor, since replies arrive on another thread. configs() reads back
 * the frames the device recorded, so assertions check what the library sent as well as what it
 * parsed.
 */
package com.jalrator.rfidlib;

import com.jalrator.rfidlib.data.TagNode;
import com.jalrator.rfidlib.data.TagTree;
import com.jalrator.rfidlib.rfid.RfidConfig;
import com.jalrator.rfidlib.rfid.RfidManager;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.BaseSet;
import com.jalrator.rfidlib.rfid.sets.ECmd;
import com.jalrator.rfidlib.rfid.sets.EResponseType;
import org.junit.jupiter.api.Test;
import standin.R2000;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.jalrator.rfidlib.ReaderRig.epc;
import static com.jalrator.rfidlib.ReaderRig.waitFor;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.jupiter.api.Assertions.*;

/** Device config frames, buffer pages, CSV export and the reader matrix, against the stand-in. */
class DeviceDataTest {
    /**
     * Config types read back in one batch at 217; each request is the type with 0x80 set and no
     * data, and its reply must fill the matching BaseSet field.
     */
    static final int[] READ_TYPES = {0x00, 0x01, 0x03, 0x04, 0x05, 0x06, 0x0A, 0x0B, 0x0C, 0x15, 0x16, 0x17};

    /**
     * Decodes device config bytes as ASCII so they compare with BaseSet's string fields.
     */
    static String text(byte[] b) {
        return new String(b, US_ASCII);
    }

    // Data of every config frame of this type the device received.
    static List<byte[]> configs(ReaderRig rig, int type) {
        // Keeps frames whose byte 4 equals type and cuts bytes 7 up to the last two. For the
        // 11-byte frame FF EE FB BF 09 00 02 FF FF AE F0, type is 0x09 and the data is FF FF.
        List<byte[]> r = new ArrayList<>();
        // The device thread appends to configReceived, so the copy runs under its lock.
        synchronized (rig.device.configReceived) {
            for (byte[] f : rig.device.configReceived)
                if (f[4] == type)
                    r.add(Arrays.copyOfRange(f, 7, f.length - 2));
        }
        return r;
    }

    @Test
    void configFramesWriteAndReadDeviceSettings() throws Exception {
        try (ReaderRig rig = new ReaderRig("M100", 1)) {
            RfidConfig cfg = rig.system.getRfidManager().config;
            List<Integer> heard = Collections.synchronizedList(new ArrayList<>());
            // Counts replies by type byte, masked to 0..255, so the waits below know when every
            // frame was answered.
            cfg.setEven((c, type, offset, data) -> heard.add(type & 0xFF));
            rig.system.portWrite(cfg.send(0x01, 0, new byte[]{1}));
            rig.system.portWrite(cfg.send(0x03, 0, new byte[]{2}));
            rig.system.portWrite(cfg.send(0x05, 0, "pw-4321".getBytes(US_ASCII)));
            waitFor(() -> heard.size() == 3, 2000);
            // The write of type 0x03 reached the device, which stored 2 in its first byte.
            assertEquals(2, rig.device.config[0x03][0]);
            // All twelve read requests go out in one write, so the parser must split several
            // frames out of one chunk.
            ByteArrayOutputStream reads = new ByteArrayOutputStream();
            for (int t : READ_TYPES)
                reads.writeBytes(cfg.send(t | 0x80, 0, null));
            rig.system.portWrite(reads.toByteArray());
            // Three write replies plus one reply per read type, 3 + 12 = 15.
            waitFor(() -> heard.size() == 3 + READ_TYPES.length, 3000);
            BaseSet set = rig.system.getRfidManager().getReader().set;
            byte[][] dev = rig.device.config;
            assertTrue(set.set_beeper);
            assertTrue(set.set_power_save);
            assertEquals(2, set.set_mode);
            assertEquals(text(dev[0x04]), set.set_wifi_ssid);
            // The password written as type 0x05 comes back through the read, so the earlier write
            // reached the device.
            assertEquals("pw-4321", set.set_wifi_pwd);
            assertArrayEquals(dev[0x06], set.set_wifi_host);
            assertEquals(text(dev[0x0A]), set.set_con_type);
            assertEquals(text(dev[0x0B]), set.set_apn_name);
            assertEquals(text(dev[0x0C]), set.set_dev_name);
            assertArrayEquals(dev[0x15], set.set_device_id);
            assertArrayEquals(dev[0x16], set.set_device_ap_ip);
            assertArrayEquals(dev[0x17], set.set_device_st_ip);
            // An unsolicited battery frame from the device updates the reader's battery field.
            rig.device.sendBattery(77);
            waitFor(() -> rig.system.getRfidManager().getReader().battery == 77, 2000);
        }
    }

    @Test
    void configFrameWithBadCheckIsIgnored() throws Exception {
        try (ReaderRig rig = new ReaderRig("M100", 1)) {
            RfidManager man = rig.system.getRfidManager();
            List<String> heard = Collections.synchronizedList(new ArrayList<>());
            man.config.setEven((c, type, offset, data) -> heard.add(text(data)));
            byte[] bad = man.config.send(0x84, 0, "Bad".getBytes(US_ASCII));
            // Flipping the low bit of the last byte breaks the check while the length stays valid.
            bad[bad.length - 1] ^= 1;
            ByteArrayOutputStream chunk = new ByteArrayOutputStream();
            chunk.writeBytes(bad);
            chunk.writeBytes(man.config.send(0x84, 0, "Good".getBytes(US_ASCII)));
            // The bad frame is fed once alone and once right before a good frame, so neither a
            // lone bad frame nor one leading a chunk may swallow the good one.
            man.OnReceive(bad);                 // alone, then just before a good frame
            man.OnReceive(chunk.toByteArray());
            waitFor(() -> heard.contains("Good"), 2000);
            // The bad frame raised no callback at all, only Good did.
            assertEquals(List.of("Good"), heard);
            assertEquals("Good", man.getReader().set.set_wifi_ssid);
        }
    }

    @Test
    void configFrameSplitOverChunksIsHandledOnceComplete() throws Exception {
        try (ReaderRig rig = new ReaderRig("M100", 1)) {
            RfidManager man = rig.system.getRfidManager();
            List<Integer> heard = Collections.synchronizedList(new ArrayList<>());
            man.config.setEven((c, type, offset, data) -> heard.add(type & 0xFF));
            // The data ends in 0x97 so the frame's check bytes come out as the existing comment
            // gives them.
            byte[] sn = man.config.send(0x95, 0, new byte[]{1, 2, 3, (byte) 0x97}); // check code 53 00
            // first keeps sn's length: index 0 stays 0 as the stray byte, and sn[0..length-2] is
            // copied from index 1, so sn's last byte is left out.
            byte[] first = new byte[sn.length]; // a stray byte, then the frame without its last byte
            System.arraycopy(sn, 0, first, 1, sn.length - 1);
            man.OnReceive(first);
            Thread.sleep(300); // the worker scans the incomplete frame meanwhile
            ByteArrayOutputStream rest = new ByteArrayOutputStream();
            // The missing last byte leads the next chunk, followed by a whole 0x8C frame.
            rest.write(sn[sn.length - 1]);
            rest.writeBytes(man.config.send(0x8C, 0, "Dev".getBytes(US_ASCII)));
            man.OnReceive(rest.toByteArray());
            waitFor(() -> heard.contains(0x8C), 2000);
            // The split frame is handled once and before the one behind it, in that order.
            assertEquals(List.of(0x95, 0x8C), heard);
            assertArrayEquals(new byte[]{1, 2, 3, (byte) 0x97}, man.getReader().set.set_device_id);
        }
    }

    @Test
    void bufferPageMasksMarkReceivedRecords() throws Exception {
        try (ReaderRig rig = new ReaderRig("R2000", 1)) {
            ((R2000) rig.device.protocol).buffered = true;
            rig.system.start();
            // Waits for a page-mask frame whose byte 2 is 3, bits 0 and 1, the two records.
            waitFor(() -> configs(rig, 0x08).stream().anyMatch(d -> d[2] == 3), 8000);
            assertTrue(rig.system.getRfidManager().getReader().isHasBuffer);
            assertEquals(2, rig.list().size());
            for (byte[] d : configs(rig, 0x08)) { // page 0; only records 0 and 1 exist
                assertEquals(18, d.length);
                // & binds tighter than |, so this is d[0] | d[1] | (d[2] & ~3); zero means only
                // bits 0 and 1 of byte 2 may be set.
                assertEquals(0, d[0] | d[1] | d[2] & ~3);
                for (int i = 3; i < d.length; i++)
                    assertEquals(0, d[i]);
            }
            rig.system.stop();
            // clear() on a buffered reader must send one 0x09 frame with data FF FF.
            rig.system.getRfidManager().clear();
            waitFor(() -> configs(rig, 0x09).size() == 1, 2000);
            assertArrayEquals(new byte[]{-1, -1}, configs(rig, 0x09).get(0));
        }
    }

    /**
     * Checks the file is in the external cache directory and starts with FF FE, the UTF-16LE byte
     * order mark, then decodes the rest as UTF-16LE and splits rows on CRLF; split drops trailing
     * empty strings, so a final CRLF adds no row.
     */
    static List<String> csv(ReaderRig rig, String path) throws Exception {
        assertEquals(rig.context.getExternalCacheDir(), Path.of(path).getParent().toFile());
        byte[] b = Files.readAllBytes(Path.of(path));
        assertEquals(0xFF, b[0] & 0xFF);
        assertEquals(0xFE, b[1] & 0xFF);
        return List.of(new String(b, 2, b.length - 2, UTF_16LE).split("\r\n"));
    }

    @Test
    void exportsTagsAndTreeAsCsv() throws Exception {
        try (ReaderRig rig = new ReaderRig("M100", 1)) {
            rig.inventory(epc(0), epc(1));
            RfidManager man = rig.system.getRfidManager();
            // With TID and USR off, the header has the six columns asserted at 319.
            man.exportConfig.EXPORT_FILE_TID = false;
            man.exportConfig.EXPORT_FILE_USR = false;
            List<TagItem> tags = rig.list();
            List<String> rows = csv(rig, man.exportToFile(rig.context, tags));
            // The header plus one row per tag.
            assertEquals(3, rows.size());
            assertEquals("IDX,PC,EPC,ANT,RSSI,CNT,", rows.get(0));
            for (int i = 0; i < 2; i++) {
                TagItem t = tags.get(i);
                // Rows count from 1, PC is four hex digits, and PC and EPC are wrapped as ="..."
                // formulas; a PC of 0x3000 is written as ="3000".
                assertEquals(String.format("%d,=\"%04x\",=\"%s\",%d,%d,%d,", i + 1, t.pc & 0xFFFF, t.getTextEpc(),
                        t.ant, t.rssi, t.count), rows.get(i + 1));
            }
            // Dock holds Shelf and the second tag, and Shelf holds the first tag.
            TagTree tree = new TagTree();
            TagNode dock = tree.add(null, "Dock", null);
            TagNode shelf = tree.add(dock, "Shelf", null);
            tree.add(shelf, tags.get(0).getTextEpc(), tags.get(0));
            tree.add(dock, tags.get(1).getTextEpc(), tags.get(1));
            rows = csv(rig, man.exportToFile(rig.context, tree));
            // Only the group nodes get rows: Dock at depth 0 with 2 after it, and Shelf one empty
            // column in with 1; the tag leaves get no row.
            assertEquals(List.of("IDX,PC,EPC,ANT,RSSI,CNT,", "1,=\"Dock\",2,", "2,,=\"Shelf\",1,"), rows);
        }
    }

    @Test
    void matrixJoinsTwoReadersAndStoresEach() throws Exception {
        try (ReaderRig a = new ReaderRig("M100", 1);
             ReaderRig b = new ReaderRig("M100", 1, "3000000000000000000000B1", "3000000000000000000000B2")) {
            RfidMatrix m = new RfidMatrix();
            Set<BaseReader> heard = Collections.synchronizedSet(new HashSet<>());
            // Records each reader that sent an inventory response, to show both fed the matrix.
            m.setEven((r, type, cmd, id, obj) -> {
                if (type == EResponseType.RESPONSE_TYPE_RESPONSE && cmd == ECmd.CMD_INVENTORY)
                    heard.add(r);
            });
            m.add(a.system);
            m.add(b.system);
            a.system.start();
            b.system.start();
            waitFor(() -> m.getTagList().size() == 4, 5000);
            a.system.stop();
            b.system.stop();
            assertEquals(4, m.getTagSize());
            BaseReader ra = a.system.getRfidManager().getReader(), rb = b.system.getRfidManager().getReader();
            assertEquals(Set.of(ra, rb), heard);
            Set<String> epcs = new HashSet<>();
            for (TagItem t : m.getTagList())
                epcs.add(t.getTextEpc());
            assertEquals(Set.of(epc(0), epc(1), "3000000000000000000000B1", "3000000000000000000000B2"), epcs);
            // setupUpdate with true must store each reader's channel count and with false load it
            // back: 3 and 5 return after both were set to 1.
            ra.setChannels(3);
            rb.setChannels(5);
            m.setupUpdate(a.context, true);
            ra.setChannels(1);
            rb.setChannels(1);
            m.setupUpdate(a.context, false);
            assertEquals(3, ra.getChannels());
            assertEquals(5, rb.getChannels());
        }
    }
}
