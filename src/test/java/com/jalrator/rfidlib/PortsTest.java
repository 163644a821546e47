package com.jalrator.rfidlib;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.PortBase;
import com.jalrator.rfidlib.port.sio.PortSIO;
import com.jalrator.rfidlib.port.udp.PortUDP;
import com.jalrator.rfidlib.port.usb.PortUSB;
import com.jalrator.rfidlib.rfid.IRfidEvent;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.sets.EReaderType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.StandInReader;
import standin.Tag;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.jalrator.rfidlib.ReaderRig.TAGS;
import static com.jalrator.rfidlib.ReaderRig.epc;
import static com.jalrator.rfidlib.ReaderRig.reversed;
import static com.jalrator.rfidlib.ReaderRig.waitFor;
import static org.junit.jupiter.api.Assertions.*;

/** The TCP, UDP, UART, USB, stream and BLE ports and RfidSystem's other constructors, M100 against the stand-in. */
class PortsTest {
    StandInReader device;
    /**
     * Set by open(String) or by a test directly; tests that release it themselves set it to null
     * so close() does not release it again.
     */
    RfidSystem system;
    Context context;
    /**
     * Set only by pty(); tests without a pseudo-terminal leave it null, and close() checks for
     * that.
     */
    Process socat;
    /**
     * Synchronized because the port listener may add to it from library threads while the test
     * reads it; two tests compare the whole list, not just its contents.
     */
    final List<EPortEven> portEvents = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keeps only the event kind and drops the port type, code, payload and message.
     */
    final IPortEvent onPort = (type, event, code, payload, msg) -> portEvents.add(event);
    /**
     * Does nothing: these tests find tags through the manager's list rather than through RFID
     * events.
     */
    final IRfidEvent onRfid = (r, type, cmd, data, obj) -> { };

    @BeforeEach
    void open() throws Exception {
        List<Tag> tags = new ArrayList<>();
        for (String t : TAGS)
            tags.add(Tag.parse(t));
        device = new StandInReader("M100", tags);
        // False unless the JVM runs with -Drig.verbose=true.
        device.verbose = Boolean.getBoolean("rig.verbose");
        context = new Context(Files.createTempDirectory("rfid").toFile());
    }

    @AfterEach
    void close() throws Exception {
        // Null when the test has already released the system itself.
        if (system != null)
            system.Release();
        device.close();
        if (socat != null) {
            // destroy is followed by waitFor so socat, and with it both pty links, are gone before
            // the next test makes its own pair.
            socat.destroy();
            socat.waitFor();
        }
    }

    RfidSystem open(String portCfg) {
        // The reader config names type M100 with one channel; the port string's first field picks
        // the port kind, and the rest carries its settings.
        return system = new RfidSystem(context, "Rig,type=M100,ch=1", portCfg, onRfid, onPort);
    }

    // A socat pseudo-terminal pair: the library opens [0], the stand-in holds [1].
    String[] pty() throws Exception {
        Path dir = Files.createTempDirectory("pty");
        String a = dir.resolve("a").toString(), b = dir.resolve("b").toString();
        // raw and echo=0 keep socat from altering or echoing frame bytes, and link= gives each end
        // a fixed path inside the temp directory.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // socat makes the links after it starts, so the test waits up to 5000 ms for both before
        // anything opens them.
        waitFor(() -> new File(a).exists() && new File(b).exists(), 5000);
        // The device opens its end before the path goes to the library, so frames the library
        // writes on connect have a reader.
        device.openDevice(b);
        return new String[]{a, b};
    }

    // The stand-in on the far end of a piped stream pair given to the Stream port, which then connects.
    // The port writes through a buffer: frames reach the stand-in only when the port flushes.
    void attachStreams(PortBase port) throws Exception {
        // Two pipes, each with a 4096-byte buffer: devOut feeds in (device to port), and out feeds
        // devIn (port to device).
        PipedInputStream in = new PipedInputStream(4096), devIn = new PipedInputStream(4096);
        PipedOutputStream devOut = new PipedOutputStream(in), out = new PipedOutputStream(devIn);
        device.attach(devIn, devOut);
        ((PortSIO) port).Config(in, new BufferedOutputStream(out));
        // connect only after Config, because the Stream port has no streams until then.
        assertTrue(port.connect());
    }

    TagItem tag(String epc) {
        // Locked on the manager because inventory may change the list while it is iterated; the
        // EPC match ignores case, and null means not listed.
        synchronized (system.getRfidManager()) {
            for (TagItem t : system.getRfidManager().getList())
                if (t.getTextEpc().equalsIgnoreCase(epc))
                    return t;
        }
        return null;
    }

