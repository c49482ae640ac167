/*
 * Downloads one document's PDF into app-private storage as a background job. It reports progress
 * in a notification keyed by the document id and posts start and end events on the EventBus.
 * onAdded sets the id's read mark in IssueReadTracker. The copy loop checks that mark and stops
 * early if it was cleared, and the partial file is then deleted. Free documents are fetched
 * directly, while paid ones first trade stored session data for a download secret.
 */
package com.pritenix.core.jobs;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.pritenix.core.IssueReadTracker;
import com.pritenix.core.PritenixCoreApplication;
import com.pritenix.core.R;
import com.pritenix.core.data.model.DocumentQueries;
import com.pritenix.core.data.model.PublishedDocument;
import com.pritenix.core.data.model.SessionInfo;
import com.pritenix.core.events.PDFDownloadEndedEvent;
import com.pritenix.core.events.PDFDownloadStartedEvent;
import com.pritenix.core.network.PritenixApiClientFactory;
import com.pritenix.core.network.PritenixClient;
import com.pritenix.core.network.PritenixClientImpl;
import com.pritenix.core.provider.ProviderUris;
import com.pritenix.core.ui.PreviewActivity;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit.client.Response;

public class DownloadPDFJob extends Job {
    private Context context;

    private String TAG = DownloadPDFJob.class.getSimpleName();

    private Integer publishedDocumentId;

    private String documentName;

    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    private long contentLength = 0;

    private long downloadedBytes = 0;

    private long lastUpdateTimestamp = 0;

    public DownloadPDFJob(Integer publishedDocumentId, String documentName, Context context) {
        // Priority 10, and the job waits for network. The notification builder is made here so
        // onCancel and showResult can use it even if onRun never got far.
        super(new Params(10).requireNetwork());
        this.publishedDocumentId = publishedDocumentId;
        this.documentName = documentName;

        this.context = context;
        initNotificationManager();
        buildNotification();
    }

