/*
 * Keeps one process-wide set of document ids, so a download is not scheduled a second time while
 * its mark is set. Callers ask isQueued, set the mark with markQueued, and clear it with
 * removeQueued so the id can be queued again; each call locks the instance.
 */
package com.pritenix.core.helper;

import com.pritenix.core.data.model.PublishedDocument;

import java.util.HashSet;
import java.util.Set;

/**
 * Marks of documents whose cover download is queued, by document id; shared by the scheduler and
 * the cover jobs, which run on other threads.
 */
public class CoverImageQueue {

    private static final CoverImageQueue instance = new CoverImageQueue();

    /**
     * Holds ids, not documents, so two document objects with the same id share one mark, and
     * marking twice keeps one entry.
     */
    private final Set<Integer> queued = new HashSet<>();

    public static CoverImageQueue getInstance() {
        return instance;
    }

    public synchronized boolean isQueued(PublishedDocument document) {
        return queued.contains(document.getId());
    }

    public synchronized void markQueued(PublishedDocument document) {
        queued.add(document.getId());
    }

    public synchronized void removeQueued(PublishedDocument document) {
        queued.remove(document.getId());
    }
}
