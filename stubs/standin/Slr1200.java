// Stand-in for the SLR1200 reader module (a device), not the real one: answers its frames from the tags it holds.
package standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Slr1200 implements Protocol {
  static final int NO_TAG = 0x0400, OVERRUN = 0x0423, LOCKED = 0x0424, BAD_CMD = 0x0101, TAG_ERR = 0x040A, KILL_PW = 0x040C;
  static final int[] META_SIZE = {1, 1, 1, 3, 4, 2, 1, 2}; // COUNT RSSI ANT FREQ TIME RFU PROT DLEN
  private List<Tag> buffer = new ArrayList<>(); // tags found by 0x22, read out by 0x29
  private int at; // index after the last parsed select block

  /** Shift-in CCITT CRC: init FFFF, bits MSB first shifted in, no augmentation. */
  static int crc(byte[] b, int off, int n) {
    int c = 0xFFFF;
    for (int i = off; i < off + n; i++)
      for (int k = 7; k >= 0; k--) {
        int m = c & 0x8000;
        c = (c << 1 | b[i] >> k & 1) & 0xFFFF;
        if (m != 0) c ^= 0x1021;
      }
    return c;
  }

  static int u16(byte[] b, int i) { return (b[i] & 255) << 8 | b[i + 1] & 255; }

  static int u32(byte[] b, int i) { return u16(b, i) << 16 | u16(b, i + 2); }

  /** Length of a valid frame FF LEN CC P CRC[2] at off, 0 while incomplete, -1 if none starts there. */
  static int frame(byte[] b, int off, int len) {
    if (b[off] != (byte) 0xFF) return -1;
    if (off + 2 > len) return 0;
    int n = b[off + 1] & 255;
    if (off + n + 5 > len) return 0;
    return crc(b, off + 1, n + 2) == u16(b, off + n + 3) ? n + 5 : -1;
  }

  public int consume(byte[] b, int len, StandInReader d) {
    if (len < 1) return 0;
    int n = frame(b, 0, len);
    if (n > 0) {
      int cc = b[2] & 255;
      try { handle(cc, Arrays.copyOfRange(b, 3, n - 2), d); } catch (RuntimeException e) { send(d, cc, 0x0105); }
      return n;
    }
    if (n < 0) return 1;
    for (int k = 1; k < len; k++) if (frame(b, k, len) > 0) return k;
    return 0;
  }

  // A data reply: the option byte (its password bit cleared), then the data.
  static void sendData(StandInReader d, int cc, int opt, byte[] data) {
    byte[] f = new byte[data.length + 1];
    f[0] = (byte) (opt & ~0x10);
    System.arraycopy(data, 0, f, 1, data.length);
    send(d, cc, 0, f);
  }

  /** Reply FF LEN CC ST[2] P CRC_H CRC_L. */
  static void send(StandInReader d, int cc, int st, byte... p) {
    int n = p.length;
    byte[] f = new byte[n + 7];
    f[0] = (byte) 0xFF;
    f[1] = (byte) n;
    f[2] = (byte) cc;
    f[3] = (byte) (st >> 8);
    f[4] = (byte) st;
    System.arraycopy(p, 0, f, 5, n);
    int c = crc(f, 1, n + 4);
    f[n + 5] = (byte) (c >> 8);
    f[n + 6] = (byte) c;
    d.send(f);
  }

  static int ant(StandInReader d) { return d.channels > 1 ? d.antenna : 0; }

  void handle(int cc, byte[] p, StandInReader d) {
    int o = p.length > 2 ? p[2] & 255 : 0, pw = o != 0 ? 4 : 0;
    Tag t;
    switch (cc) {
      case 0x22: // OPT PTAGS[2] TMO[2] [PW] [sel]
        o = p[0] & 255;
        buffer = sel(d, o, p, o != 0 ? 9 : 5);
        if (buffer.isEmpty()) send(d, cc, NO_TAG);
        else send(d, cc, 0, (byte) o, (byte) 0, (byte) 0, (byte) buffer.size());
        break;
      case 0x29: readBuffer(d, u16(p, 0), o, sel(d, o, p, 3)); break;
      case 0x28: // TMO[2] OPT BANK OFF[4] CNT [PW] [sel]
        t = first(sel(d, o, p, 9 + pw));
        byte[] r = t == null ? null : t.read(p[3], u32(p, 4), p[8] & 255);
        if (r == null) send(d, cc, t == null ? NO_TAG : OVERRUN);
        else sendData(d, cc, o, r);
        break;
      case 0x24: // TMO[2] OPT OFF[4] BANK [PW] [sel] DATA
        t = first(sel(d, o, p, 8 + pw));
        send(d, cc, t == null ? NO_TAG : t.write(p[7], u32(p, 3), Arrays.copyOfRange(p, at, p.length)) ? 0 : LOCKED);
        break;
      case 0x25: // TMO[2] OPT PW[4] MASK[2] ACTION[2] [sel]; 2 bits per area: USR, TID, EPC, access, kill
        t = first(sel(d, o, p, 11));
        if (t != null && t.opens(p, 3))
          for (int k = 0; k < 5; k++)
            if ((u16(p, 7) >> 2 * k & 3) != 0) t.lock(k < 3 ? 3 - k : 0, (u16(p, 9) >> 2 * k & 2) != 0);
        send(d, cc, t == null ? NO_TAG : t.opens(p, 3) ? 0 : TAG_ERR);
        break;
      case 0x26: // TMO[2] OPT PW[4] RFU [sel]
        t = first(sel(d, o, p, 8));
        if (t != null && t.kills(p, 3)) t.killed = true;
        send(d, cc, t == null ? NO_TAG : t.killed ? 0 : KILL_PW);
        break;
      case 0x2D: // TMO[2] CHIP OPT SUB[2] [PW] [sel] FLAG BANK OFF[4] CNT [DATA]; SUB C7 block write, else block read
        o = p[3] & 255;
        t = first(sel(d, o, p, o != 0 ? 10 : 6));
        int b = at;
        boolean w = u16(p, 4) == 0xC7;
        byte[] v = t == null ? null : !w ? t.read(p[b + 1], u32(p, b + 2), p[b + 6] & 255)
            : t.write(p[b + 1], u32(p, b + 2), Arrays.copyOfRange(p, b + 7, p.length)) ? new byte[0] : null;
        if (v == null) send(d, cc, t == null ? NO_TAG : w ? LOCKED : OVERRUN);
        else sendData(d, cc, o, v);
        break;
      case 0x95: // hop table: FREQ[4] each, in kHz
        List<Integer> h = new ArrayList<>();
        for (int k = 0; k + 4 <= p.length; k += 4) h.add(u32(p, k));
        d.params.put("hops", h);
        send(d, cc, 0);
        break;
      case 0x91: // antenna: OPT ANT; power: 03 ANT TX[2] RX[2] (0.01 dBm)
        if (p.length >= 6 && p[0] == 3) d.params.put("power", u16(p, 2) / 100);
        else if (p.length >= 2 && p[0] < 2) d.antenna = p[1] & 255;
        send(d, cc, 0);
        break;
      case 0x61: case 0x62: // power in 0.01 dBm
        int x = (Integer) d.params.getOrDefault("power", 30) * 100;
        send(d, cc, 0, (byte) (x >> 8), (byte) x);
        break;
      case 0x96:
        int g = (Integer) d.params.getOrDefault("gpio", 0);
        d.params.put("gpio", p[1] != 0 ? g | 1 << p[0] : g & ~(1 << p[0]));
        send(d, cc, 0);
        break;
      case 0x97: d.params.put("region", p[0] & 255); send(d, cc, 0); break;
      case 0x2A: buffer.clear(); send(d, cc, 0); break;
      case 0x04: send(d, cc, 0); break;
      default: send(d, cc, BAD_CMD);
    }
  }

  /** 0x29 reply: META[2] ROPT CNT {LEN meta… PC[2] EPC CRC[2]}, split into frames of at most 255 bytes. */
  void readBuffer(StandInReader d, int meta, int opt, List<Tag> sel) {
    List<Tag> l = new ArrayList<>(buffer);
    l.retainAll(sel);
    buffer.clear();
    if (l.isEmpty()) {
      send(d, 0x29, NO_TAG);
      return;
    }
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    int cnt = 0;
    for (int i = 0; i <= l.size(); i++) {
      byte[] r = i < l.size() ? record(l.get(i), meta, d) : null;
      if (cnt > 0 && (r == null || o.size() + r.length > 255)) {
        byte[] f = o.toByteArray();
        f[3] = (byte) cnt;
        send(d, 0x29, 0, f);
        cnt = 0;
      }
      if (r == null) break;
      if (cnt == 0) {
        o.reset();
        o.write(meta >> 8);
        o.write(meta);
        o.write(opt);
        o.write(0);
      }
      o.write(r, 0, r.length);
      cnt++;
    }
  }

  byte[] record(Tag t, int meta, StandInReader d) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    byte[] e = t.epc();
    long[] v = {1, t.rssi, ant(d), 915000, 0, 0, 5, e.length * 8};
    o.write(0);
    for (int k = 0; k < 8; k++) if ((meta >> k & 1) != 0) put(o, v[k], META_SIZE[k]);
    put(o, t.pc(), 2);
    o.write(e, 0, e.length);
    put(o, t.crc(), 2);
    byte[] r = o.toByteArray();
    r[0] = (byte) r.length;
    return r;
  }

  static void put(ByteArrayOutputStream o, long v, int n) { while (n-- > 0) o.write((int) (v >> 8 * n)); }

  static Tag first(List<Tag> l) { return l.isEmpty() ? null : l.get(0); }

  /** Live tags passing the select block at i for option o (none for 0/5; 1 = EPC without address); sets at. */
  private List<Tag> sel(StandInReader d, int o, byte[] p, int i) {
    int m = o & 7;
    at = i;
    if (m == 0 || m == 5) return d.live();
    int a = 32, wide = o & 0x20;
    if (m != 1) {
      a = u32(p, i);
      i += 4;
    }
    int bits = wide != 0 ? u16(p, i) : p[i] & 255;
    i += wide != 0 ? 2 : 1;
    at = i + (bits + 7) / 8;
    List<Tag> l = d.selected(m == 2 ? 2 : m == 3 ? 3 : 1, a, bits, Arrays.copyOfRange(p, i, at));
    if ((o & 8) != 0) {
      List<Tag> r = d.live();
      r.removeAll(l);
      l = r;
    }
    return l;
  }
}
