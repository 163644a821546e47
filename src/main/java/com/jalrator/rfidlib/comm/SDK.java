package com.jalrator.rfidlib.comm;

import java.util.Arrays;

/**
 * Library-wide constants and the hex text helpers used in messages.
 */
public class SDK {
    public static final String TAG_CHARSET = "UTF-8";

    // Hex digits with no separator, e.g. "0A1B".
    public static String arrayToText(byte[] array) {
        return array == null ? "(null)" : dumpSimplyArray(array, "");
    }

    // Length and hex bytes, e.g. "[2]0A 1B".
    public static String dumpArray(byte[] array) {
        return array == null ? "(null)" : "[" + array.length + "]" + dumpSimplyArray(array, " ");
    }

    public static String dumpSimplyArray(byte[] array, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; array != null && i < array.length; i++) {
            if (i > 0)
                sb.append(sep);
            sb.append(String.format("%02X", array[i] & 0xFF));
        }
        return sb.toString();
    }

    // Cuts the array to at most maxLen bytes, keeping the first ones.
    public static byte[] checkArrayLen(byte[] array, int maxLen) {
        if (array == null || array.length <= maxLen)
            return array;
        return Arrays.copyOf(array, maxLen);
    }
}
