// Stand-in for the G2000 reader module (a device), not the real one: answers its frames from the tags it holds.
package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

public class G2000 implements Protocol {
  static final int[] LOCK_BANK = {3, 3, 2, 1, 0, 0}; // lock area (-, USR, TID, EPC, access, kill) -> bank
  private byte[] pw; // the 02 PW[4] TLV of the frame in hand, zeros if none

  /** CRC-16/XMODEM: 0x1021, init 0. */
  static int crc(byte[] b, int off, int n) {
    int c = 0;
    for (int i = off; i < off + n; i++) {
      c ^= (b[i] & 255) << 8;
      for (int k = 0; k < 8; k++) c = ((c & 0x8000) != 0 ? c << 1 ^ 0x1021 : c << 1) & 0xFFFF;
    }
    return c;
  }

  static int u16(byte[] b, int i) { return (b[i] & 255) << 8 | b[i + 1] & 255; }

  /** Length of a valid frame at off, 0 while incomplete, -1 if none starts there. */
  static int frame(byte[] b, int off, int len) {
    if (b[off] != 0x5A) return -1;
    if (off + 7 > len) return 0;
    int n = u16(b, off + 5);
    if (n > 1024) return -1;
    if (off + n + 9 > len) return 0;
    return crc(b, off + 1, n + 6) == u16(b, off + n + 7) ? n + 9 : -1;
  }

  public int consume(byte[] b, int len, StandInReader d) {
    if (len < 1) return 0;
    int n = frame(b, 0, len);
    if (n > 0) {
      int cmd = u16(b, 1) << 16 | u16(b, 3);
      try { handle(cmd, Arrays.copyOfRange(b, 7, n - 2), d); } catch (RuntimeException e) { send(d, cmd, b(1)); }
      return n;
    }
    if (n < 0) return 1;
    for (int k = 1; k < len; k++) if (frame(b, k, len) > 0) return k;
    return 0;
  }

  /** Reply 5A CMD[4] LEN[2] P CRC_H CRC_L; P is never empty. */
  static void send(StandInReader d, int cmd, byte... p) {
    int n = p.length;
    byte[] f = new byte[n + 9];
    f[0] = 0x5A;
    for (int i = 0; i < 4; i++) f[1 + i] = (byte) (cmd >> 24 - 8 * i);
    f[5] = (byte) (n >> 8);
    f[6] = (byte) n;
    System.arraycopy(p, 0, f, 7, n);
    int c = crc(f, 1, n + 6);
    f[n + 7] = (byte) (c >> 8);
    f[n + 8] = (byte) c;
    d.send(f);
  }

  static int ant(StandInReader d) { return d.channels > 1 ? d.antenna : 0; }

  static byte b(int v) { return (byte) v; }

