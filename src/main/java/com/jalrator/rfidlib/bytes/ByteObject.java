/*
 * Wraps one primitive, String or byte array with a type tag and converts it to and from a flat
 * byte form. payload turns the value into big-endian or UTF-8 bytes through the typed getters,
 * toBytes joins type, length and payload with bytesToMix, and fromBytes reads them back, replacing
 * both type and value. The getters convert whatever value is held, so a value stored through
 * setValue is read under the current type. The name stays in memory only; the byte form never
 * carries it.
 */
package com.jalrator.rfidlib.bytes;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A typed value, optionally named. Its bytes are the type byte, then for String and byte[] a
 * 4-byte length (-1 for null), then the payload, numbers MSB first.
 */
public class ByteObject {
    /**
     * Each constant is the first byte of the byte form and an index into SIZES; STRING and ARRAY
     * lie past its end, so their lengths come from the length field instead.
     */
    public static final byte TYPE_BOOL = 1, TYPE_BYTE = 2, TYPE_CHAR = 3, TYPE_SHORT = 4, TYPE_INT = 5,
            TYPE_LONG = 6, TYPE_FLOAT = 7, TYPE_DOUBLE = 8, TYPE_STRING = 9, TYPE_ARRAY = 10;
    // Payload sizes of the fixed-size types, by type byte.
    private static final int[] SIZES = {0, 1, 1, 2, 2, 4, 8, 4, 8};

    /**
     * fromBytes replaces this, so decoding can turn an object of one type into another.
     */
    private byte type;
    private String name = "";
    private Object value;

    private ByteObject(byte type, Object value) {
        this.type = type;
        this.value = value;
    }

    public ByteObject(boolean v) { this(TYPE_BOOL, v); }
    public ByteObject(byte v) { this(TYPE_BYTE, v); }
    public ByteObject(char v) { this(TYPE_CHAR, v); }
    public ByteObject(short v) { this(TYPE_SHORT, v); }
    public ByteObject(int v) { this(TYPE_INT, v); }
    public ByteObject(long v) { this(TYPE_LONG, v); }
    public ByteObject(float v) { this(TYPE_FLOAT, v); }
    public ByteObject(double v) { this(TYPE_DOUBLE, v); }
    public ByteObject(String v) { this(TYPE_STRING, v); }
    /**
     * Cloned, so later changes to the caller's array do not reach this object.
     */
    public ByteObject(byte[] v) { this(TYPE_ARRAY, v == null ? null : v.clone()); }

    public ByteObject(ByteObject bo) {
        // A byte[] value is cloned and any other value is shared; the name is copied as well.
        this(bo.type, bo.value instanceof byte[] ? ((byte[]) bo.value).clone() : bo.value);
        name = bo.name;
    }

    public ByteObject(String name, int v) { this(v); this.name = name; }
    public ByteObject(String name, byte[] v) { this(v); this.name = name; }
    public ByteObject(String name, String v) { this(v); this.name = name; }

    public String getName() { return name; }
    public byte getType() { return type; }
    public Object getValue() { return value; }
    /**
     * Stores the object as given, with no type check or copy; type is unchanged, so a String
     * stored in an int object reads back through getInt as 0.
     */
    public void setValue(Object v) { value = v; }

    public boolean isNeedSize() {
        return type == TYPE_STRING || type == TYPE_ARRAY;
    }

    private byte[] payload() {
        switch (type) {
            case TYPE_BOOL: return new byte[]{(byte) (getBool() ? 1 : 0)};
            case TYPE_BYTE: return new byte[]{getByte()};
            case TYPE_CHAR: return ByteBuffer.allocate(2).putChar(getChar()).array();
            case TYPE_SHORT: return ByteBuffer.allocate(2).putShort(getShort()).array();
            case TYPE_INT: return ByteBuffer.allocate(4).putInt(getInt()).array();
            case TYPE_LONG: return ByteBuffer.allocate(8).putLong(getLong()).array();
            case TYPE_FLOAT: return ByteBuffer.allocate(4).putFloat(getFloat()).array();
            case TYPE_DOUBLE: return ByteBuffer.allocate(8).putDouble(getDouble()).array();
            case TYPE_STRING: return value == null ? null : getString().getBytes(StandardCharsets.UTF_8);
            default: return getByteArray();
        }
    }

    // The type byte included.
    public int getSize() {
        // Fixed types count the type byte plus SIZES, so an int gives 1+4=5; Strings count UTF-8
        // bytes, so "ab" gives 1+4+2=7 and null gives 5.
        if (!isNeedSize())
            return 1 + SIZES[type];
        byte[] p = payload();
        return 1 + 4 + (p == null ? 0 : p.length);
    }

