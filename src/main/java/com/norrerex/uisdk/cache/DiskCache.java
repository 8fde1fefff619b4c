package com.norrerex.uisdk.cache;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Text entries stored one file per key in a folder of the given directory. The folder is emptied
 * when the app version differs from the one that wrote it, and the least recently used entries are
 * deleted once the folder grows beyond maxSize bytes. Methods are synchronized, so reads and writes
 * from several threads never see a half-written file.
 */
public class DiskCache {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String VERSION_FILE = ".version";

    private File directory;
    private long maxSize;

    /**
     * Throws when the folder cannot be created or its version file cannot be written.
     */
    public DiskCache(File dir, int appVersion, int maxSize) throws IOException {
        this.directory = new File(dir, "norrerex_disk_cache");
        this.maxSize = maxSize;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        // Entries written by another app version may not match its classes, so they are dropped.
        File versionFile = new File(directory, VERSION_FILE);
        String version = String.valueOf(appVersion);
        if (!versionFile.exists() || !version.equals(read(versionFile))) {
            clear();
            write(versionFile, version);
        }
    }

    /**
     * Returns the text stored under key, or null when there is none. A read counts as a use, so the
     * entry moves to the back of the eviction order.
     */
    public synchronized String get(String key) throws IOException {
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return read(file);
    }

    /**
     * Replaces the entry under key, then trims the folder to maxSize.
     */
    public synchronized void put(String key, String value) throws IOException {
        write(fileFor(key), value);
        trimToSize();
    }

    /**
     * Deletes every entry; the version file stays.
     */
    public synchronized void clear() {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.getName().equals(VERSION_FILE)) {
                    file.delete();
                }
            }
        }
    }

    private void trimToSize() {
        File[] files = directory.listFiles();
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        // Oldest use first, so those go first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && size > maxSize; i++) {
            if (!files[i].getName().equals(VERSION_FILE)) {
                size -= files[i].length();
                files[i].delete();
            }
        }
    }

    /**
     * Keys hold user ids and other free text, so they are encoded into a safe file name.
     */
    private File fileFor(String key) throws UnsupportedEncodingException {
        return new File(directory, URLEncoder.encode(key, "UTF-8"));
    }

    private static String read(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        return new String(bytes, UTF_8);
    }

    private static void write(File file, String value) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(value.getBytes(UTF_8));
        } finally {
            out.close();
        }
    }
}