    private void initNotificationManager() {
        notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * progress is a percentage from 0 to 100 computed in onRun. Reusing the document id as the
     * notification id replaces the same notification each time.
     */
    private void updateProgress(long progress) {
        notificationBuilder.setProgress(100, (int)progress, false).setContentInfo((int) progress + "%");
        notificationManager.notify(publishedDocumentId, notificationBuilder.build());
    }

    /**
     * Turns the progress notification into a dismissible final one that opens PreviewActivity for
     * the document with its parent back stack. The document id is the request code, so each
     * document keeps its own PendingIntent.
     */
    private void showResult(String result, int drawable) {
        PublishedDocument publishedDocument = DocumentQueries.getDocumentById(publishedDocumentId);
        Intent resultIntent = new Intent(context, PreviewActivity.class);
        resultIntent.putExtra("ARG_PUBLISHED_DOCUMENT", (Parcelable) publishedDocument);

        PendingIntent resultPendingIntent = TaskStackBuilder.create(context)
                // Adds the back stack for the Intent
                .addNextIntentWithParentStack(resultIntent)
                        // Gets a PendingIntent containing the entire back stack
                .getPendingIntent(publishedDocumentId, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentText(result)
                .setContentInfo(null)
                .setOngoing(false)
                .setAutoCancel(true)
                .setSmallIcon(drawable)
                .setContentIntent(resultPendingIntent)
                .setProgress(0, 0, false);
        notificationManager.notify(publishedDocumentId, notificationBuilder.build());
    }


    /**
     * A null document saves nothing. If the provider reports zero rows updated, no row matched the
     * id, so the downloaded PDF is deleted rather than left unreferenced.
     */
    private void savePdfPath(String path, PublishedDocument publishedDocument) {
        if (publishedDocument != null) {

            publishedDocument.setPdfDocumentPath(path);

            Uri updateUri = Uri.withAppendedPath(ProviderUris.DocumentsTable.getContentUri(), publishedDocumentId + "");
            int result = context.getContentResolver().update(updateUri, publishedDocument.toContentValues(), null, null);
            Log.i("", "Document Updated: " + result);
            if (result == 0) {
                Log.w("", "Document Not updated. Delete PDF. ");
                publishedDocument.deletePdfDocument();
            }
        }
    }

    /**
     * Starts as an ongoing notification with an indeterminate bar. showStarted later switches it
     * to a determinate bar at 0%.
     */
    private void buildNotification() {
        String result = context.getString(R.string.starting_download);

        notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentTitle(documentName)
                .setContentText(result)
                .setProgress(100, 0, true)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notification_download);
    }
    private void showStarted() {
        String result = context.getResources().getString(R.string.download_in_progress);

        notificationBuilder.setProgress(100, 0, false)
                .setContentText(result)
                .setContentInfo(0 + "%");
        notificationManager.notify(publishedDocumentId, notificationBuilder.build());
    }

    /**
     * Returns the first row the provider gives for this id, or null when the cursor is empty.
     */
    private PublishedDocument loadDocument() {


        Uri documentUri = Uri.withAppendedPath(ProviderUris.DocumentsTable.getContentUri(), publishedDocumentId + "");

        Cursor c = null;

        c = context.getContentResolver().query(documentUri, ProviderUris.DocumentsTable.PROJECTION, null, null, "priority ASC");

        PublishedDocument publishedDocument = null;
        if (c != null && c.moveToFirst()) {
            publishedDocument = PublishedDocument.fromCursor(c, null);
        }

        c.close();

        return publishedDocument;
    }

    /**
     * True only when a row exists and its document reports an existing PDF file. In that case
     * onRun skips the whole download.
     */
    private boolean isDownloaded() {
        Uri documentUri = Uri.withAppendedPath(ProviderUris.DocumentsTable.getContentUri(), publishedDocumentId + "");

        Cursor c = null;

        c = context.getContentResolver().query(documentUri, ProviderUris.DocumentsTable.PROJECTION, null, null, "priority ASC");
        if (c != null && c.moveToFirst()) {
            PublishedDocument document = PublishedDocument.fromCursor(c, null);
            c.close();
            return document.hasPdfDocumentFile();

        }

        c.close();
        return false;
    }

    @Override
    public void onAdded() {
        // This runs when the job enters the queue, before onRun, so the mark is in place when the
        // loop first checks it.
        IssueReadTracker.getInstance().markRead(publishedDocumentId);
    }

    @Override
    protected void onCancel() {

        // Because shouldReRunOnThrowable returns false, any error from onRun ends here with no
        // retry: an error notification and a failed end event.
        showResult(context.getString(R.string.notification_download_error), android.R.drawable.stat_notify_error);
        EventBus.getDefault().post(new PDFDownloadEndedEvent(publishedDocumentId, null, false));
    }

    @Override
    public void onRun() throws IOException {
        if (!isDownloaded()) {
            EventBus.getDefault().post(new PDFDownloadStartedEvent(publishedDocumentId));

            showStarted();

            PritenixClient client = PritenixApiClientFactory.getClient(context);

            Response pdfDocument = null;
            PublishedDocument publishedDocument = loadDocument();
            if (!publishedDocument.isPaid()) {
                pdfDocument = client.getPdf(publishedDocumentId);
            } else {
                // For paid documents, the secret from requestDownloadToken is stored under the
                // product id via setDataValue and then passed to the purchased-PDF request.
                String productId = publishedDocument.getGooglePlayProductId();

                SessionInfo info = PritenixCoreApplication.getInstance().getOrCreateData(productId);
                if (info.getEmail() == null || info.getRefreshToken() == null) {
                    Log.e(TAG, "Trying to download a paid document with id " + productId + " but purchase info is missing!");
                }

                String secret = PritenixClientImpl.getInstance(PritenixCoreApplication.getInstance()).requestDownloadToken(info.getEmail(), info.getRefreshToken()).getSecret();
                PritenixCoreApplication.getInstance().setDataValue(productId, secret);
                pdfDocument = client.getPurchasedPdf(publishedDocumentId, productId, secret);
            }

            // contentLength comes from the response body and is the divisor of the progress
            // percentage.
            contentLength = pdfDocument.getBody().length();
            InputStream is = pdfDocument.getBody().in();
            // The document is loaded again for its PDF file name. This copy is the one later saved
            // with the path.
            PublishedDocument loadedDocument = loadDocument();

            String fileName = loadedDocument.getPdfFileName();

            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            int read = 0;
            byte[] buffer = new byte[8096];
            boolean documentIsDeleted = false;
            while ((read = is.read(buffer)) > 0) {
                downloadedBytes += read;
                // Multiplying before dividing keeps integer division from truncating. For example,
                // 4000 of 8000 bytes gives 400000 / 8000 = 50.
                long progress = downloadedBytes * 100 / contentLength;
                long now = System.currentTimeMillis();

                // The mark check and the notification update both run at most once per 500 ms.
                // lastUpdateTimestamp starts at 0, so the first chunk always triggers them.
                if ((now - lastUpdateTimestamp) > 500) {
                    documentIsDeleted = !IssueReadTracker.getInstance().isRead(publishedDocumentId);
                    if (documentIsDeleted) {
                        // Breaking before fos.write discards the chunk just read. The partial file
                        // is removed after the loop.
                        break;
                    }

                    updateProgress(progress);
                    lastUpdateTimestamp = now;
                }

                fos.write(buffer, 0, read);
            }
            fos.close();
            is.close();

            // openFileOutput writes into getFilesDir, so this path names the same file.
            String path = context.getFilesDir() + "/" + fileName;
            File pdfFile = new File(path);
            if (!documentIsDeleted) {
                if (pdfFile.exists()) {
                    savePdfPath(path, loadedDocument);
                    EventBus.getDefault().post(new PDFDownloadEndedEvent(publishedDocumentId, path, true));
                } else {
                    EventBus.getDefault().post(new PDFDownloadEndedEvent(publishedDocumentId, null, false));
                }
            } else {
                if (pdfFile.exists()) {
                    pdfFile.delete();
                }
                EventBus.getDefault().post(new PDFDownloadEndedEvent(publishedDocumentId, null, false));
            }

            // The read mark is cleared whichever branch ran above.
            IssueReadTracker.getInstance().markUnread(publishedDocumentId);

            showResult(context.getResources().getString(R.string.download_complete), R.drawable.ic_stat_ic_notification_check);
        }

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        Log.e(TAG, "An Download error occurred: " + throwable.getLocalizedMessage());
        IssueReadTracker.getInstance().markUnread(publishedDocumentId);

        return false;
    }
}