  void handle(int cmd, byte[] p, StandInReader d) {
    Tag t;
    int g = (Integer) d.params.getOrDefault("gpio", 0);
    switch (cmd) {
      case 0x00010210: inventory(p, d); break;
      case 0x00010211: // ANT[4] BANK OFF[2] DLEN[2] DATA [01 sel] [02 PW]; reply ST WORDS[2] (words written)
        int n = u16(p, 7);
        t = find(d, p, 9 + n);
        boolean ok = t != null && t.write(p[4], u16(p, 5), Arrays.copyOfRange(p, 9, 9 + n));
        send(d, cmd, b(t == null ? 1 : ok ? 0 : 4), b(0), b(ok ? n / 2 : 0));
        break;
      case 0x00010212: // ANT[4] AREA TYPE [01 sel] [02 PW]
        t = find(d, p, 6);
        if (t != null && t.opens(pw, 0)) t.lock(LOCK_BANK[p[4]], (p[5] & 1) != 0);
        send(d, cmd, b(t != null && t.opens(pw, 0) ? 0 : 1));
        break;
      case 0x00010213: // ANT[4] PW[4] [01 sel]
        t = find(d, p, 8);
        if (t != null && t.kills(p, 4)) t.killed = true;
        send(d, cmd, b(t != null && t.killed ? 0 : 1));
        break;
      case 0x00010207: d.antenna = p[0] & 255; send(d, cmd, b(0)); break;
      case 0x00010201: // {ANT dBm} FF 01; antenna 1's power is kept
        if (p.length % 2 != 0 || p[p.length - 2] != b(0xFF) || p[p.length - 1] != 1) throw new IllegalArgumentException();
        d.params.put("power", p[1] & 255);
        send(d, cmd, b(0));
        break;
      case 0x00010202: // the power of antennas 1-4
        byte w = b((Integer) d.params.getOrDefault("power", 30));
        send(d, cmd, w, w, w, w);
        break;
      case 0x0001020D: // baseband: 01 speed 02 Q 03 session 04 target
        for (int i = 0; i < p.length; i += 2) d.params.put(new String[]{"speed", "q", "session", "target"}[p[i] - 1], p[i + 1] & 255);
        send(d, cmd, b(0));
        break;
      case 0x00010102: d.params.put("baud", p[0] & 255); send(d, cmd, b(0)); break;
      case 0x00010203: d.params.put("region", p[0] & 255); send(d, cmd, b(0)); break;
      case 0x00010109:
        d.params.put("gpio", g = p[1] != 0 ? g | 1 << p[0] : g & ~(1 << p[0])); // falls through: reply the levels
      case 0x0001010A: send(d, cmd, b(g >> 1 & 1), b(g >> 2 & 1)); break;
      case 0x000102FF: case 0x0001010F: send(d, cmd, b(0)); break;
      default: send(d, cmd, b(1));
    }
  }

  /** Inventory or read: ANT[4] MODE {01 sel | 02 01 W | 03 OFF[2] W | 04 OFF[2] W | 05 PW[4]}. */
  void inventory(byte[] p, StandInReader d) {
    List<Tag> l = d.live();
    int bank = -1, off = 0, w = 0;
    for (int i = 5; i < p.length; ) {
      int k = p[i];
      if (k == 1) {
        l = sel(d, p, i);
        i += 3 + u16(p, i + 1);
      } else if (k == 2) {
        bank = 2;
        w = p[i + 2] & 255;
        i += 3;
      } else if (k == 3 || k == 4) {
        bank = k == 3 ? 3 : 0;
        off = u16(p, i + 1);
        w = p[i + 3] & 255;
        i += 4;
      } else i += 5;
    }
    send(d, 0x00010210, b(0));
    for (Tag t : l) {
      byte[] e = t.epc(), r = bank < 0 ? null : t.read(bank, off, w);
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      o.write(e.length >> 8);
      o.write(e.length);
      o.write(e, 0, e.length);
      o.write(t.pc() >> 8);
      o.write(t.pc());
      o.write(ant(d));
      o.write(1);
      o.write(t.rssi + 128);
      if (r != null) {
        o.write(bank == 2 ? 3 : bank == 3 ? 4 : 5);
        o.write(r.length >> 8);
        o.write(r.length);
        o.write(r, 0, r.length);
      }
      send(d, 0x00011200, o.toByteArray());
    }
    send(d, 0x00011201, b(0));
  }

  /** Tags matching the select TLV 01 LEN[2] BANK OFF[2] BITS MASK at i. */
  static List<Tag> sel(StandInReader d, byte[] p, int i) {
    return d.selected(p[i + 3], u16(p, i + 4), p[i + 6] & 255, Arrays.copyOfRange(p, i + 7, i + 3 + u16(p, i + 1)));
  }

  /** First live tag passing the TLVs (01 sel, 02 PW[4]) from i; the PW goes to pw. */
  Tag find(StandInReader d, byte[] p, int i) {
    List<Tag> l = d.live();
    pw = new byte[4];
    while (i < p.length) {
      if (p[i] == 1) {
        l = sel(d, p, i);
        i += 3 + u16(p, i + 1);
      } else {
        if (p[i] == 2) pw = Arrays.copyOfRange(p, i + 1, i + 5);
        i += 5;
      }
    }
    return l.isEmpty() ? null : l.get(0);
  }
}
