/*
 * A second singleton of the same id set: it inherits all three marking methods but has its own
 * set, so a cover mark never hides a feature image mark.
 */
package com.pritenix.core.helper;

/**
 * Marks of documents whose feature image download is queued, by document id; kept apart from the
 * cover marks, as the scheduler queues both images of a document.
 */
public class FeatureImageQueue extends CoverImageQueue {

    private static final FeatureImageQueue instance = new FeatureImageQueue();

    public static FeatureImageQueue getInstance() {
        return instance;
    }
}
