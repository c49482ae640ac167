/*
 * Read-only view of a document's information entries, looked up by their exact key name.
 */
package com.pspdfkit.document;

import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The document information entries (Title, Author, Subject, ...). */
public final class PSPDFDocumentMetadata {
    private final Map<String, String> entries;

    private PSPDFDocumentMetadata(Map<String, String> entries) {
        this.entries = entries;
    }

    public static PSPDFDocumentMetadata create(@Nullable Map<String, String> entries) {
        // Copies the caller's map into an unmodifiable one, so later changes to that map do not
        // show here. A null map becomes an empty one, so lookups return null instead of failing.
        return new PSPDFDocumentMetadata(entries == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(entries)));
    }

    @Nullable
    public String getTitle() {
        return entries.get("Title");
    }

    @Nullable
    public String get(String key) {
        return entries.get(key);
    }
}
