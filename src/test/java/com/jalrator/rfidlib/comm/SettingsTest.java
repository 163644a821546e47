/*
 * Checks that reader, export and port settings stored with setupUpdate or setupReadWrite passing
 * true come back when a new object loads them with false from the same Context, and tests the
 * key-value store SetupReadWrite beneath them. The small string builders (set, reader, export,
 * tcp, values) flatten each group of settings, so one assertion compares a whole group. Systems
 * made by fresh point at a local port with no listener, so only stored values, not a live reader,
 * can make their settings match.
 */
package com.jalrator.rfidlib.comm;

import com.jalrator.rfidlib.ReaderRig;
import com.jalrator.rfidlib.RfidSystem;
import com.jalrator.rfidlib.port.PortManager;
import com.jalrator.rfidlib.port.tcp.ManagerTCP;
import com.jalrator.rfidlib.port.tcp.PortTCP;
import com.jalrator.rfidlib.port.uart.PortUART;
import com.jalrator.rfidlib.rfid.ExportConfig;
import com.jalrator.rfidlib.rfid.RfidManager;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.BaseSet;
import com.jalrator.rfidlib.rfid.sets.ERegion;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.*;

/** Settings storage, and the rules it rests on. */
class SettingsTest {
    @TempDir
    File dir;

    // A system of this reader type on a local port nothing listens on.
    static RfidSystem fresh(Context context, String type) throws Exception {
        int port;
        // Port 0 lets the OS pick a free port; the socket closes at the end of the try block, so
        // nothing listens there afterwards.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        return new RfidSystem(context, "Rig,type=" + type + ",ch=1", "TCP,ip=127.0.0.1,port=" + port, null, null);
    }

    static String set(BaseSet s) {
        return s.tx_power + " " + s.region + " " + s.set_wifi_ssid + " " + SDK.arrayToText(s.set_wifi_host) + " "
                + SDK.arrayToText(s.set_device_id);
    }

    static String reader(BaseReader r) {
        return r.getChannels() + " " + r.getAntennas();
    }

    static String export(ExportConfig e) {
        return e.EXPORT_FILE_TIME + e.EXPORT_CSV_SEPARATE;
    }

    static String tcp(RfidSystem s) {
        ManagerTCP m = ((PortTCP) s.getPortManager().getPort()).getManager();
        return m.getHost() + ":" + m.getPort();
    }

    static String values(RfidSystem s) {
        RfidManager m = s.getRfidManager();
        // Includes the manager's type, so a load that matches also proves the stored reader type
        // replaced the one the system was built with.
        return m.getType() + " " + reader(m.getReader()) + " " + set(m.getReader().set) + " " + export(m.exportConfig)
                + " " + tcp(s);
    }

    @Test
    void settingsComeBackInFreshObjects() throws Exception {
        try (ReaderRig rig = new ReaderRig("M100", 1)) {
            Context ctx = rig.context;
            RfidSystem a = rig.system;
            RfidManager man = a.getRfidManager();
            BaseReader r = man.getReader();
            r.setChannels(4);
            r.setAntennas(0b1010);
            r.set.tx_power = 18;
            r.set.region = ERegion.REGION_EROUP;
            r.set.set_wifi_ssid = "Depot";
            r.set.set_wifi_host = new byte[]{10, 0, 0, 7};
            r.set.set_device_id = new byte[]{1, 2, 3};
            man.exportConfig.EXPORT_FILE_TIME = true;
            man.exportConfig.EXPORT_CSV_SEPARATE = ";";
            // true stores the whole system's settings under ctx; the false call on b loads them.
            a.setupUpdate(ctx, true);
            RfidSystem b = fresh(ctx, "R2000");
            // b is built as an R2000 on another port, so this guards against the later equality
            // holding without any load.
            assertNotEquals(values(a), values(b));
            b.setupUpdate(ctx, false);
            assertEquals(values(a), values(b));
            b.Release();

            // Each part on its own, loaded before any part that nests it.
            r.set.setupReadWrite(ctx, true);
            r.setupUpdate(ctx, true);
            man.setupUpdate(true);
            a.getPortManager().getPort().setupUpdate(true);
            // c is freshly built with defaults, so each assertion below can only pass through the
            // part that was just loaded.
            RfidSystem c = fresh(ctx, "M100");
            BaseReader rc = c.getRfidManager().getReader();
            rc.set.setupReadWrite(ctx, false);
            assertEquals(set(r.set), set(rc.set));
            rc.setupUpdate(ctx, false);
            assertEquals(reader(r), reader(rc));
            c.getRfidManager().setupUpdate(false);
            assertEquals(export(man.exportConfig), export(c.getRfidManager().exportConfig));
            c.getPortManager().getPort().setupUpdate(false);
            // Both systems must show the rig's host and port, which c can only have taken from
            // storage, since fresh gave it a different free port.
            assertEquals(tcp(a), tcp(c));
            c.Release();
        }

        // An empty file serves as the serial device path, so connect has something to open.
        File tty = new File(dir, "tty");
        assertTrue(tty.createNewFile());
        Context ctx = new Context(dir);
        new PortManager(ctx, "UART,path=" + tty + ",baud=57600").getPort().setupUpdate(true);
        // No baud is given and the path does not exist, so the 57600 checked next and the path
        // connect opens both come from the settings stored with the tty path.
        PortManager uart = new PortManager(ctx, "UART,path=" + new File(dir, "none"));
        uart.getPort().setupUpdate(false);
        assertEquals(57600, ((PortUART) uart.getPort()).getBaudrate());
        assertTrue(uart.getPort().connect()); // opens the stored path
        uart.Release();
    }

