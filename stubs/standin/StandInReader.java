// Stand-in for a reader module (a device), not the real one: holds tags and answers the host's frames over TCP/UDP/a device file/streams.
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

public class StandInReader implements Closeable {
  public final List<Tag> tags;
  public final Protocol protocol;
  public int channels = 1;
  public int antenna;
  public final Map<String, Object> params = new ConcurrentHashMap<>();
  public final byte[][] config = new byte[128][];
  public final List<byte[]> configReceived = Collections.synchronizedList(new ArrayList<>());
  public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());   // every frame taken in (or bytes skipped), in order
  public boolean verbose;
  private byte[] in = new byte[4096];
  private int inLen;
  private final List<OutputStream> outs = new CopyOnWriteArrayList<>();
  private final List<Closeable> open = new CopyOnWriteArrayList<>();
  private DatagramSocket udp;
  private volatile SocketAddress udpPeer;
  private volatile boolean closed;

  public StandInReader(String protocolName, List<Tag> tags) {
    this.tags = Collections.synchronizedList(tags == null ? new ArrayList<>() : new ArrayList<>(tags));
    switch (protocolName.toUpperCase(Locale.ROOT)) {
      case "M100": protocol = new M100(); break;
      case "R2000": protocol = new R2000(); break;
      case "J2000": protocol = new J2000(); break;
      case "G2000": protocol = new G2000(); break;
      case "SLR1200": protocol = new Slr1200(); break;
      default: throw new IllegalArgumentException("protocol " + protocolName);
    }
    params.put("power", 26);
    params.put("region", 1);
    params.put("gpio", 0);
    byte[] lo = {127, 0, 0, 1};
    String[] s = {null, null, null, null, "StandIn", "12345678", null, null, null, null, "TCP", "cmnet", "StandIn"};
    for (int i = 0; i < s.length; i++) if (s[i] != null) config[i] = s[i].getBytes(StandardCharsets.US_ASCII);
    config[0x00] = new byte[] {1};
    config[0x01] = new byte[] {0};
    config[0x02] = new byte[] {0};
    config[0x03] = new byte[] {0};
    config[0x06] = lo.clone();
    config[0x07] = new byte[] {0x17, 0x70};
    config[0x15] = new byte[] {0x53, 0x49, 0, 0, 0, 0, 0, 1};
    config[0x16] = lo.clone();
    config[0x17] = lo.clone();
  }

  public List<Tag> live() {
    List<Tag> r = new ArrayList<>();
    synchronized (tags) { for (Tag t : tags) if (!t.killed) r.add(t); }
    return r;
  }

  public List<Tag> selected(int bank, int bitAddr, int bitLen, byte[] mask) {
    List<Tag> r = live();
    r.removeIf(t -> !t.matches(bank, bitAddr, bitLen, mask));
    return r;
  }

  static String hex(byte[] b, int off, int len) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < len; i++) sb.append(String.format(i == 0 ? "%02X" : " %02X", b[off + i]));
    return sb.toString();
  }

  private StringBuilder pend;   // replies logged after the frame that caused them

  void log(String dir, byte[] b, int off, int len) {
    if (!verbose) return;
    String s = dir + " " + hex(b, off, len);
    StringBuilder p = pend;
    if (p != null && dir.equals("<")) p.append(s).append('\n'); else System.out.println(s);
  }

  public void send(byte[] frame) {
    log("<", frame, 0, frame.length);
    for (OutputStream o : outs) {
      try { o.write(frame); o.flush(); } catch (IOException e) { outs.remove(o); }
    }
    SocketAddress p = udpPeer;
    if (udp != null && p != null) {
      try { udp.send(new DatagramPacket(frame, frame.length, p)); } catch (IOException ignored) { }
    }
  }

  public synchronized void receive(byte[] data) {
    if (inLen + data.length > in.length) {
      if (inLen + data.length > 1 << 16) inLen = 0;
      in = Arrays.copyOf(in, Math.max(in.length * 2, inLen + data.length));
    }
    System.arraycopy(data, 0, in, inLen, data.length);
    inLen += data.length;
    while (inLen > 0) {
      pend = new StringBuilder();
      int n = config();
      if (n == 0) n = protocol.consume(in, inLen, this);
      StringBuilder p = pend;
      pend = null;
      if (n > 0) log(">", in, 0, n = Math.min(n, inLen));
      if (n > 0) received.add(Arrays.copyOf(in, n));
      if (p.length() > 0) System.out.print(p);
      if (n <= 0) break;
      System.arraycopy(in, n, in, 0, inLen - n);
      inLen -= n;
    }
  }

  static final byte[] HEAD = {(byte) 0xFF, (byte) 0xEE, (byte) 0xFB, (byte) 0xBF};

  /** A config frame at the head of the input: its length once handled, -1 while incomplete, 0 if none. */
  private int config() {
    for (int i = 0; i < 4; i++) {
      if (i >= inLen) return -1;
      if (in[i] != HEAD[i]) return 0;
    }
    if (inLen < 9) return -1;
    int ll = in[6] & 0xFF, n = 9 + ll;
    if (inLen < n) return -1;
    if (cfgCheck(in, 7 + ll) != ((in[7 + ll] & 0xFF) << 8 | in[8 + ll] & 0xFF)) return 0;
    byte[] f = Arrays.copyOf(in, n);
    configReceived.add(f);
    int type = f[4] & 0xFF, t = type & 0x7F;
    byte[] d = Arrays.copyOfRange(f, 7, 7 + ll);
    if (t == 0x08 || t == 0x09) {
      if (protocol instanceof R2000) ((R2000) protocol).config(t, d, this);
    } else if ((type & 0x80) != 0 && ll == 0) {
      send(configFrame(type, f[5], config[t] == null ? new byte[0] : config[t]));
    } else {
      config[t] = d;
      send(f);
    }
    return n;
  }

  static int cfgCheck(byte[] b, int len) {
    int d = 0;
    for (int i = 0; i < len; i++) d ^= (b[i] & 0xFF) << (i % 2 * 8);
    return d;
  }

  public static byte[] configFrame(int type, int offset, byte[] data) {
    byte[] f = new byte[9 + data.length];
    System.arraycopy(HEAD, 0, f, 0, 4);
    f[4] = (byte) type;
    f[5] = (byte) offset;
    f[6] = (byte) data.length;
    System.arraycopy(data, 0, f, 7, data.length);
    int c = cfgCheck(f, 7 + data.length);
    f[7 + data.length] = (byte) (c >> 8);
    f[8 + data.length] = (byte) c;
    return f;
  }

  public int serveTcp(int port) {
    try {
      ServerSocket ss = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
      open.add(ss);
      thread(() -> {
        while (!closed) {
          try (Socket s = ss.accept()) {
            s.setTcpNoDelay(true);
            OutputStream o = s.getOutputStream();
            outs.add(o);
            pump(s.getInputStream());
            outs.remove(o);
          } catch (IOException e) {
            if (ss.isClosed()) return;
          }
        }
      });
      return ss.getLocalPort();
    } catch (IOException e) { throw new UncheckedIOException(e); }
  }

  public int serveUdp(int port) {
    try {
      udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
      open.add(udp);
      thread(() -> {
        byte[] b = new byte[4096];
        while (!closed) {
          DatagramPacket p = new DatagramPacket(b, b.length);
          try { udp.receive(p); } catch (IOException e) { return; }
          udpPeer = p.getSocketAddress();
          receive(Arrays.copyOf(b, p.getLength()));
        }
      });
      return udp.getLocalPort();
    } catch (IOException e) { throw new UncheckedIOException(e); }
  }

  public void attach(InputStream is, OutputStream os) {
    outs.add(os);
    open.add(is);
    open.add(os);
    thread(() -> { pump(is); outs.remove(os); });
  }

  public void openDevice(String path) {
    try {
      if (path.startsWith("/dev/")) new ProcessBuilder("stty", "-F", path, "raw", "-echo").redirectErrorStream(true).start().waitFor();
    } catch (Exception ignored) { }
    try {
      attach(new FileInputStream(path), new FileOutputStream(path));
    } catch (IOException e) { throw new UncheckedIOException(e); }
  }

  private void pump(InputStream is) {
    byte[] b = new byte[4096];
    try {
      for (int n; !closed && (n = is.read(b)) > 0; ) receive(Arrays.copyOf(b, n));
    } catch (IOException ignored) { }
  }

  private static void thread(Runnable r) {
    Thread t = new Thread(r, "standin");
    t.setDaemon(true);
    t.start();
  }

  public void sendBattery(int level) {
    send(new byte[] {(byte) 0xFF, (byte) 0xEE, (byte) 0xFE, (byte) 0xEF, 1, (byte) level, 0, (byte) 0xFF});
  }

  public void close() {
    closed = true;
    for (Closeable c : open) try { c.close(); } catch (IOException ignored) { }
    open.clear();
    outs.clear();
  }

  public static void main(String[] args) throws Exception {
    String proto = "M100", dev = null;
    int tcp = -1, udpPort = -1, ch = 1;
    boolean buffer = false;
    List<Tag> tags = new ArrayList<>();
    for (int i = 0; i < args.length; i++) {
      String a = args[i];
      switch (a) {
        case "--protocol": proto = args[++i]; break;
        case "--tcp": tcp = Integer.parseInt(args[++i]); break;
        case "--udp": udpPort = Integer.parseInt(args[++i]); break;
        case "--device": dev = args[++i]; break;
        case "--channels": ch = Integer.parseInt(args[++i]); break;
        case "--buffer": buffer = true; break;
        case "--tag": tags.add(Tag.parse(args[++i])); break;
        case "--tags":
          for (String l : Files.readAllLines(Paths.get(args[++i])))
            if (!l.isBlank() && !l.trim().startsWith("#")) tags.add(Tag.parse(l));
          break;
        default: throw new IllegalArgumentException("unknown option " + a);
      }
    }
    StandInReader r = new StandInReader(proto, tags);
    r.verbose = true;
    r.channels = ch;
    if (buffer && r.protocol instanceof R2000) ((R2000) r.protocol).buffered = true;
    if (tcp >= 0) System.out.println("tcp 127.0.0.1:" + r.serveTcp(tcp));
    if (udpPort >= 0) System.out.println("udp 127.0.0.1:" + r.serveUdp(udpPort));
    if (dev != null) { r.openDevice(dev); System.out.println("device " + dev); }
    System.out.println(proto + " stand-in, " + tags.size() + " tags");
    Thread.currentThread().join();
  }
}
