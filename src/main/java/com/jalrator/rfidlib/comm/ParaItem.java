package com.jalrator.rfidlib.comm;

/**
 * One key=value item of a config string.
 */
public class ParaItem {
    private final String key;
    private final String value;

    public ParaItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getTextValue() {
        return value;
    }

    // Decimal, or hex with a 0x prefix.
    public int getIntValue() {
        return Integer.decode(value.trim());
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
