package com.jalrator.rfidlib.comm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A settings store named by its constructor, kept as a properties file in the Context's folder.
 * The write flag makes one readWrite call either save or load; each value is passed in and the
 * returned value is assigned back. Keys live in the scope built by nested push and pop calls.
 * Writes are saved to the file at once outside any scope, or when the outermost scope is popped.
 */
public class SetupReadWrite {
    private final boolean write;
    private final File file;
    private final Properties store = new Properties();
    private final List<String> scope = new ArrayList<>();

    public SetupReadWrite(Context context, boolean write, String name) {
        this.write = write;
        File dir = context == null ? null : context.getExternalCacheDir();
        file = dir == null ? null : new File(dir, name + ".properties");
        if (file != null && file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                store.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isWrite() {
        return write;
    }

    public void push(String key) {
        scope.add(key);
    }

    public void pop() {
        if (!scope.isEmpty())
            scope.remove(scope.size() - 1);
        if (write && scope.isEmpty())
            save();
    }

    private String key(String name) {
        return String.join("/", scope) + "/" + name;
    }

    // Returns the text to convert when loading a stored value, or null to keep the given one.
    private String rw(String name, String text) {
        if (write) {
            if (text == null)
                store.remove(key(name));
            else
                store.setProperty(key(name), text);
            if (scope.isEmpty())
                save();
            return null;
        }
        return store.getProperty(key(name));
    }

    private void save() {
        if (file == null)
            return;
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int readWrite(String name, int value) {
        String s = rw(name, Integer.toString(value));
        return s == null ? value : Integer.parseInt(s);
    }

    public Integer readWrite(String name, Integer value) {
        String s = rw(name, value == null ? null : value.toString());
        return s == null ? value : Integer.valueOf(s);
    }

    public long readWrite(String name, long value) {
        String s = rw(name, Long.toString(value));
        return s == null ? value : Long.parseLong(s);
    }

    public short readWrite(String name, short value) {
        String s = rw(name, Short.toString(value));
        return s == null ? value : Short.parseShort(s);
    }

    public byte readWrite(String name, byte value) {
        String s = rw(name, Byte.toString(value));
        return s == null ? value : Byte.parseByte(s);
    }

    public boolean readWrite(String name, boolean value) {
        String s = rw(name, Boolean.toString(value));
        return s == null ? value : Boolean.parseBoolean(s);
    }

    public String readWrite(String name, String value) {
        String s = rw(name, value);
        return s == null ? value : s;
    }

    public byte[] readWrite(String name, byte[] value) {
        String s = rw(name, value == null ? null : SDK.dumpSimplyArray(value, ""));
        return s == null ? value : StringUtils.String2Array(s);
    }

    /**
     * An object's settings are nested under its own key.
     */
    public <T extends ISettingEven> T readWrite(String name, T obj) {
        if (obj != null) {
            push(name);
            obj.OnSetupUpdate(this);
            pop();
        }
        return obj;
    }
}
