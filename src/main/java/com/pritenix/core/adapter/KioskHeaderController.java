/*
 * Keeps the kiosk header in step with the first permitted document. start registers an observer on
 * the documents table and refreshes the header. refreshHeader moves a second observer onto that
 * document's row, queues missing images, shows the header or hides it when no document remains.
 * View work is posted to the UI thread through helper runnables that share this class's
 * package-private fields.
 */
package com.pritenix.core.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.pritenix.core.data.model.DocumentQueries;
import com.pritenix.core.data.model.PublishedDocument;
import com.pritenix.core.helper.ImageDownloadScheduler;
import com.pritenix.core.provider.ProviderUris.DocumentsTable;
import com.pritenix.core.ui.widget.HeaderGridView;

public class KioskHeaderController {

    static final String TAG = KioskHeaderController.class.getSimpleName();

    /**
     * This is null whenever no header is attached to the grid.
     */
    View headerView;

    Activity activity;

    HeaderGridView gridView;

    public KioskHeaderController(Activity activity, HeaderGridView gridView) {
        this.activity = activity;
        this.gridView = gridView;
    }

    /**
     * Queues a download only for an image with no stored path, so a document that has a cover but
     * no feature image queues just the feature image.
     */
    private void triggerImageLoading(Activity activity, PublishedDocument doc) {
        Log.i(TAG, "triggerLoadingFeatureAndCoverImage");
        ImageDownloadScheduler helper = new ImageDownloadScheduler(activity);

        if (doc.getFeatureImagePath() == null) {
            helper.queueFeatureImageDownload(doc);
        }

        if (doc.getCoverImagePath() == null) {
            helper.queueCoverImageDownload(doc);
        }
    }

    /**
     * With notifyForDescendants false, this observer hears changes reported on the table URI
     * itself, not on individual row URIs.
     */
    private void registerDocumentObserver() {
        activity.getContentResolver().registerContentObserver(
                DocumentsTable.getContentUri(),
                false,
                documentObserver
        );
    }

    /**
     * Returns the first row of the permitted-documents query, or null when the query is empty; the
     * cursor is closed on both branches.
     */
    private PublishedDocument queryLatestDocument() {
        ContentResolver resolver = activity.getContentResolver();

        Cursor cursor = DocumentQueries.queryPermittedDocuments(activity);
        PublishedDocument result = null;
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            result = PublishedDocument.fromCursor(cursor, resolver);
            cursor.close();
        } else {
            cursor.close();
        }

        return result;
    }

    final void updateHeaderImage() {
        Log.i(TAG, "updateFeatureImageInHeader");
        activity.runOnUiThread(new FeatureImageUpdater(this));
    }

    final void refreshHeader() {
        ContentResolver resolver = activity.getContentResolver();
        // Unregistering first keeps headerImageObserver attached to a single row, because the
        // first permitted document can change between refreshes.
        resolver.unregisterContentObserver(headerImageObserver);

        PublishedDocument latest = queryLatestDocument();

        if (latest != null) {
            Uri docUri = Uri.withAppendedPath(DocumentsTable.getContentUri(), String.valueOf(latest.getId()));
            resolver.registerContentObserver(docUri, false, headerImageObserver);

            if (latest.getFeatureImagePath() == null) {
                triggerImageLoading(activity, latest);
            } else if (headerView == null) {
                updateHeaderImage();
            }
        } else {
            removeHeader();
        }
    }

    private void removeHeader() {
        if (headerView != null) {
            activity.runOnUiThread(new HeaderHideRunnable(this));
        }
    }


    /**
     * new Handler() binds to the constructing thread's Looper, so the controller must be created
     * on a thread that has one, and observer callbacks run there.
     */
    private ContentObserver documentObserver = new DocumentObserver(this, new Handler());


    private ContentObserver headerImageObserver = new HeaderImageObserver(this, new Handler());


    public void loadHeaderIfNeeded() {
        PublishedDocument latest = queryLatestDocument();
        if (latest != null) {
            if (latest.getFeatureImagePath() == null) {
                triggerImageLoading(activity, latest);
            } else {
                updateHeaderImage();
            }
        }
    }

    public void start() {
        registerDocumentObserver();
        refreshHeader();
    }

    public void stop() {
        ContentResolver resolver = activity.getContentResolver();
        resolver.unregisterContentObserver(documentObserver);
        resolver.unregisterContentObserver(headerImageObserver);
    }
}
