/*
 * Reads and writes little-endian (Lsb) or big-endian (Msb) integers and byte arrays over a single
 * cursor, pos. A stream works in one of two modes. In array mode, a fixed byte array is shared by
 * reads and writes through pos. In list mode, a growable list takes writes at its end, and reads
 * follow pos from the front. Failed reads print to stderr and return 0 or null, and failed writes
 * return false, so callers must check results rather than catch exceptions.
 */
package com.jalrator.rfidlib.bytes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ByteStream {
    private static final String TAG = "ByteStream";
    private static final boolean DEBUG = true;
    /**
     * Backing store in array mode. It stays a zero-length array in list mode, so the array
     * branches below never succeed there.
     */
    private byte[] array = new byte[0];
    /**
     * A non-null list selects list mode: every put appends to it and reads take from it.
     */
    private List<Byte> list;
    /**
     * In list mode this is only the read index. In array mode, reads and writes both advance it.
     */
    private int pos;

    /**
     * 按照数据流构造
     *
     * @param data 字节数组
     */
    public ByteStream(byte[] data) {
        // A null array leaves the array empty. The stream keeps its own copy, so later changes
        // to data are not seen.
        if (data != null)
            this.array = data.clone();
        this.pos = 0;
    }

    /**
     * The list is used directly, not copied, so later puts grow the caller's list. A null list
     * leaves the stream in array mode over an empty array.
     */
    public ByteStream(List<Byte> bytes) {
        this.list = bytes;
        this.pos = 0;
    }

    /**
     * 创建数组长度为len的ByteStream，默认值为0,或直接扩展
     */
    public ByteStream(int len) {
        // A positive len gives a fixed, zero-filled array of that size. Zero or a negative len
        // switches to a growable list, as main does with ByteStream(0).
        if (len > 0)
            array = new byte[len];
        else
            this.list = new ArrayList<>();
        this.pos = 0;
    }

    /**
     * Rewinds pos. In list mode it also drops all bytes. In array mode the bytes stay, and later
     * puts overwrite them from index 0.
     */
    public void reset() {
        this.pos = 0;
        if (this.list != null)
            this.list.clear();
    }

    /**
     * 把数据反序
     */
    public void reverse() {
        // Reverses the stored bytes in place without moving pos, so reading continues at the same
        // index into the reversed data. Example: {1,2,3} becomes {3,2,1}.
        if (this.array != null && this.array.length > 0) {
            byte[] reversed = new byte[array.length];
            for (int i = 0; i < reversed.length; i++)
                reversed[i] = array[reversed.length - i - 1];
            System.arraycopy(reversed, 0, this.array, 0, this.array.length);
        }
        if (this.list != null)
            Collections.reverse(this.list);
    }

    /**
     * Picks a little-endian read from the runtime type of d: Byte reads one byte, Short two and
     * Integer four. The value of d is ignored. Any other type, Long included, reads nothing and
     * returns null.
     */
    public <T extends Number> Number getLsb(T d) {
        if (d instanceof Byte)
            return get((byte) 0);
        if (d instanceof Short)
            return get((short) 0);
        if (d instanceof Integer)
            return get(0);
        return null;
    }

    /**
     * The overloads below ignore the value of d and use its static type only to choose the read
     * width and byte order, so a caller can write get(field) for any field type.
     */
    public byte get(byte d) {
        return getUint8();
    }

    public byte getMsb(byte d) {
        return getUint8Msb();
    }

    public short get(short d) {
        return getUint16();
    }

    public short getMsb(short d) {
        return getUint16Msb();
    }

    public int get(int d) {
        return getUint32();
    }

    public int getMsb(int d) {
        return getUint32Msb();
    }

    public long get(long d) {
        return getUint64();
    }

    public long getMsb(long d) {
        return getUint64Msb();
    }

    /**
     * n is the byte count, and d only selects this overload.
     */
    public byte[] get(byte[] d, int n) {
        return getArray(n);
    }

    public byte[] getMsb(byte[] d, int n) {
        return getArrayMsb(n);
    }


    /**
     * 获取8位无符号整数
     */
    public byte getUint8() {
        // List mode is tried first. Once the list is used up, the array branch is reached, and in
        // list mode that array is always empty, so the read fails. On failure, a message goes to
        // stderr, pos is unchanged and 0 is returned, which a caller cannot tell from a real zero
        // byte.
        if (list != null && this.pos < this.list.size())
            return this.list.get(this.pos++).byteValue();
        if (this.pos < array.length)
            return this.array[this.pos++];
        System.err.print("u8 - \u6570\u636e\u4e0d\u591f\u8bfb\u53d6!\n");
        return 0;
    }

    /**
     * 获取8位无符号整数，大端模式，单字节此函数定义多余
     */
    public byte getUint8Msb() {
        // Behaves exactly like getUint8, since a single byte has no order to reverse.
        if (list != null && this.pos < this.list.size())
            return this.list.get(this.pos++).byteValue();
        if (this.pos < array.length)
            return this.array[this.pos++];
        System.err.print("u8 - \u6570\u636e\u4e0d\u591f\u8bfb\u53d6!\n");
        return 0;
    }

    /**
     * 获取16位无符号整数
     */
    public short getUint16() {
        // Needs two bytes left, which is what pos+1 < size tests. Little-endian: the first byte is
        // the low half, so bytes 01,02 give 0x0201.
        if (list != null && this.pos + 1 < this.list.size()) {
            short n1 = this.list.get(this.pos++).byteValue();
            short n2 = this.list.get(this.pos++).byteValue();
            // The 0xff masks are needed because byteValue sign-extends; without them 0x80 would
            // widen to 0xFF80 and spoil the high half. The short cast makes results above 0x7FFF
            // negative, e.g. FF,FF gives -1.
            return (short) ((n1 & 0xff) | (n2 & 0xff) << 8);
        }
        if (this.pos + 1 < this.array.length) {
            short n1 = this.array[this.pos++];
            short n2 = this.array[this.pos++];
            return (short) ((n1 & 0xff) | (n2 & 0xff) << 8);
        }
        System.err.print("u16 - \u6570\u636e\u4e0d\u591f\u8bfb\u53d6\n");
        return 0;
    }

    /**
     * 获取16位无符号整数，大端模式
     */
    public short getUint16Msb() {
        // Big-endian: the first byte read goes into n2, the high half, so bytes 03,04 give 0x0304.
        if (list != null && this.pos + 1 < this.list.size()) {
            short n2 = this.list.get(this.pos++).byteValue();
            short n1 = this.list.get(this.pos++).byteValue();
            return (short) ((n1 & 0xff) | (n2 & 0xff) << 8);
        }
        if (this.pos + 1 < this.array.length) {
            short n2 = this.array[this.pos++];
            short n1 = this.array[this.pos++];
            return (short) ((n1 & 0xff) | (n2 & 0xff) << 8);
        }
        System.err.print("u16m - \u6570\u636e\u4e0d\u591f\u8bfb\u53d6\n");
        return 0;
    }

    /**
     * 获取32位无符号整数
     */
    public int getUint32() {
        // Needs four bytes. The first byte is least significant, so 05,06,07,08 gives 0x08070605.
        // As an int, the result is negative when the fourth byte is 0x80 or more.
        if (list != null && this.pos + 3 < this.list.size()) {
            int n1 = this.list.get(this.pos++).byteValue();
            int n2 = this.list.get(this.pos++).byteValue();
            int n3 = this.list.get(this.pos++).byteValue();
            int n4 = this.list.get(this.pos++).byteValue();
            return (n1 & 0xff) | (n2 & 0xff) << 8 |
                    (n3 & 0xff) << 16 | (n4 & 0xff) << 24;
        }
        if (this.pos + 3 < this.array.length) {
            int n1 = this.array[this.pos++];
            int n2 = this.array[this.pos++];
            int n3 = this.array[this.pos++];
            int n4 = this.array[this.pos++];
            return (n1 & 0xff) | (n2 & 0xff) << 8 |
                    (n3 & 0xff) << 16 | (n4 & 0xff) << 24;
        }
        System.err.print("u32 - \u6570\u636e\u4e0d\u591f\u8bfb\u53d6\n");
        return 0;
    }

    /**
     * 获取32位无符号整数，大端查询
     */
    public int getUint32Msb() {
        // The first byte read is the most significant, so 09,0a,0b,0c gives 0x090a0b0c.
        if (list != null && this.pos + 3 < this.list.size()) {
            int n4 = this.list.get(this.pos++).byteValue();
            int n3 = this.list.get(this.pos++).byteValue();
            int n2 = this.list.get(this.pos++).byteValue();
            int n1 = this.list.get(this.pos++).byteValue();
            return (n1 & 0xff) | (n2 & 0xff) << 8 |
                    (n3 & 0xff) << 16 | (n4 & 0xff) << 24;
        }
        if (this.pos + 3 < this.array.length) {
            int n4 = this.array[this.pos++];
            int n3 = this.array[this.pos++];
            int n2 = this.array[this.pos++];
            int n1 = this.array[this.pos++];
            return (n1 & 0xff) | (n2 & 0xff) << 8 |
                    (n3 & 0xff) << 16 | (n4 & 0xff) << 24;
        }
        System.err.print("u32m - \u6570\u636e\u4e0d\u591f\u8bfb\u53d6\n");
        return 0;
    }

    /**
     * 获取64位无符号整数，大端查询
     */
    public long getUint64Msb() {
        // Needs eight bytes, and the first byte read is the most significant. The masks use 0xffL
        // so that shifts of 32 and more act on a long. The low and high four bytes are combined in
        // two steps.
        if (list != null && this.pos + 7 < this.list.size()) {
            long n8 = this.list.get(this.pos++).byteValue();
            long n7 = this.list.get(this.pos++).byteValue();
            long n6 = this.list.get(this.pos++).byteValue();
            long n5 = this.list.get(this.pos++).byteValue();
            long n4 = this.list.get(this.pos++).byteValue();
            long n3 = this.list.get(this.pos++).byteValue();
            long n2 = this.list.get(this.pos++).byteValue();
            long n1 = this.list.get(this.pos++).byteValue();
            long n = (n1 & 0xffL) | (n2 & 0xffL) << 8 |
                    (n3 & 0xffL) << 16 | (n4 & 0xffL) << 24;
            n |= (n5 & 0xffL) << 32 | (n6 & 0xffL) << 40 | (n7 & 0xffL) << 48 | (n8 & 0xffL) << 56;
            return n;
        }
        if (this.pos + 7 < this.array.length) {
            long n8 = this.array[this.pos++];
            long n7 = this.array[this.pos++];
            long n6 = this.array[this.pos++];
            long n5 = this.array[this.pos++];
            long n4 = this.array[this.pos++];
            long n3 = this.array[this.pos++];
            long n2 = this.array[this.pos++];
            long n1 = this.array[this.pos++];
            long n = (n1 & 0xffL) | (n2 & 0xffL) << 8 |
                    (n3 & 0xffL) << 16 | (n4 & 0xffL) << 24;
            n |= (n5 & 0xffL) << 32 | (n6 & 0xffL) << 40 | (n7 & 0xffL) << 48 | (n8 & 0xffL) << 56;
            return n;
        }
        System.err.print("u32m - \u6570\u636e\u4e0d\u591f\u8bfb\u53d6\n");
        return 0;
    }

    /**
     * 获取64位无符号整数
     */
    public long getUint64() {
        // Little-endian counterpart: the first byte read lands in bits 0-7 and the eighth in bits
        // 56-63.
        if (list != null && this.pos + 7 < this.list.size()) {
            long n1 = this.list.get(this.pos++).byteValue();
            long n2 = this.list.get(this.pos++).byteValue();
            long n3 = this.list.get(this.pos++).byteValue();
            long n4 = this.list.get(this.pos++).byteValue();
            long n5 = this.list.get(this.pos++).byteValue();
            long n6 = this.list.get(this.pos++).byteValue();
            long n7 = this.list.get(this.pos++).byteValue();
            long n8 = this.list.get(this.pos++).byteValue();
            long n = (n1 & 0xffL) | (n2 & 0xffL) << 8 |
                    (n3 & 0xffL) << 16 | (n4 & 0xffL) << 24;
            n |= (n5 & 0xffL) << 32 | (n6 & 0xffL) << 40 | (n7 & 0xffL) << 48 | (n8 & 0xffL) << 56;
            return n;
        }
        if (this.pos + 7 < this.array.length) {
            long n1 = this.array[this.pos++];
            long n2 = this.array[this.pos++];
            long n3 = this.array[this.pos++];
            long n4 = this.array[this.pos++];
            long n5 = this.array[this.pos++];
            long n6 = this.array[this.pos++];
            long n7 = this.array[this.pos++];
            long n8 = this.array[this.pos++];
            long n = (n1 & 0xffL) | (n2 & 0xffL) << 8 |
                    (n3 & 0xffL) << 16 | (n4 & 0xffL) << 24;
            n |= (n5 & 0xffL) << 32 | (n6 & 0xffL) << 40 | (n7 & 0xffL) << 48 | (n8 & 0xffL) << 56;
            return n;
        }
        System.err.print("u32 - \u6570\u636e\u4e0d\u591f\u8bfb\u53d6\n");
        return 0;
    }

    /**
     * 按照指定长度提取数据
     */
    public byte[] getArray(int len) {
        // Copies len bytes into a new array in stream order, and len 0 yields an empty array. On
        // short data nothing is consumed, a message is printed and null is returned.
        if (list != null && this.pos + len <= this.list.size()) {
            byte[] result = new byte[len];
            for (int i = 0; i < len; i++) {
                result[i] = this.list.get(this.pos++).byteValue();
            }
            return result;
        }
        if (this.pos + len <= this.array.length) {
            byte[] result = new byte[len];
            for (int i = 0; i < len; i++) {
                result[i] = this.array[this.pos++];
            }
            return result;
        }
        System.err.printf("array - \u6570\u636e\u4e0d\u591f\u8bfb\u53d6(%d+%d>%d)\n", this.pos, len, this.array.length);
        return null;
    }

    /**
     * 字节序反序读取
     */
    public byte[] getArrayMsb(int len) {
        // Reads len bytes and stores them reversed, so stream bytes 1d..2c come back as 2c..1d.
        // Unlike getArray, a len of 0 or below returns null. In list mode a short read returns
        // null without printing.
        if (len > 0) {
            if (list != null) {
                if (this.pos + len <= this.list.size()) {
                    byte[] result = new byte[len];
                    for (int i = 0; i < len; i++) {
                        result[len - 1 - i] = this.list.get(this.pos++).byteValue();
                    }
                    return result;
                }
                return null;
            }
            if (this.pos + len <= this.array.length) {
                byte[] result = new byte[len];
                for (int i = 0; i < len; i++) {
                    result[len - 1 - i] = this.array[this.pos++];
                }
                return result;
            }
            System.err.printf("array - \u6570\u636e\u4e0d\u591f\u8bfb\u53d6(%d+%d>%d)\n", this.pos, len, this.array.length);
        }
        return null;
    }

    /**
     * 添加一个字节
     */
    public boolean put(boolean d) {
        // Writes 1 for true and 0 for false. List mode appends and ignores pos. Array mode writes
        // at pos and returns false once the array is full.
        if (this.list != null) {
            this.list.add((byte) (d ? 1 : 0));
            return true;
        }
        if (this.pos < this.array.length) {
            this.array[this.pos++] = (byte) (d ? 1 : 0);
            return true;
        }
        return false;
    }

    /**
     * 添加字符串的字节
     */
    public boolean put(String s) {
        // getBytes uses the platform default charset, so the byte count can differ from
        // s.length(). In array mode the string is written only if all of it fits; otherwise
        // nothing is written.
        byte[] d = s.getBytes();
        if (this.list != null) {
            for (byte b : d) {
                this.list.add(b);
            }
            return true;
        }
        // The first test also makes an empty string return false when pos is already at the end of
        // the array.
        if (this.pos < this.array.length &&
                this.pos + d.length <= this.array.length) {
            for (byte b : d)
                this.array[this.pos++] = b;
            return true;
        }
        return false;
    }

    /**
     * 添加一个字节
     */
    public boolean put(byte d) {
        if (this.list != null) {
            this.list.add(d);
            return true;
        }
        if (this.pos < this.array.length) {
            this.array[this.pos++] = d;
            return true;
        }
        return false;
    }

    /**
     * Same as put(byte), since one byte has no order.
     */
    public boolean putMsb(byte d) {
        if (this.list != null) {
            this.list.add(d);
            return true;
        }
        if (this.pos < this.array.length) {
            this.array[this.pos++] = d;
            return true;
        }
        return false;
    }

    /**
     * 添加两个字节
     */
    public boolean put(short d) {
        // Low byte first: 0x0002 is written as 02,00. The array branch writes both bytes or
        // neither.
        if (list != null) {
            this.list.add((byte) (d & 0xff));
            this.list.add((byte) (d >> 8 & 0xff));
            return true;
        }
        if (this.pos + 1 < this.array.length) {
            this.array[this.pos++] = (byte) (d & 0xff);
            this.array[this.pos++] = (byte) (d >> 8 & 0xff);
            return true;
        }
        return false;
    }

    /**
     * 添加两个字节，大端模式
     */
    public boolean putMsb(short d) {
        // High byte first: 0x0002 is written as 00,02.
        if (list != null) {
            this.list.add((byte) (d >> 8 & 0xff));
            this.list.add((byte) (d & 0xff));

            return true;
        }
        if (this.pos + 1 < this.array.length) {
            this.array[this.pos++] = (byte) (d >> 8 & 0xff);
            this.array[this.pos++] = (byte) (d & 0xff);
            return true;
        }
        return false;
    }

    /**
     * 添加4个字节
     */
    public boolean put(int d) {
        // Lowest byte first: 3 becomes 03,00,00,00. In array mode all four bytes fit or none are
        // written.
        if (list != null) {
            this.list.add((byte) (d & 0xff));
            this.list.add((byte) (d >> 8 & 0xff));
            this.list.add((byte) (d >> 16 & 0xff));
            this.list.add((byte) (d >> 24 & 0xff));
            return true;
        }
        if (this.pos + 3 < this.array.length) {
            this.array[this.pos++] = (byte) (d & 0xff);
            this.array[this.pos++] = (byte) (d >> 8 & 0xff);
            this.array[this.pos++] = (byte) (d >> 16 & 0xff);
            this.array[this.pos++] = (byte) (d >> 24 & 0xff);
            return true;
        }
        return false;
    }


    /**
     * 添加4个字节，大端模式
     */
    public boolean putMsb(int d) {
        // Highest byte first: 3 becomes 00,00,00,03.
        if (list != null) {
            this.list.add((byte) (d >> 24 & 0xff));
            this.list.add((byte) (d >> 16 & 0xff));
            this.list.add((byte) (d >> 8 & 0xff));
            this.list.add((byte) (d & 0xff));
            return true;
        }
        if (this.pos + 3 < this.array.length) {
            this.array[this.pos++] = (byte) (d >> 24 & 0xff);
            this.array[this.pos++] = (byte) (d >> 16 & 0xff);
            this.array[this.pos++] = (byte) (d >> 8 & 0xff);
            this.array[this.pos++] = (byte) (d & 0xff);
            return true;
        }
        return false;
    }

    /**
     * 添加数组字节，小端模式
     */
    public boolean put(byte[] d) {
        // A null array gives false. Otherwise the bytes go in their given order, and in array mode
        // only if all of them fit.
        if (d == null)
            return false;
        if (list != null) {
            for (byte b : d) {
                this.list.add(b);
            }
            return true;
        }
        if (this.pos + d.length <= this.array.length) {
            for (byte b : d)
                this.array[this.pos++] = b;
            return true;
        }
        return false;
    }

    /**
     * 添加数组字节
     *
     * @param d     数据
     * @param start 起始
     * @param len   长度
     * @return 是否成功
     */
    public boolean put(byte[] d, int start, int len) {
        // Copies up to len bytes of d from start, stopping early at the end of d, and still
        // returns true when fewer were copied. The array-mode room check uses len, not the count
        // actually copied.
        if (list != null) {
            for (int i = 0; i < len && start + i < d.length; i++) {
                this.list.add(d[start + i]);
            }
            return true;
        }
        if (this.pos + len <= this.array.length) {
            for (int i = 0; i < len && start + i < d.length; i++)
                this.array[this.pos++] = d[start + i];
            return true;
        }
        return false;
    }

    /**
     * 添加数组字节，大端模式
     */
    public boolean putMsb(byte[] d) {
        // Writes d last byte first, so {1,2,3} goes in as 3,2,1. In array mode all the bytes must
        // fit.
        if (list != null) {
            for (int i = 0; i < d.length; i++) {
                this.list.add(d[d.length - i - 1]);
            }
            return true;
        }
        if (this.pos + d.length <= this.array.length) {
            for (int i = 0; i < d.length; i++)
                this.array[this.pos++] = d[d.length - i - 1];
            return true;
        }
        return false;
    }

    /**
     * 添加数组字节，大端模式
     *
     * @param d     数据
     * @param start 起始
     * @param len   长度
     * @return 是否成功
     */
    public boolean putMsb(byte[] d, int start, int len) {
        // Writes d[start+len-1] down to d[start]. Its only bound is the room check on len in array
        // mode.
        if (list != null) {
            for (int i = 0; i < len; i++) {
                this.list.add(d[start + len - i - 1]);
            }
            return true;
        }
        if (this.pos + len <= this.array.length) {
            for (int i = 0; i < len; i++)
                this.array[this.pos++] = d[start + len - i - 1];
            return true;
        }
        return false;
    }

    /**
     * 缓冲是否结束?
     *
     * @return 是/否
     */
    public boolean isEmpty() {
        // True once pos reaches the end of the list, or of the array in array mode.
        return (this.pos >= (this.list != null ? this.list.size() : this.array.length));
    }

    /**
     * 提取数据数组
     *
     * @return 数据
     */
    public byte[] getData() {
        // List mode returns a new array of all appended bytes, or null when none were added. Array
        // mode returns the backing array itself at full length, regardless of pos, so writes to it
        // change the stream.
        if (list != null) {
            if (list.size() > 0) {
                byte[] array = new byte[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    array[i] = list.get(i).byteValue();
                }
                return array;
            }
            return null;
        }
        return this.array;
    }

    /**
     * 缓冲剩余大小
     */
    public int getRemainSize() {
        // Counts the bytes between pos and the end of the list, or of the array in array mode.
        return (this.list != null ? this.list.size() : this.array.length) - this.pos;
    }

    /**
     * Self-test: reads a 0..99 array at each width and byte order, then writes the same kinds of
     * values both ways into a list-mode stream and prints the bytes.
     */
    public static void main(String[] args) {
        byte[] array = new byte[100];
        for (int i = 0; i < array.length; i++)
            array[i] = (byte) (i);
        ByteStream bs = new ByteStream(array);
        System.out.print("--- Test ByteArray ---\n");
        // The reads consume 00; then 01,02 as 0201; 03,04 as 0304; 05-08 as 08070605; 09-0c as
        // 090a0b0c; then 0d-1c in order and 1d-2c reversed.
        System.out.printf("getUint8()    =%02x\n", bs.getUint8());
        System.out.printf("getUint16Lsb()=%04x\n", bs.getUint16());
        System.out.printf("getUint16Msb()=%04x\n", bs.getUint16Msb());
        System.out.printf("getUint32Lsb()=%08x\n", bs.getUint32());
        System.out.printf("getUint32Msb()=%08x\n", bs.getUint32Msb());
        byte[] arrayOut = bs.getArray(16);
        System.out.print("ArrayLsb[]={");
        for (byte d : arrayOut)
            System.out.printf("%02x,", d);
        System.out.print("}\n");
        arrayOut = bs.getArrayMsb(16);
        System.out.print("ArrayMsb[]={");
        for (byte d : arrayOut)
            System.out.printf("%02x,", d);
        System.out.print("}\n");

        // ByteStream(0) picks list mode, so the puts below grow the list with no room checks.
        ByteStream bo = new ByteStream(0);
        byte dataByte = 0x01;
        short dataShort = 0x02;
        int dataInt = 0x03;
        bo.put(dataByte);
        bo.put(dataShort);
        bo.put(dataInt);
        bo.put(arrayOut);
        // Expected bytes: 01; 02,00; 03,00,00,00; then 2c down to 1d.
        byte[] arraySet = bo.getData();
        System.out.print("ArrayLsb[]={");
        for (byte d : arraySet)
            System.out.printf("%02x,", d);
        System.out.print("}\n");
        // reset empties the list, so the big-endian pass starts from nothing.
        bo.reset();

        bo.putMsb(dataByte);
        bo.putMsb(dataShort);
        bo.putMsb(dataInt);
        bo.putMsb(arrayOut);
        // Expected bytes: 01; 00,02; 00,00,00,03; then arrayOut reversed, 1d up to 2c.
        arraySet = bo.getData();
        System.out.print("ArrayMsb[]={");
        for (byte d : arraySet)
            System.out.printf("%02x,", d);
        System.out.print("}\n");
    }
}
