/*
 * Cover variant of the download job. It fetches the bitmap through the client's cover call by
 * document id and stores the file's absolute path as the cover path. It then removes the document
 * from the cover queue object that ImageDownloadScheduler checks before scheduling.
 */
package com.pritenix.core.jobs;

import android.content.Context;
import android.graphics.Bitmap;

import com.pritenix.core.data.model.PublishedDocument;
import com.pritenix.core.helper.CoverImageQueue;
import com.pritenix.core.network.PritenixClient;

import java.io.File;

public class DownloadCoverImageJob extends AbstractDownloadImageJob {

    private String TAG = DownloadCoverImageJob.class.getSimpleName();

    public DownloadCoverImageJob(PublishedDocument document, Context context) {
        super(document, context);
    }

    @Override
    protected void clearQueued(PublishedDocument document) {
        CoverImageQueue.getInstance().removeQueued(document);
    }

    @Override
    public Bitmap downloadBitmap(PritenixClient client, PublishedDocument document) {
        return client.getCoverBitmap(document.getId());
    }

    @Override
    public void setLocalPath(PublishedDocument document, File localFile) {
        document.setCoverImagePath(localFile.getAbsolutePath());
    }
}
