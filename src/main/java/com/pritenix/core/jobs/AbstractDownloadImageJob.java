/*
 * Base job that downloads one document image, writes it as a JPEG under app files, sets the file
 * path on the document and pushes the document to the documents content provider. onRun runs
 * download, store, then clearQueued. Subclasses supply the download call, the path setter and the
 * queue mark to clear. onCancel also calls clearQueued, so the mark is released on success and
 * when the job is given up.
 */
package com.pritenix.core.jobs;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.pritenix.core.data.model.PublishedDocument;
import com.pritenix.core.helper.ImageType;
import com.pritenix.core.network.PritenixApiClientFactory;
import com.pritenix.core.network.PritenixClient;
import com.pritenix.core.provider.ProviderUris;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class AbstractDownloadImageJob extends Job {

    private String TAG = AbstractDownloadImageJob.class.getSimpleName();

    private Context context;

    private PublishedDocument document;

    public AbstractDownloadImageJob(PublishedDocument document, Context context) {
		// Priority 20, and the queue holds the job until a network connection is available.
		super(new Params(20).requireNetwork());

		this.document = document;
		this.context = context;
	}

    private void storeImage(Bitmap bitmap, PublishedDocument document, ImageType type) {
		File coverDirectory = new File(context.getFilesDir(), type.getDirectory());
		ensureDirectory(coverDirectory);

		// Adding the current time gives each download a new name, for example id 7 at time 1234
		// becomes 7-1234_cover.jpg.
		File imageFile = new File(coverDirectory, document.getId() + "-" + System.currentTimeMillis() + type.getPostfix());

		writeBitmap(bitmap, imageFile);
		setLocalPath(document, imageFile);

		// The row URI is the documents table URI with the id appended, updated from the document's
		// content values, which now include the new path.
		Uri updateUri = Uri.withAppendedPath(ProviderUris.DocumentsTable.getContentUri(), String.valueOf(document.getId()));
		context.getContentResolver().update(updateUri, document.toContentValues(), null, null);

	}

	private void writeBitmap(Bitmap bitmap, File imageFile) {
		//Write file
		try {
			FileOutputStream stream = new FileOutputStream(imageFile);
			// Quality 100 is the highest JPEG setting. The bitmap is recycled right after
			// compressing, so nothing may draw it afterwards.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			bitmap.recycle();
			stream.flush();
			stream.close();

		} catch (IOException e) {
			Log.e(TAG, "Error while writing file " + imageFile.getAbsolutePath(), e);
		}
	}

	private void ensureDirectory(File directory) {
		if (!directory.exists())
		{
			if(!directory.mkdirs())
			{
				Log.e(TAG, "Storage directory was not created!");
			}
		}

		directory.mkdirs();
	}

	protected abstract void clearQueued(PublishedDocument document);

    public abstract Bitmap downloadBitmap(PritenixClient client, PublishedDocument document);

	public abstract void setLocalPath(PublishedDocument document, File localFile);

	@Override
	public void onAdded() {

	}

	@Override
	protected void onCancel() {
		clearQueued(document);
	}

	@Override
	public void onRun() {


		Log.d(getClass().getName(), "Trying to download image for document " + document.getId());
		PritenixClient client = PritenixApiClientFactory.getClient(context);
        Bitmap image = this.downloadBitmap(client, document);
		storeImage(image, document, ImageType.COVER_IMAGE);

		clearQueued(document);

	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {

		Log.e(TAG, "An error occurred while downloading cover image for document with id " + document.getId(), throwable);
        return true;
	}

	@Override
	protected int getRetryLimit() {
		return 3;

	}
}
