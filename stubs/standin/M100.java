// Stand-in for a reader module (a device), not the real one: the M100 frame protocol (BB TT CC LEN[2] P SUM 7E).
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class M100 implements Protocol {
  int selMode;                 // 0 select before every op, 1 never, 2 all but inventory
  byte[] sel = {0, 0, 0, 0, 0, 0, 0}; // SP PTR[4] MLEN TR MASK as set
  byte[] mask;                 // null: no select set

  public int consume(byte[] b, int len, StandInReader dev) {
    if ((b[0] & 0xFF) != 0xBB) {
      int i = 1;
      while (i < len && (b[i] & 0xFF) != 0xBB) i++;
      return i;
    }
    if (len < 7) return 0;
    int n = (b[3] & 0xFF) << 8 | b[4] & 0xFF;
    if (n > 1024) return 1;
    if (len < n + 7) return 0;
    if (b[n + 6] != 0x7E || sum(b, 1, n + 4) != (b[n + 5] & 0xFF)) return 1;
    handle(b[2] & 0xFF, Arrays.copyOfRange(b, 5, 5 + n), dev);
    return n + 7;
  }

  static int sum(byte[] b, int off, int len) {
    int s = 0;
    for (int i = 0; i < len; i++) s += b[off + i] & 0xFF;
    return s & 0xFF;
  }

  static byte[] frame(int type, int cmd, byte[] p) {
    byte[] f = new byte[p.length + 7];
    f[0] = (byte) 0xBB;
    f[1] = (byte) type;
    f[2] = (byte) cmd;
    f[3] = (byte) (p.length >> 8);
    f[4] = (byte) p.length;
    System.arraycopy(p, 0, f, 5, p.length);
    f[p.length + 5] = (byte) sum(f, 1, p.length + 4);
    f[p.length + 6] = 0x7E;
    return f;
  }

  static int u16(byte[] p, int i) { return (p[i] & 0xFF) << 8 | p[i + 1] & 0xFF; }

  List<Tag> tags(StandInReader dev, boolean inventory) {
    boolean use = mask != null && (inventory ? selMode == 0 : selMode != 1);
    return use ? dev.selected(sel[0] & 3, (int) ((u16(sel, 1) & 0xFFFFL) << 16 | u16(sel, 3)), sel[5] & 0xFF, mask)
        : dev.live();
  }

  /** UL PC EPC [tail]: the tag part of read/write/lock/kill replies. */
  static byte[] tagPart(Tag t, byte[] tail) {
    byte[] e = t.epc();
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(e.length + 2);
    o.write(t.pc() >> 8);
    o.write(t.pc());
    o.writeBytes(e);
    o.writeBytes(tail);
    return o.toByteArray();
  }

  void handle(int cmd, byte[] p, StandInReader dev) {
    byte[] ok = {0};
    switch (cmd) {
      // This stub answers the multiple-poll command 0x27 like a single poll: one round of 0x22
      // notices, or error 0x15 when no tag matches. The M100 module instead keeps polling for the
      // count given in the frame until it is stopped with 0x28.
      case 0x22: case 0x27: {
        List<Tag> ts = tags(dev, true);
        if (ts.isEmpty()) { error(dev, 0x15); return; }
        for (Tag t : ts) {
          byte[] e = t.epc(), q = new byte[e.length + 5];
          q[0] = (byte) t.rssi;
          q[1] = (byte) (t.pc() >> 8);
          q[2] = (byte) t.pc();
          System.arraycopy(e, 0, q, 3, e.length);
          q[e.length + 3] = (byte) (t.crc() >> 8);
          q[e.length + 4] = (byte) t.crc();
          dev.send(frame(2, 0x22, q));
        }
        return;
      }
      case 0x12: selMode = p.length > 0 ? p[0] : 0; break;
      case 0x0C:
        if (p.length < 7) { error(dev, 0x17); return; }
        sel = p.clone();
        mask = Arrays.copyOfRange(p, 7, p.length);
        break;
      case 0x0B: ok = sel; break;
      case 0x39: case 0x49: case 0x82: case 0x65: { access(cmd, p, dev); return; }
      case 0xA8: dev.antenna = p.length > 0 ? p[0] & 0xFF : 0; break;
      // The power is kept in whole dBm, so a setting such as 2650 is read back by 0xB7 as 2600.
      case 0xB6: dev.params.put("power", u16(p, 0) / 100); break;
      case 0xB7: { int w = (Integer) dev.params.get("power") * 100; ok = new byte[] {(byte) (w >> 8), (byte) w}; break; }
      case 0x1A: dev.params.put("gpio", p.clone()); break;
      case 0x07: dev.params.put("region", p.length > 0 ? p[0] & 0xFF : 0); break;
      case 0x08: ok = new byte[] {(byte) (int) (Integer) dev.params.get("region")}; break;
      case 0x03: {
        byte[] v = " M100 stand-in".getBytes(StandardCharsets.US_ASCII);
        v[0] = p.length > 0 ? p[0] : 0;
        ok = v;
        break;
      }
      case 0x0D: ok = new byte[] {0x10, 0x20}; break;
      case 0xF1: ok = new byte[] {0x03, 0x06, 0x01, (byte) 0xB0}; break;
      case 0xAA: ok = new byte[] {0}; break;
      case 0x28: case 0x0E: case 0xAB: case 0xAD: case 0xB0: case 0xF0: break;
      default: error(dev, 0x17); return;
    }
    dev.send(frame(1, cmd, ok));
  }

  void access(int cmd, byte[] p, StandInReader dev) {
    List<Tag> ts = tags(dev, false);
    int fail = cmd == 0x39 ? 0x09 : cmd == 0x49 ? 0x10 : cmd == 0x82 ? 0x13 : 0x12;
    if (ts.isEmpty() || p.length < (cmd == 0x39 || cmd == 0x49 ? 9 : cmd == 0x82 ? 7 : 4)) { error(dev, fail); return; }
    Tag t = ts.get(0);
    byte[] before = tagPart(t, new byte[] {0});
    if (cmd == 0x39) {
      byte[] d = t.read(p[4], u16(p, 5), u16(p, 7));
      if (d == null) { error(dev, 0xA3); return; }
      dev.send(frame(1, cmd, tagPart(t, d)));
      return;
    }
    if (cmd == 0x49) {
      byte[] d = Arrays.copyOfRange(p, 9, Math.min(p.length, 9 + u16(p, 7) * 2));
      if (!t.write(p[4], u16(p, 5), d)) { error(dev, 0xB4); return; }
    } else if (cmd == 0x82 ? !t.opens(p, 0) : cmd == 0x65 && !t.kills(p, 0)) {
      error(dev, 0x16);
      return;
    } else if (cmd == 0x82) {
      int ld = (p[4] & 0xFF) << 16 | u16(p, 5);
      int[] bank = {3, 2, 1, 0, 0};   // USR, TID, EPC, ACC, KILL at bit 0, 2, 4, 6, 8
      for (int i = 0; i < 5; i++)
        if ((ld >> (2 * i + 11) & 1) != 0) t.lock(bank[i], (ld >> (2 * i + 1) & 1) != 0);
    } else t.killed = true;
    dev.send(frame(1, cmd, before));
  }

  static void error(StandInReader dev, int code) { dev.send(frame(1, 0xFF, new byte[] {(byte) code})); }
}
