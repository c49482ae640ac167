/*
 * Orders local documents by ascending document ID, the order SyncAdapter's merge pass needs for
 * its local list.
 */
package com.pritenix.core.adapter;

import com.pritenix.core.data.model.PublishedDocument;

import java.util.Comparator;

class LocalDocumentComparator implements Comparator<PublishedDocument> {
    final SyncAdapter syncAdapter;

    LocalDocumentComparator(SyncAdapter syncAdapter) {
        this.syncAdapter = syncAdapter;
    }

    /**
     * The sign of the difference sets the order: IDs 3 and 5 give -2, so document 3 sorts first.
     */
    public int compareIssue(PublishedDocument doc1, PublishedDocument doc2) {
        return doc1.getDocumentId() - doc2.getDocumentId();
    }

    @Override
    public int compare(PublishedDocument doc1, PublishedDocument doc2) {
        return compareIssue(doc1, doc2);
    }
}
