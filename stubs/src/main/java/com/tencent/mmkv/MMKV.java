// Stand-in for MMKV (com.tencent:mmkv), whose AAR holds Android native libraries only and cannot
// load on the JVM. A small key-value store: each instance keeps its values in a properties file
// under <filesDir>/mmkv and writes the file on every change.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MMKV {
    private static final String DEFAULT_ID = "mmkv.default";
    private static final Map<String, MMKV> INSTANCES = new HashMap<>();
    private static String rootDir;

    private final File file;
    private final Properties values = new Properties();

    private MMKV(File file) {
        this.file = file;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
    }

    /**
     * Returns the root directory. A new call (a new Application) drops the open instances, so
     * values are read again from the files.
     */
    public static String initialize(Context context) {
        File root = new File(context.getFilesDir(), "mmkv");
        root.mkdirs();
        synchronized (INSTANCES) {
            rootDir = root.getAbsolutePath();
            INSTANCES.clear();
        }
        return rootDir;
    }

    public static MMKV defaultMMKV() {
        synchronized (INSTANCES) {
            if (rootDir == null) {
                throw new IllegalStateException("You should Call MMKV.initialize() first.");
            }
            MMKV kv = INSTANCES.get(DEFAULT_ID);
            if (kv == null) {
                kv = new MMKV(new File(rootDir, DEFAULT_ID));
                INSTANCES.put(DEFAULT_ID, kv);
            }
            return kv;
        }
    }

    /**
     * A null value removes the key, as MMKV does.
     */
    public synchronized boolean encode(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
        return save();
    }

    public synchronized boolean encode(String key, long value) {
        values.setProperty(key, Long.toString(value));
        return save();
    }

    public synchronized boolean encode(String key, int value) {
        return encode(key, (long) value);
    }

    public String decodeString(String key) {
        return decodeString(key, null);
    }

    public synchronized String decodeString(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    public synchronized long decodeLong(String key, long defaultValue) {
        String value = values.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int decodeInt(String key, int defaultValue) {
        return (int) decodeLong(key, defaultValue);
    }

    // Written to a temporary file first, so a failed write leaves the old file whole.
    private boolean save() {
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            values.store(out, null);
        } catch (IOException e) {
            return false;
        }
        return tmp.renameTo(file);
    }
}