    void inventory() throws Exception {
        system.start();
        // Needs both rig tags within 5000 ms; otherwise waitFor fails with "timed out".
        waitFor(() -> tag(epc(0)) != null && tag(epc(1)) != null, 5000);
        system.stop();
    }

    @Test
    void uartReadsTagsOverPseudoTerminal() throws Exception {
        String[] pty = pty();
        open("UART,path=" + pty[0] + ",baud=115200");
        assertTrue(portEvents.contains(EPortEven.PORT_EVENT_CONNECTED));
        inventory();
        // Password 0, TID bank, start 0, length 12.
        system.RfidRead(tag(epc(1)), 0, EBank.BANK_TID, 0, 12);
        waitFor(() -> tag(epc(1)).tid != null, 2000);
        // The listed TID holds the device's bytes in reverse order, so it is reversed before the
        // compare.
        assertArrayEquals(device.tags.get(1).tid, reversed(tag(epc(1)).tid));
    }

    @Test
    void uartReportsNotConnectedOnceTheDeviceIsGone() throws Exception {
        String[] pty = pty();
        open("UART,path=" + pty[0]);
        PortBase port = system.getPortManager().getPort();
        assertTrue(port.isConnected());
        // Killing socat removes the pseudo-terminal under the open port; the port must notice
        // within 3000 ms.
        socat.destroy();
        socat.waitFor();
        waitFor(() -> !port.isConnected(), 3000);
    }

    @Test
    void usbReadsTagsOverDevicePath() throws Exception {
        String[] pty = pty();
        open("USB,path=" + pty[0]);
        assertTrue(portEvents.contains(EPortEven.PORT_EVENT_CONNECTED));
        inventory();
        // getDevices returns exactly the one configured path.
        assertArrayEquals(new String[]{pty[0]}, ((PortUSB) system.getPortManager().getPort()).getDevices());
        system.Release();
        system = null;
        // Checked at once with no wait, so DISCONNECTED must already be reported when Release
        // returns.
        assertTrue(portEvents.contains(EPortEven.PORT_EVENT_DISCONNECTED));
    }

    @Test
    void usbConnectsAgainAfterRelease() throws Exception {
        String[] pty = pty();
        open("USB,path=" + pty[0]);
        PortBase port = system.getPortManager().getPort();
        // Only the port is released, not the system; the same port object must connect again and
        // serve an inventory.
        port.Release();
        assertTrue(port.connect());
        inventory();
    }

    @Test
    void bleReadsWritesAndDisconnectsOverDevicePath() throws Exception {
        String[] pty = pty();
        // BLE takes its device path under the key dev= rather than path=.
        open("BLE,dev=" + pty[0]);
        assertTrue(portEvents.contains(EPortEven.PORT_EVENT_CONNECTED));
        inventory();
        system.RfidRead(tag(epc(1)), 0, EBank.BANK_TID, 0, 12);
        waitFor(() -> tag(epc(1)).tid != null, 2000);
        assertArrayEquals(device.tags.get(1).tid, reversed(tag(epc(1)).tid));
        system.RfidWrite(tag(epc(1)), 0, EBank.BANK_USR, 0, new byte[]{1, 2, 3, 4});
        // Checked with no wait; the bytes land on the device reversed, so {1,2,3,4} is stored as
        // {4,3,2,1}.
        assertArrayEquals(new byte[]{4, 3, 2, 1}, Arrays.copyOf(device.tags.get(1).user, 4));
        system.Release();
        system = null;
        assertTrue(portEvents.contains(EPortEven.PORT_EVENT_DISCONNECTED));
    }

    @Test
    void bleReportsFailedConnectForMissingDevice() throws Exception {
        // The path names nothing inside a fresh empty temp directory.
        open("BLE,dev=" + Files.createTempDirectory("pty").resolve("none"));
        // The whole list must be exactly one CONNECT_FAILED, with no CONNECTED before it.
        assertEquals(List.of(EPortEven.PORT_EVENT_CONNECT_FAILED), portEvents);
    }

    @Test
    void udpReadsTags() throws Exception {
        // serveUdp(0) binds a free port and returns its number.
        open("UDP,ip=127.0.0.1,port=" + device.serveUdp(0));
        assertTrue(portEvents.contains(EPortEven.PORT_EVENT_CONNECTED));
        inventory();
    }

