// Stand-in for a reader module (a device), not the real one: the R2000 frame protocol (A0 LEN ADR CC P CS).
package standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class R2000 implements Protocol {
  static final int OK = 0x10, READ_ERR = 0x32, WRITE_ERR = 0x33, NO_TAG = 0x36, FAIL = 0x11;
  public boolean buffered;     // answer 1-channel inventories with buffered 0x89 records (IDX/TOT)
  byte[] match;                // access EPC match, null: none
  List<Tag> held;              // the buffer: record IDX = position, TOT = size
  int round;

  public int consume(byte[] b, int len, StandInReader dev) {
    if ((b[0] & 0xFF) != 0xA0) {
      int i = 1;
      while (i < len && (b[i] & 0xFF) != 0xA0) i++;
      return i;
    }
    if (len < 2) return 0;
    int n = b[1] & 0xFF;
    if (n < 3) return 1;
    if (len < n + 2) return 0;
    if (cs(b, 0, n + 1) != b[n + 1]) return 1;
    handle(b[3] & 0xFF, Arrays.copyOfRange(b, 4, n + 1), dev);
    return n + 2;
  }

  static byte cs(byte[] b, int off, int len) {
    int s = 0;
    for (int i = 0; i < len; i++) s += b[off + i];
    return (byte) -s;
  }

  static byte[] frame(int cmd, byte... p) {
    byte[] f = new byte[p.length + 5];
    f[0] = (byte) 0xA0;
    f[1] = (byte) (p.length + 3);
    f[2] = (byte) 0xFF;
    f[3] = (byte) cmd;
    System.arraycopy(p, 0, f, 4, p.length);
    f[p.length + 4] = cs(f, 0, p.length + 4);
    return f;
  }

  /** FreqAnt PC EPC RSSI (antenna bit 2 goes to RSSI bit 7), plus IDX TOT for a buffered record. */
  static byte[] tagRecord(Tag t, int ant, int idx, int tot) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(ant & 3);
    o.write(t.pc() >> 8);
    o.write(idx < 0 ? t.pc() : 0xFF);
    o.writeBytes(t.epc());
    o.write((t.rssi + 128) & 0x7F | (ant & 4) << 5);
    if (idx >= 0) { o.write(idx >> 8); o.write(idx); o.write(tot >> 8); o.write(tot); }
    return o.toByteArray();
  }

  Tag target(StandInReader dev) {
    List<Tag> ts = match == null ? dev.live() : dev.selected(1, 32, match.length * 8, match);
    return ts.isEmpty() ? null : ts.get(0);
  }

  void handle(int cmd, byte[] p, StandInReader dev) {
    int a0 = p.length > 0 ? p[0] & 0xFF : 0;
    switch (cmd) {
      case 0x70: match = null; return;   // reset: no reply
      case 0x89: case 0x8B: inventory(cmd, dev.antenna, dev); return;
      case 0x8A: {
        List<Integer> ants = new ArrayList<>();
        for (int i = 0; i + 1 < p.length - 2; i += 2) if ((p[i] & 0xFF) != 0x3F) ants.add(p[i] & 0xFF);
        if (ants.isEmpty()) dev.send(frame(cmd, new byte[7]));
        else inventory(cmd, ants.get(round++ % ants.size()), dev);
        return;
      }
      case 0x81: case 0x82: case 0x83: case 0x84: access(cmd, p, dev); return;
      case 0x85:
        match = a0 == 0 && p.length >= 2 ? Arrays.copyOfRange(p, 2, Math.min(p.length, 2 + (p[1] & 0xFF))) : null;
        break;
      case 0x86: {
        byte[] m = match == null ? new byte[0] : match, r = new byte[m.length + 2];
        r[0] = (byte) (match == null ? 1 : 0);
        r[1] = (byte) m.length;
        System.arraycopy(m, 0, r, 2, m.length);
        dev.send(frame(cmd, r));
        return;
      }
      case 0x74: dev.antenna = a0; break;
      case 0x75: dev.send(frame(cmd, (byte) dev.antenna)); return;
      case 0x76: dev.params.put("power", a0); break;
      case 0x77: {
        byte[] r = new byte[Math.max(1, dev.channels)];
        Arrays.fill(r, (byte) (int) (Integer) dev.params.get("power"));
        dev.send(frame(cmd, r));
        return;
      }
      case 0x78: dev.params.put("r2000.region", p.clone()); break;
      case 0x79: {
        Object r = dev.params.get("r2000.region");
        dev.send(frame(cmd, r instanceof byte[] ? (byte[]) r : new byte[] {1, 7, 0x3B}));
        return;
      }
      case 0x61: if (p.length >= 2) dev.params.put("gpio" + a0, p[1] & 0xFF); break;
      case 0x60: dev.send(frame(cmd, gpio(dev, 1), gpio(dev, 2))); return;
      case 0x72: dev.send(frame(cmd, (byte) 1, (byte) 0)); return;
      case 0x7B: dev.send(frame(cmd, (byte) 1, (byte) 30)); return;
      case 0x63: dev.send(frame(cmd, (byte) 0)); return;
      case 0x67: dev.params.put("identifier", p.clone()); break;
      case 0x68: {
        Object id = dev.params.get("identifier");
        dev.send(frame(cmd, id instanceof byte[] ? (byte[]) id : new byte[12]));
        return;
      }
      case 0x6A: dev.send(frame(cmd, (byte) 0xD0)); return;
      case 0x92: dev.send(frame(cmd, (byte) 0, (byte) dev.live().size())); return;
      case 0x71: case 0x73: case 0x7A: case 0x62: case 0x66: case 0x69: case 0x93: break;
      default: dev.send(frame(cmd, (byte) FAIL)); return;
    }
    dev.send(frame(cmd, (byte) OK));
  }

  static byte gpio(StandInReader dev, int g) {
    Object v = dev.params.get("gpio" + g);
    return (byte) (v instanceof Integer ? (Integer) v : 0);
  }

  void inventory(int cmd, int ant, StandInReader dev) {
    List<Tag> ts = dev.live();
    if (buffered && dev.channels == 1 && cmd != 0x8A) {
      if (held == null) held = ts;
      for (int i = 0; i < held.size(); i++) record(i, dev);
    } else for (Tag t : ts) dev.send(frame(cmd, tagRecord(t, ant, -1, 0)));
    int n = ts.size();
    // end: 89/8B: ANT RATE[2] TOTAL[4]; 8A: TOTAL[3] DUR[4]
    dev.send(cmd == 0x8A ? frame(cmd, (byte) 0, (byte) 0, (byte) n, (byte) 0, (byte) 0, (byte) 0, (byte) 50)
        : frame(cmd, (byte) ant, (byte) 0, (byte) 50, (byte) 0, (byte) 0, (byte) 0, (byte) n));
  }

  void record(int i, StandInReader dev) {
    Tag t = held.get(i);
    if (!t.killed) dev.send(frame(0x89, tagRecord(t, dev.antenna, i, held.size())));
  }

  /** Config types 08 (page mask: resend records whose bit is 0) and 09 (FFFF: drop the buffer). */
  public void config(int type, byte[] d, StandInReader dev) {
    if (!buffered) return;
    if (type == 9 && d.length >= 2 && (d[0] & d[1]) == -1) held = null;
    if (type != 8 || held == null || d.length < 18) return;
    int page = (d[0] & 0xFF) | (d[1] & 0xFF) << 8;
    for (int j = 0; j < 128; j++) {
      int i = page * 128 + j;
      if (i < held.size() && (d[2 + j / 8] >> (j % 8) & 1) == 0) record(i, dev);
    }
  }

  void access(int cmd, byte[] p, StandInReader dev) {
    Tag t = target(dev);
    if (t == null || p.length < (cmd == 0x84 ? 4 : cmd == 0x83 ? 6 : 7)) { dev.send(frame(cmd, (byte) NO_TAG)); return; }
    byte[] d = null;
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.writeBytes(new byte[] {0, 1, 0, (byte) (t.pc() >> 8), (byte) t.pc()});
    o.writeBytes(t.epc());
    o.write(t.crc() >> 8);
    o.write(t.crc());
    if (cmd == 0x81) {
      d = t.read(p[0], p[1] & 0xFF, p[2] & 0xFF);
      if (d == null) { dev.send(frame(cmd, (byte) READ_ERR)); return; }
      o.writeBytes(d);
    } else if (cmd == 0x82) {
      byte[] w = Arrays.copyOfRange(p, 7, Math.min(p.length, 7 + (p[6] & 0xFF) * 2));
      if (!t.write(p[4], p[5] & 0xFF, w)) { dev.send(frame(cmd, (byte) WRITE_ERR)); return; }
    } else if (cmd == 0x83 ? !t.opens(p, 0) : cmd == 0x84 && !t.kills(p, 0)) {
      dev.send(frame(cmd, (byte) FAIL));
      return;
    } else if (cmd == 0x83) {
      int area = p[4], type = p[5];
      int[] bank = {-1, 3, 2, 1, 0, 0};
      if (area < 1 || area > 5) { dev.send(frame(cmd, (byte) 0x41)); return; }
      t.lock(bank[area], (type & 1) != 0);
    } else t.killed = true;
    byte[] r = o.toByteArray();
    r[2] = (byte) (r.length - 3);
    o.reset();
    o.writeBytes(r);
    o.write(cmd == 0x81 ? d.length : OK);
    o.write(dev.antenna);
    o.write(1);
    dev.send(frame(cmd, o.toByteArray()));
  }
}
