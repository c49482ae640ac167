// Stands in for the native PDF engine's disk file cache, over the app's CacheFileOperations.
package com.pspdfkit.framework.jni;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class FileCache {
    private final File root;
    private final long maxSize;
    private final CacheFileOperations files;
    /** Entry file path to its size, least recently used first. */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<>(16, 0.75f, true);
    private long size;

    FileCache(String root, long maxSize, CacheFileOperations files) {
        this.root = new File(root);
        this.maxSize = maxSize;
        this.files = files;
        File[] found = this.root.listFiles();
        if (found == null) return;
        Arrays.sort(found, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File f : found) {
            entries.put(f.getAbsolutePath(), f.length());
            size += f.length();
        }
    }

    private String path(String key) {
        return new File(root, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString()).getAbsolutePath();
    }

    public synchronized boolean hasEntry(String key) {
        return files.fileExists(path(key));
    }

    /** The entry's file; a RuntimeException when there is none. */
    public synchronized CacheFileRetrieveResult get(String key) {
        String path = path(key);
        if (!files.fileExists(path)) throw new RuntimeException("No cache entry for " + key);
        entries.get(path); // marks the entry as recently used
        return new CacheFileRetrieveResult(path);
    }

    /** Moves or copies the file into the cache under key, then drops the least recently used entries over the size. */
    public synchronized void put(String key, String filePath, CacheFilePutOptions options) throws IOException {
        String path = path(key);
        CacheFileOperationError error = options.moveFile ? files.moveFile(filePath, path) : files.copyFile(filePath, path);
        if (error.getIsError()) throw new IOException("Could not store " + filePath + " in the cache: " + error.getErrorDescription());
        Long old = entries.remove(path);
        long length = files.fileSize(path).getFileSize();
        size += length - (old == null ? 0 : old);
        entries.put(path, length);
        for (Iterator<Map.Entry<String, Long>> it = entries.entrySet().iterator(); size > maxSize && it.hasNext(); ) {
            Map.Entry<String, Long> eldest = it.next();
            if (eldest.getKey().equals(path)) continue;
            files.removeFile(eldest.getKey());
            size -= eldest.getValue();
            it.remove();
        }
    }

    public synchronized void clear() {
        for (String path : entries.keySet()) files.removeFile(path);
        entries.clear();
        size = 0;
    }
}
