/*
 * Thin adapter that forwards size and read calls straight to the wrapped DataProvider. It adds no
 * buffering or checks, so the provider's own handling of offsets and short reads applies
 * unchanged.
 */
package com.pspdfkit.framework.document;

import android.support.annotation.NonNull;

import com.pspdfkit.document.DataProvider;

/** Hands the engine a document's bytes from the app's DataProvider. */
public final class DataProviderSource {
    @NonNull private final DataProvider dataProvider;

    public DataProviderSource(@NonNull DataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public long getSize() {
        return dataProvider.getSize();
    }

    @NonNull
    public byte[] read(long size, long offset) {
        return dataProvider.read(size, offset);
    }
}
