package com.pspdfkit.document;

import android.support.annotation.NonNull;

/**
 * A document's bytes from a source of the app's own (memory, a stream, a server) instead of a file.
 * A provider that is also Parcelable survives the fragment's recreation.
 */
public interface DataProvider {
    /** The document's length in bytes. */
    long getSize();

    /** Up to size bytes starting at offset. */
    @NonNull
    byte[] read(long size, long offset);

    /** Names the document's content; page renders are cached under it. */
    @NonNull
    String getUid();
}
