/*
 * Feature variant of the download job. It fetches the bitmap through the client's feature call by
 * document id and stores the file's absolute path as the feature path. It then removes the
 * document from the feature queue object that ImageDownloadScheduler checks before scheduling.
 */
package com.pritenix.core.jobs;

import android.content.Context;
import android.graphics.Bitmap;

import com.pritenix.core.data.model.PublishedDocument;
import com.pritenix.core.helper.FeatureImageQueue;
import com.pritenix.core.network.PritenixClient;

import java.io.File;

public class DownloadFeatureImageJob extends AbstractDownloadImageJob {

    private String TAG = DownloadFeatureImageJob.class.getSimpleName();

    public DownloadFeatureImageJob(PublishedDocument document, Context context) {
        super(document, context);
    }

    @Override
    protected void clearQueued(PublishedDocument document) {
        FeatureImageQueue.getInstance().removeQueued(document);
    }

    @Override
    public Bitmap downloadBitmap(PritenixClient client, PublishedDocument document) {
        return client.getFeatureBitmap(document.getId());
    }

    @Override
    public void setLocalPath(PublishedDocument document, File localFile) {
        document.setFeatureImagePath(localFile.getAbsolutePath());
    }

}
