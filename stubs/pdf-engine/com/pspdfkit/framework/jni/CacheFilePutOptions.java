// Stands in for the native PDF engine's disk cache put options.
package com.pspdfkit.framework.jni;

public final class CacheFilePutOptions {
    final boolean moveFile;

    /** @param moveFile true to move the file into the cache, false to copy it. */
    public CacheFilePutOptions(boolean moveFile) {
        this.moveFile = moveFile;
    }
}
