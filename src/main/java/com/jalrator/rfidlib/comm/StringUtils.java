/*
 * Text helpers that turn hex text into bytes, zero-terminated bytes into text, and IP bytes to and
 * from dotted decimal text.
 */
package com.jalrator.rfidlib.comm;

import java.nio.charset.StandardCharsets;

public class StringUtils {
    // Hex text to bytes; white space between the digits is ignored ("BB 00 22" gives BB 00 22).
    public static byte[] String2Array(String text) {
        String hex = text.replaceAll("\\s", "");
        // An odd digit count drops the last digit, so "ABC" gives the single byte AB.
        byte[] array = new byte[hex.length() / 2];
        for (int i = 0; i < array.length; i++)
            array[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return array;
    }

    // The text up to the first zero byte.
    public static String makeStringNoZero(byte[] data) {
        int len = 0;
        while (len < data.length && data[len] != 0)
            len++;
        return new String(data, 0, len, StandardCharsets.UTF_8);
    }

    public static String IpToString(byte[] ip) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ip.length; i++)
            sb.append(i > 0 ? "." : "").append(ip[i] & 0xFF);
        return sb.toString();
    }

    public static byte[] IpFromString(String text) {
        String[] parts = text.split("\\.");
        byte[] ip = new byte[parts.length];
        for (int i = 0; i < parts.length; i++)
            ip[i] = (byte) Integer.parseInt(parts[i].trim());
        return ip;
    }
}
