/*
 * Schedules background downloads of a document's cover and feature images and skips duplicates.
 * Each queue method first asks its queue object whether the document is already marked. If it is
 * not, the method marks it and hands a new download job to the application's job manager. The
 * job's clearQueued later removes the mark. While a job is pending, a second call for the same
 * document only logs and returns.
 */
package com.pritenix.core.helper;

import android.content.Context;
import android.util.Log;

import com.pritenix.core.PritenixCoreApplication;
import com.pritenix.core.data.model.PublishedDocument;
import com.pritenix.core.jobs.DownloadCoverImageJob;
import com.pritenix.core.jobs.DownloadFeatureImageJob;
import com.pritenix.core.network.PritenixApiClientFactory;
import com.pritenix.core.network.PritenixClient;

public class ImageDownloadScheduler {

    private static final String logTag = ImageDownloadScheduler.class.getSimpleName();

    private PritenixClient apiClient;

    private Context context;

    private FeatureImageQueue featureImageQueue;

    private CoverImageQueue coverImageQueue;

    public ImageDownloadScheduler(Context context) {
        this.context = context;
        this.apiClient = PritenixApiClientFactory.getClient(context);

        featureImageQueue = FeatureImageQueue.getInstance();
        coverImageQueue = CoverImageQueue.getInstance();
    }

    private boolean isCoverImageQueued(PublishedDocument document) {
        return coverImageQueue.isQueued(document);
    }

    private boolean isFeatureImageQueued(PublishedDocument document) {
        return featureImageQueue.isQueued(document);
    }

    /**
     * The mark is set before the job is added, so a repeated call made while the job is still
     * queued sees it and is skipped. The job gets the application instance, not this scheduler's
     * context.
     */
    public void queueCoverImageDownload(PublishedDocument document) {
        if (isCoverImageQueued(document)) {
            Log.i(logTag, "skipping cover image download for document with id: " + document.getDocumentId() + " because the download has already been queued.");
        } else {
            coverImageQueue.markQueued(document);
            PritenixCoreApplication.getInstance().getJobManager().addJobInBackground(new DownloadCoverImageJob(document, PritenixCoreApplication.getInstance()));
        }
    }

    public void queueFeatureImageDownload(PublishedDocument document) {
        if (isFeatureImageQueued(document)) {
            Log.i(logTag, "skipping feature image download for document with id: " + document.getDocumentId() + " because the download has already been queued.");
        } else {
            featureImageQueue.markQueued(document);
            PritenixCoreApplication.getInstance().getJobManager().addJobInBackground(new DownloadFeatureImageJob(document, PritenixCoreApplication.getInstance()));
        }
    }

}
