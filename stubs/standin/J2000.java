// Stand-in for the J2000 reader module (a device), not the real one: answers its frames from the tags it holds.
package standin;

import java.util.Arrays;
import java.util.List;

public class J2000 implements Protocol {
  private byte[] ep; // EPC prefix of the frame in hand, null for FF (no EPC)

  /** CRC-16/MCRF4XX: reflected 0x8408, init FFFF. */
  static int crc(byte[] b, int off, int n) {
    int c = 0xFFFF;
    for (int i = off; i < off + n; i++) {
      c ^= b[i] & 255;
      for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? c >>> 1 ^ 0x8408 : c >>> 1;
    }
    return c;
  }

  /** Length of a valid frame at off, 0 while incomplete, -1 if none starts there. */
  static int frame(byte[] b, int off, int len) {
    int l = b[off] & 255;
    if (l < 4) return -1;
    if (off + l + 1 > len) return 0;
    int c = crc(b, off, l - 1);
    return (b[off + l - 1] & 255) == (c & 255) && (b[off + l] & 255) == c >> 8 ? l + 1 : -1;
  }

  public int consume(byte[] b, int len, StandInReader d) {
    if (len < 1) return 0;
    int n = frame(b, 0, len);
    if (n > 0) {
      int cc = b[2] & 255;
      try { handle(cc, Arrays.copyOfRange(b, 3, n - 2), d); } catch (RuntimeException e) { send(d, cc, 0xFF); }
      return n;
    }
    if (n < 0) return 1;
    for (int k = 1; k < len; k++) if (frame(b, k, len) > 0) return k;
    return 0;
  }

  /** Reply LEN ADR CC ST P CRC_L CRC_H. */
  static void send(StandInReader d, int cc, int st, byte... p) {
    int n = p.length;
    byte[] f = new byte[n + 6];
    f[0] = (byte) (n + 5);
    f[2] = (byte) cc;
    f[3] = (byte) st;
    System.arraycopy(p, 0, f, 4, n);
    int c = crc(f, 0, n + 4);
    f[n + 4] = (byte) c;
    f[n + 5] = (byte) (c >> 8);
    d.send(f);
  }

  static int ant(StandInReader d) { return d.channels > 1 ? d.antenna : 0; }

  void handle(int cc, byte[] p, StandInReader d) {
    int i;
    Tag t;
    switch (cc) {
      case 0x01: // Q SESS [mask] [tid] [TGT 80|ANT SCAN]: the antenna of the frame, if it names one
        inventory(d, p.length >= 5 && (p[p.length - 2] & 0x80) != 0 ? p[p.length - 2] & 0x7F : ant(d));
        break;
      case 0x02: // EN [EPC] BANK OFF CNT PW[4] [sel]
        i = pre(p, 0);
        t = find(d, p, i + 7);
        byte[] r = t == null ? null : t.read(p[i], p[i + 1] & 255, p[i + 2] & 255);
        if (r == null) send(d, cc, t == null ? 0xFB : 0xFF); else send(d, cc, 0, r);
        break;
      case 0x03: case 0x10: // write, block write: CNT EN [EPC] BANK OFF DATA PW[4] [sel]
        int w = 2 * (p[0] & 255);
        i = pre(p, 1);
        t = find(d, p, i + 6 + w);
        send(d, cc, t == null ? 0xFB : t.write(p[i], p[i + 1] & 255, Arrays.copyOfRange(p, i + 2, i + 2 + w)) ? 0 : 0x10);
        break;
      case 0x05: // EN [EPC] PW[4] [sel]
        i = pre(p, 0);
        t = find(d, p, i + 4);
        if (t != null && t.kills(p, i)) t.killed = true;
        send(d, cc, t == null ? 0xFB : t.killed ? 0 : 0x09);
        break;
      case 0x06: // EN [EPC] AREA(kill 0, access 1, EPC 2, TID 3, USR 4) TYPE(2,3 lock) PW[4] [sel]
        i = pre(p, 0);
        t = find(d, p, i + 6);
        if (t != null && t.opens(p, i + 2)) t.lock(Math.max(0, p[i] - 1), p[i + 1] >= 2);
        send(d, cc, t == null ? 0xFB : t.opens(p, i + 2) ? 0 : 0x05);
        break;
      case 0x98: d.antenna = p[0] & 255; send(d, cc, 0); break;
      case 0x2F: d.params.put("power", p[0] & 255); send(d, cc, 0); break;
      case 0x94:
        byte[] pw = new byte[16];
        Arrays.fill(pw, (byte) (int) (Integer) d.params.getOrDefault("power", 30));
        send(d, cc, 0, pw);
        break;
      case 0x22: d.params.put("region", p[0] & 255); send(d, cc, 0); break;
      case 0x46:
        int g = (Integer) d.params.getOrDefault("gpio", 0);
        d.params.put("gpio", p[1] != 0 ? g | 1 << p[0] : g & ~(1 << p[0]));
        send(d, cc, 0);
        break;
      case 0x47: send(d, cc, 0, (byte) (int) (Integer) d.params.getOrDefault("gpio", 0)); break;
      case 0x66: case 0x99: send(d, cc, 0); break;
      default: send(d, cc, 0xFE);
    }
  }

  /** Tags as ANT NUM L EPC RSSI frames (status 01), then statistics (status 26). */
  void inventory(StandInReader d, int ant) {
    List<Tag> l = d.live();
    byte a = (byte) ant;
    for (Tag t : l) {
      byte[] e = t.epc(), f = new byte[e.length + 4];
      f[0] = a;
      f[1] = 1;
      f[2] = (byte) e.length;
      System.arraycopy(e, 0, f, 3, e.length);
      f[3 + e.length] = (byte) t.rssi;
      send(d, 1, 1, f);
    }
    if (l.isEmpty()) send(d, 1, 1, a, (byte) 0);
    send(d, 1, 0x26, a, (byte) 0, (byte) l.size(), (byte) 0, (byte) 0, (byte) 0, (byte) l.size());
  }

  /** Reads the EN [EPC words] prefix at i, returns the index after it. */
  private int pre(byte[] p, int i) {
    int n = p[i] & 255;
    ep = n == 255 ? null : Arrays.copyOfRange(p, i + 1, i + 1 + 2 * n);
    return n == 255 ? i + 1 : i + 1 + 2 * n;
  }

  /** First live tag matching the EPC prefix and the mask block BANK ADDR[2] BITS MASK at i, if any. */
  private Tag find(StandInReader d, byte[] p, int i) {
    List<Tag> l = p.length >= i + 4
        ? d.selected(p[i], (p[i + 1] & 255) << 8 | p[i + 2] & 255, p[i + 3] & 255, Arrays.copyOfRange(p, i + 4, p.length))
        : d.live();
    for (Tag t : l) if (ep == null || Arrays.equals(ep, t.epc())) return t;
    return null;
  }
}
