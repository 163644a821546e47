package com.jalrator.rfidlib.comm;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a config string such as "TCP,ip=127.0.0.1,port=4001": items are separated by commas or
 * semicolons, the first item without '=' is the head, the others are key=value items.
 */
public class ParaBuilder {
    private String head = "";
    private final List<ParaItem> items = new ArrayList<>();

    public ParaBuilder(String cfg) {
        if (cfg == null)
            return;
        for (String part : cfg.split("[,;]")) {
            int eq = part.indexOf('=');
            if (eq >= 0)
                items.add(new ParaItem(part.substring(0, eq).trim(), part.substring(eq + 1).trim()));
            else if (head.isEmpty())
                head = part.trim();
        }
    }

    public String getHead() {
        return head;
    }

    // The item with this key, ignoring case; null when the key is missing.
    public ParaItem get(String key) {
        for (ParaItem item : items) {
            if (item.getKey().equalsIgnoreCase(key))
                return item;
        }
        return null;
    }

    @Override
    public String toString() {
        return "ParaBuilder{head=" + head + ",items=" + items + '}';
    }
}