    public byte[] toBytes() {
        byte[] p = payload();
        // The length field holds the payload length, or -1 for a null String or array: an int 258
        // becomes 05 00 00 01 02 and "ab" becomes 09 00 00 00 02 61 62.
        byte[] size = isNeedSize() ? ByteBuffer.allocate(4).putInt(p == null ? -1 : p.length).array() : null;
        return bytesToMix(new byte[]{type}, size, p);
    }

    /**
     * Reads the layout toBytes writes. A fixed-size payload shorter than its type needs is
     * zero-padded.
     */
    public void fromBytes(byte[] data, int off) {
        type = data[off++];
        // Type 0 and types above ARRAY get length 0 and end with an empty byte[] as value.
        int len = SIZES.length > type ? SIZES[type] : 0;
        if (isNeedSize()) {
            // A length of -1 leaves p null, so the value becomes null.
            len = bytesToInt(data, off);
            off += 4;
        }
        byte[] p = null;
        if (len >= 0) {
            p = new byte[len];
            // Copies only the bytes present; if data ends early the rest stays zero, so an int
            // with only 00 01 left reads as 65536.
            System.arraycopy(data, off, p, 0, Math.max(0, Math.min(len, data.length - off)));
        }
        ByteBuffer b = p == null ? null : ByteBuffer.wrap(p);
        switch (type) {
            case TYPE_BOOL: value = p[0] != 0; break;
            case TYPE_BYTE: value = p[0]; break;
            case TYPE_CHAR: value = b.getChar(); break;
            case TYPE_SHORT: value = b.getShort(); break;
            case TYPE_INT: value = b.getInt(); break;
            case TYPE_LONG: value = b.getLong(); break;
            case TYPE_FLOAT: value = b.getFloat(); break;
            case TYPE_DOUBLE: value = b.getDouble(); break;
            case TYPE_STRING: value = p == null ? null : new String(p, StandardCharsets.UTF_8); break;
            default: value = p;
        }
    }

    public static int bytesToInt(byte[] data, int off) {
        // Big-endian; throws IndexOutOfBoundsException when fewer than 4 bytes follow off.
        return ByteBuffer.wrap(data, off, 4).getInt();
    }

    // Joins the pieces in order; null pieces are left out.
    public static byte[] bytesToMix(byte[] type, byte[] size, byte[] data) {
        int len = 0;
        for (byte[] a : new byte[][]{type, size, data})
            len += a == null ? 0 : a.length;
        ByteBuffer b = ByteBuffer.allocate(len);
        for (byte[] a : new byte[][]{type, size, data})
            if (a != null)
                b.put(a);
        return b.array();
    }

    /**
     * The argument only picks the overload and its value is ignored: checkType(0) asks for INT,
     * checkType((byte) 0) for BYTE.
     */
    public boolean checkType(boolean v) { return type == TYPE_BOOL; }
    public boolean checkType(byte v) { return type == TYPE_BYTE; }
    public boolean checkType(char v) { return type == TYPE_CHAR; }
    public boolean checkType(short v) { return type == TYPE_SHORT; }
    public boolean checkType(int v) { return type == TYPE_INT; }
    public boolean checkType(long v) { return type == TYPE_LONG; }
    public boolean checkType(float v) { return type == TYPE_FLOAT; }
    public boolean checkType(double v) { return type == TYPE_DOUBLE; }
    public boolean checkType(String v) { return type == TYPE_STRING; }
    public boolean checkType(byte[] v) { return type == TYPE_ARRAY; }

    private Number number() {
        // A Number as is, a Character as its code, a Boolean as 1 or 0, and anything else, null
        // included, as 0.
        return value instanceof Number ? (Number) value
                : value instanceof Character ? (int) (Character) value
                : value instanceof Boolean ? ((Boolean) value ? 1 : 0) : 0;
    }

    /**
     * Getters convert instead of checking the type: an int 300 gives getByte 44 and getBool true,
     * and an int 65 gives getChar 'A'.
     */
    public boolean getBool() { return value instanceof Boolean ? (Boolean) value : number().intValue() != 0; }
    public byte getByte() { return number().byteValue(); }
    public char getChar() { return value instanceof Character ? (Character) value : (char) number().intValue(); }
    public short getShort() { return number().shortValue(); }
    public int getInt() { return number().intValue(); }
    public long getLong() { return number().longValue(); }
    public float getFloat() { return number().floatValue(); }
    public double getDouble() { return number().doubleValue(); }
    public String getString() { return value == null ? null : value.toString(); }
    public byte[] getByteArray() { return value instanceof byte[] ? (byte[]) value : null; }

    @Override
    public String toString() {
        return "ByteObject{" + name + ",type=" + type + ",value="
                + (value instanceof byte[] ? java.util.Arrays.toString((byte[]) value) : value) + '}';
    }
}
