// Stand-in for a reader module (a device), not the real one: one Gen2 tag held in the stand-in's memory.
package standin;

import java.util.Arrays;

public class Tag {
  public byte[] reserved = new byte[8];   // kill password [0..3], access password [4..7]
  public byte[] epcBank;                  // CRC[2] PC[2] EPC[...]
  public byte[] tid = new byte[0];
  public byte[] user = new byte[0];
  public boolean killed;
  public int rssi = -50;
  public final boolean[] locked = new boolean[4];

  public Tag(byte[] epc, byte[] tid, byte[] user, byte[] reserved) {
    int w = (epc.length + 1) / 2;
    epcBank = new byte[4 + w * 2];
    System.arraycopy(epc, 0, epcBank, 4, epc.length);
    epcBank[2] = (byte) (w << 3);
    if (tid != null) this.tid = tid.clone();
    if (user != null) this.user = user.clone();
    if (reserved != null) this.reserved = Arrays.copyOf(reserved, Math.max(8, reserved.length));
    setCrc();
  }

  public static Tag parse(String line) {
    String[] t = line.trim().split("\\s+");
    byte[][] b = new byte[4][];
    for (int i = 0; i < t.length && i < 4; i++) b[i] = hex(t[i]);
    return new Tag(b[0], b[1], b[2], b[3]);
  }

  public static byte[] hex(String s) {
    s = s.replaceAll("[^0-9A-Fa-f]", "");
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  public int pc() { return (epcBank[2] & 0xFF) << 8 | epcBank[3] & 0xFF; }

  public int crc() { return (epcBank[0] & 0xFF) << 8 | epcBank[1] & 0xFF; }

  public byte[] epc() { return Arrays.copyOfRange(epcBank, 4, 4 + (pc() >> 11) * 2); }

  void setCrc() {
    byte[] e = epc();
    int c = 0xFFFF;
    for (int i = -2; i < e.length; i++) {
      c ^= (i < 0 ? epcBank[4 + i] : e[i]) << 8 & 0xFF00;
      for (int k = 0; k < 8; k++) c = (c & 0x8000) != 0 ? c << 1 ^ 0x1021 : c << 1;
    }
    c = ~c & 0xFFFF;
    epcBank[0] = (byte) (c >> 8);
    epcBank[1] = (byte) c;
  }

  public byte[] bank(int bank) {
    switch (bank) {
      case 0: return reserved;
      case 1: return epcBank;
      case 2: return tid;
      default: return user;
    }
  }

  void setBank(int bank, byte[] b) {
    if (bank == 0) reserved = b; else if (bank == 1) epcBank = b; else if (bank == 2) tid = b; else user = b;
  }

  public byte[] read(int bank, int wordAddr, int words) {
    byte[] m = bank(bank);
    int a = wordAddr * 2, e = a + words * 2;
    return bank < 0 || bank > 3 || a < 0 || words < 0 || e > m.length ? null : Arrays.copyOfRange(m, a, e);
  }

  public boolean write(int bank, int wordAddr, byte[] data) {
    // Any lock here blocks writes, while a Gen2 tag still lets a locked but not permalocked bank
    // be written once it is in the secured state.
    if (bank < 0 || bank > 3 || locked[bank]) return false;
    int a = wordAddr * 2;
    byte[] m = bank(bank);
    // Writing past the end of a bank enlarges it here, unlike an EPC Gen2 tag, whose memory size
    // is fixed and which rejects such a write with a memory-overrun error.
    if (a + data.length > m.length) setBank(bank, m = Arrays.copyOf(m, a + data.length + (data.length & 1)));
    System.arraycopy(data, 0, m, a, data.length);
    if (bank == 1) {
      int n = 4 + (pc() >> 11) * 2;
      if (n > epcBank.length) epcBank = Arrays.copyOf(epcBank, n);
      setCrc();
    }
    return true;
  }

  public boolean matches(int bank, int bitAddr, int bitLen, byte[] mask) {
    if (mask == null || bitLen <= 0) return true;
    if (bitLen > mask.length * 8) return false;
    byte[] m = bank(bank);
    for (int i = 0; i < bitLen; i++) {
      int p = bitAddr + i;
      if (p / 8 >= m.length) return false;
      if ((m[p / 8] >> (7 - p % 8) & 1) != (mask[i / 8] >> (7 - i % 8) & 1)) return false;
    }
    return true;
  }

  /** Kill and lock frames carry a password as 4 bytes from p[i]: a kill needs the kill password. */
  public boolean kills(byte[] p, int i) { return Arrays.equals(reserved, 0, 4, p, i, i + 4); }

  /** A lock needs the access password, unless that is 0. */
  public boolean opens(byte[] p, int i) {
    return Arrays.equals(reserved, 4, 8, new byte[4], 0, 4) || Arrays.equals(reserved, 4, 8, p, i, i + 4);
  }

  public void lock(int area, boolean lock) { if (area >= 0 && area < 4) locked[area] = lock; }
}
