package com.jalrator.rfidlib.comm;

import java.io.File;

/**
 * The caller's handle to a folder: settings stores and exported files are kept in it.
 */
public class Context {
    private final File dir;

    public Context(File dir) {
        this.dir = dir;
    }

    public File getExternalCacheDir() {
        if (!dir.isDirectory() && !dir.mkdirs())
            return null;
        return dir;
    }
}