    @Test
    void streamPairReadsTags() throws Exception {
        // "Stream" carries no settings; attachStreams supplies the streams and connects.
        open("Stream");
        attachStreams(system.getPortManager().getPort());
        assertTrue(portEvents.contains(EPortEven.PORT_EVENT_CONNECTED));
        inventory();
    }

    @Test
    void streamPortConnectsAgainWhileConnected() throws Exception {
        open("Stream");
        attachStreams(system.getPortManager().getPort());
        // A second connect while already connected must still return true and leave the link
        // working for inventory.
        assertTrue(system.getPortManager().getPort().connect());
        inventory();
    }

    @Test
    void tcpReportsFailedConnectedAndDisconnected() throws Exception {
        int port;
        // The probe only finds a free port and is closed at once, so nothing listens there and the
        // first connect fails.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        open("TCP,ip=127.0.0.1,port=" + port);
        waitFor(() -> portEvents.contains(EPortEven.PORT_EVENT_CONNECT_FAILED), 3000);
        // The device then listens on that same port, and the explicit connect must succeed.
        device.serveTcp(port);
        system.getPortManager().getPort().connect();
        waitFor(() -> portEvents.contains(EPortEven.PORT_EVENT_CONNECTED), 3000);
        inventory();
        system.Release();
        system = null;
        assertTrue(portEvents.contains(EPortEven.PORT_EVENT_DISCONNECTED));
    }

    @Test
    void tcpConnectAgainWhileConnectingAndPeerClose() throws Exception {
        // Backlog 1 on loopback, so the accept queue fills after very few pending connects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Fill the accept queue, so that the library's connects wait until the test accepts.
            List<Socket> queued = new ArrayList<>();
            // The loop adds a socket only after its connect succeeds; the first connect that times
            // out in 200 ms shows the queue is full, and that socket is closed and dropped.
            for (Socket s = new Socket(); ; queued.add(s), s = new Socket()) {
                try {
                    s.connect(server.getLocalSocketAddress(), 200);
                } catch (SocketTimeoutException full) {
                    s.close();
                    break;
                }
            }
            open("TCP,ip=127.0.0.1,port=" + server.getLocalPort());
            system.getPortManager().getPort().connect();
            // Each queued test socket is accepted and closed in turn, which frees room for the
            // library's pending connect.
            for (Socket s : queued) {
                server.accept().close();
                s.close();
            }
            // Every queued socket has already been accepted, so the next one accepted is the
            // library's.
            Socket peer = server.accept();
            waitFor(() -> portEvents.contains(EPortEven.PORT_EVENT_CONNECTED), 5000);
            // An exact list: the extra connect made while the first was still pending must add no
            // second CONNECTED and no failure.
            assertEquals(List.of(EPortEven.PORT_EVENT_CONNECTED), portEvents);
            // Closing the peer side must lead the port to report DISCONNECTED and to drop its
            // connected state.
            peer.close();
            waitFor(() -> portEvents.contains(EPortEven.PORT_EVENT_DISCONNECTED), 3000);
            assertFalse(system.getPortManager().getPort().isConnected());
        }
    }

    @Test
    void typeConstructorsOpenTheNamedReaderAndPort() throws Exception {
        int udp = device.serveUdp(0);
        // Type constructor with two channels; getChannels must report 2.
        system = new RfidSystem(context, EReaderType.READER_TYPE_M100, EPortType.PORT_TYPE_UDP, 2, onRfid, onPort);
        assertEquals(2, system.getRfidManager().getReader().getChannels());
        assertTrue(portEvents.contains(EPortEven.PORT_EVENT_CONNECTED)); // UDP connects in the constructor
        ((PortUDP) system.getPortManager().getPort()).config("127.0.0.1", udp);
        inventory();
        system.Release();
        // No port listener: the data reaches the reader all the same.
        system = new RfidSystem(context, EReaderType.READER_TYPE_M100, EPortType.PORT_TYPE_UDP, 1, onRfid);
        ((PortUDP) system.getPortManager().getPort()).config("127.0.0.1", udp);
        inventory();
    }

    @Test
    void deviceTypeConstructorPicksReaderPortAndChannels() throws Exception {
        // The device-type constructor picks the reader type, one channel and a port that takes
        // streams, so attachStreams can connect it.
        system = new RfidSystem(context, EDeviceType.DEV_TYPE_H5, onRfid);
        assertEquals(EReaderType.READER_TYPE_M100, system.getRfidManager().getReader().getType());
        assertEquals(1, system.getRfidManager().getReader().getChannels());
        attachStreams(system.getPortManager().getPort());
        inventory();
    }
}