    // Settings of another reader type, loaded into a fresh system: the caller hears that reader, and
    // inventory rotates over the stored antennas.
    @Test
    void loadedReaderTypeReportsOnTheStoredAntennas() throws Exception {
        try (ReaderRig rig = new ReaderRig("G2000", 4)) {
            BaseReader r = rig.system.getRfidManager().getReader();
            // Mask 0b1011 has bits 0, 1 and 3 set, which is why the set of reporting antennas must
            // equal {0, 1, 3}.
            r.setAntennas(0b1011);
            r.set.scan_times = 40; // 25 ms ticks
            rig.system.setupUpdate(rig.context, true);
            // Keeps the rig device's port so the new system reaches the same device after this one
            // is released.
            int port = ((PortTCP) rig.system.getPortManager().getPort()).getManager().getPort();
            rig.system.Release();
            Set<Integer> ants = ConcurrentHashMap.newKeySet();
            // Built as a one-channel M100; only the load on the next lines can give it G2000
            // behaviour and the four-antenna mask.
            RfidSystem s = new RfidSystem(rig.context, "Rig,type=M100,ch=1", "TCP,ip=127.0.0.1,port=" + port,
                    (rd, type, cmd, data, obj) -> {
                        if (obj instanceof TagItem) ants.add(((TagItem) obj).ant);
                    }, null);
            try {
                s.setupUpdate(rig.context, false);
                s.start();
                // Waits until tags from at least three antennas have been seen, then release ends
                // the inventory before the exact set is compared.
                ReaderRig.waitFor(() -> ants.size() >= 3, 5000);
            } finally {
                s.Release();
            }
            assertEquals(Set.of(0, 1, 3), ants);
        }
    }

    @Test
    void settingNeverStoredReadsAsDefault() {
        Context ctx = new Context(dir);
        new SetupReadWrite(ctx, true, "store").readWrite("kept", 5);
        SetupReadWrite s = new SetupReadWrite(ctx, false, "store");
        assertEquals(5, s.readWrite("kept", 0));
        // A key that was never stored gives back the default passed in, for an int and for a
        // String alike.
        assertEquals(42, s.readWrite("never", 42));
        assertEquals("none", s.readWrite("never", "none"));
    }

    @Test
    void nestedScopeDoesNotCollideWithOuterKey() {
        Context ctx = new Context(dir);
        SetupReadWrite w = new SetupReadWrite(ctx, true, "store");
        w.readWrite("port", 1);
        // Each push nests later keys one level deeper, so pushing "tcp" twice makes a third,
        // distinct "port" key; the reader must repeat the same pushes to reach values 2 and 3.
        w.push("tcp");
        w.readWrite("port", 2);
        w.push("tcp");
        w.readWrite("port", 3);
        w.pop();
        w.pop();
        SetupReadWrite s = new SetupReadWrite(ctx, false, "store");
        assertEquals(1, s.readWrite("port", 0));
        s.push("tcp");
        assertEquals(2, s.readWrite("port", 0));
        s.push("tcp");
        assertEquals(3, s.readWrite("port", 0));
    }
}
