/*
 * Synchronizes the local documents table with the remote document list fetched through the API
 * client. onPerformSync loads both lists, sorts each by ascending document ID and passes them to
 * computeSyncOperations. That method walks them in one merge pass, emitting inserts, updates and
 * deletes for the documents and pages-info tables. The batch is then applied through the provider.
 * Image and PDF file deletions and read-issue changes happen while the operations are built,
 * before the batch is applied.
 */
package com.pritenix.core.adapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pritenix.core.PritenixPreferences;
import com.pritenix.core.data.model.PublishedDocument;
import com.pritenix.core.events.SyncFinishedEvent;
import com.pritenix.core.network.PritenixApiClientFactory;
import com.pritenix.core.provider.ProviderUris.DocumentsTable;
import com.pritenix.core.provider.ProviderUris.PagesInfosTable;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

	private static String tag = SyncAdapter.class.getSimpleName();

	public static String SYNC_FINISHED_TAG = "SYNC_FINISHED";

	private final AccountManager accountManager;
	private Context context;

	public SyncAdapter(Context context,	boolean autoInitialize) {
		super(context, autoInitialize);
		this.context = context;
		accountManager = AccountManager.get(context);
	}

	/**
	 * Used when the remote list is empty: it removes each local document without a stored PDF,
	 * whatever removeStoredData says.
	 */
	private ArrayList<ContentProviderOperation> buildDeleteOperations(List<PublishedDocument> localDocuments) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		for (PublishedDocument item : localDocuments) {
			if (!item.hasPdfDocumentFile()) {
				operations.addAll(buildRemoveOperations(item));
			}
		}
		return operations;
	}

	/**
	 * On the first load, inserted documents are added to the read-issues set, so KioskItemAdapter
	 * does not label them as new.
	 */
	private void updateReadIssue(PublishedDocument item, Boolean wasFirst) {
		if (wasFirst){
			HashSet<String> issueReadSet = PritenixPreferences.getReadIssues(this.getContext());
			issueReadSet.add(String.valueOf(item.getId()));
			PritenixPreferences.setReadIssues(this.getContext(), issueReadSet);
		}
	}

	private boolean hasNoPagesInfo(PublishedDocument localDoc) {
		return localDoc.getPagesInfo() == null;
	}

	private boolean isNewer(PublishedDocument localItem, PublishedDocument remoteItem) {
		return remoteItem.getUpdatedAt().after(localItem.getUpdatedAt());
	}

	/**
	 * Deletes the document's cover, feature and PDF files and drops its ID from the read-issues
	 * set at once. It returns two delete operations: one keyed by row ID for the documents table
	 * and one keyed by document ID for the pages-info table.
	 */
	private ArrayList<ContentProviderOperation> buildRemoveOperations(PublishedDocument localItem) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		Uri removeDocUri = Uri.withAppendedPath(
				DocumentsTable.getContentUri(), ("" + localItem.getId()));
		Uri removePagesInfoUri = Uri.withAppendedPath(
				PagesInfosTable.getContentUri(),
				("" + localItem.getDocumentId()));

		HashSet<String> readHashSet = PritenixPreferences.getReadIssues(this.getContext());
		readHashSet.remove(String.valueOf(localItem.getId()));
		PritenixPreferences.setReadIssues(this.getContext(), readHashSet);

		localItem.deleteCoverImage();
		localItem.deleteFeatureImage();
		localItem.deletePdfDocument();

		operations.add(ContentProviderOperation.newDelete(removeDocUri)
				.build());
		operations.add(ContentProviderOperation.newDelete(
				removePagesInfoUri).build());

		return operations;
	}

	/**
	 * Tests if remote and local document differ in minor attributes like the featured flag.
	 *
	 * @return true if object should be updated to contain the most current data
	 */
	private boolean needsUpdate(PublishedDocument local, PublishedDocument remote) {

		// True when the featured flag differs, or when the remote side has a featured timestamp
		// and the local one is missing or older; a remote with no timestamp is judged by the flag
		// alone.
		boolean statusCheck = local.isFeatured() != remote.isFeatured();
		boolean dateCheck = false;
		if(remote.getFeaturedUpdatedAt() != null) {
			dateCheck = isNewerRevision(local, remote);
		}

		return statusCheck || dateCheck;
	}

	private boolean hasDifferentStatus(PublishedDocument localDoc, PublishedDocument remoteDoc) {
		return localDoc.isShowInKiosk() != remoteDoc.isShowInKiosk();
	}

	/**
	 * Expects a non-null remote featured timestamp, which needsUpdate checks before calling this.
	 */
	private boolean isNewerRevision(PublishedDocument local, PublishedDocument remote) {
		return local.getFeaturedUpdatedAt() == null || remote.getFeaturedUpdatedAt().after(local.getFeaturedUpdatedAt());
	}

	/**
	 * Both lists must be sorted by ascending document ID. A remote ID below the current local one
	 * is inserted, equal IDs are compared and updated if needed, and a local ID below the current
	 * remote one is removed. For example, remote [1, 3, 4] and local [2, 3] insert 1, remove 2
	 * unless it keeps a PDF and removeStoredData is false, check 3, then insert 4 once the local
	 * list runs out.
	 */
	ArrayList<ContentProviderOperation> computeSyncOperations(List<PublishedDocument> remoteDocuments, List<PublishedDocument> localDocuments, boolean removeStoredData) {

		int localIndex = 0;
		int remoteIndex = 0;
		Log.i(tag, "SYNC: Sync DB.");
		// Read once before the loop; this flag, the migration flag and the force-delete flag are
		// all reset to false at the end of every call, whichever branch ran.
		Boolean wasFirst = PritenixPreferences.getLoadedDocumentsForFirstTime(this.getContext());
		ArrayList<ContentProviderOperation> syncOperations = new ArrayList<ContentProviderOperation>();

		if (remoteDocuments.isEmpty()) {
			syncOperations.addAll(buildDeleteOperations(localDocuments));
		}else{

			while (remoteIndex < remoteDocuments.size()) {
				PublishedDocument remoteDoc = remoteDocuments.get(remoteIndex);
				if (localIndex >= localDocuments.size()) {
					// no local documents left, insert the remaining remote ones
					syncOperations.add(ContentProviderOperation.newInsert(DocumentsTable.getContentUri()).withValues(remoteDoc.toContentValues()).build());
					syncOperations.add(ContentProviderOperation.newInsert(PagesInfosTable.getContentUri()).withValues(remoteDoc.getPagesInfo().toContentValues()).build());
					updateReadIssue(remoteDoc, wasFirst);
					remoteIndex++;
					continue;
				}

				PublishedDocument localItem = localDocuments.get(localIndex);

				// A local document without pages info is removed outright, and the same remote
				// document is then compared with the next local one.
				if (hasNoPagesInfo(localItem)) {
					syncOperations.addAll(buildRemoveOperations(localItem));
					localIndex++;
					continue;
				}

				Uri updateDocUri = Uri.withAppendedPath(DocumentsTable.getContentUri(), ("" + localItem.getId()));
				Uri updatePagesInfoUri = Uri.withAppendedPath(PagesInfosTable.getContentUri(), ("" + localItem.getDocumentId()));

				if (localItem.getPagesInfo() == null){
					Log.e(tag, "PagesInfo of document " + localItem.getDocumentId() + " became null somehow! Try to load from remote.");
					if(remoteDoc.getDocumentId() == localItem.getDocumentId())
						localItem.setPagesInfo(remoteDoc.getPagesInfo());
				}

				if (remoteDoc.getDocumentId() < localItem.getDocumentId()) {
					syncOperations.add(ContentProviderOperation.newInsert(DocumentsTable.getContentUri()).withValues(remoteDoc.toContentValues()).build());
					syncOperations.add(ContentProviderOperation.newInsert(PagesInfosTable.getContentUri()).withValues(remoteDoc.getPagesInfo().toContentValues()).build());
					updateReadIssue(remoteDoc, wasFirst);
					remoteIndex++;
				}
				else if (remoteDoc.getDocumentId() == localItem.getDocumentId()) {

					boolean contentNewer = isNewer(localItem, remoteDoc);
					boolean featuredChanged = needsUpdate(localItem, remoteDoc);
					boolean kioskStatusChanged = hasDifferentStatus(localItem, remoteDoc);
					// While the migration flag is set, every matched document is rewritten once,
					// even if nothing else changed.
					boolean migrationPending = PritenixPreferences.getNeedsUpdateAfterMigration(this.getContext());

					if (contentNewer || featuredChanged || kioskStatusChanged || migrationPending) {
						if(contentNewer){
							remoteDoc.setFeatureImagePath(localItem.getFeatureImagePath());
							if(localItem.hasCoverImageFile())
								localItem.deleteCoverImage();
							if(localItem.hasPdfDocumentFile()){
								localItem.deletePdfDocument();
							}
						}
						if(featuredChanged){
							if(localItem.isPdfFileExisting())
								localItem.deleteFeatureImage();
						}

						// Local file paths are copied onto the remote object, so the updated row
						// carries the local paths instead of whatever the remote object holds.
						remoteDoc.setFeatureImagePath(localItem.getFeatureImagePath());
						remoteDoc.setPdfDocumentPath(localItem.getPdfDocumentPath());
						remoteDoc.setCoverImagePath(localItem.getCoverImagePath());

						syncOperations.add(ContentProviderOperation.newUpdate(updateDocUri).withValues(remoteDoc.toContentValues()).build());
						syncOperations.add(ContentProviderOperation.newUpdate(updatePagesInfoUri).withValues(remoteDoc.getPagesInfo().toContentValues()).build());
					}
					remoteIndex++;
					localIndex++;
				}
				else if (remoteDoc.getDocumentId() > localItem.getDocumentId()) {
					// remove all local documents and pages info that are not in remote list
					if (!localItem.hasPdfDocumentFile() || removeStoredData) { // skip if has PDF document file stored and not force delete on sync
						syncOperations.addAll(buildRemoveOperations(localItem));
					}
					localIndex++;
				}

				// Once the last remote document is used, every leftover local document is removed
				// under the same PDF rule, because the outer loop ends with the remote list.
				if (remoteIndex == remoteDocuments.size()) {
					while (localIndex < localDocuments.size()) {
						PublishedDocument remainingItem = localDocuments.get(localIndex);
						if (!remainingItem.hasPdfDocumentFile() || removeStoredData) { // skip if has PDF document file stored and not force delete on sync
							syncOperations.addAll(buildRemoveOperations(remainingItem));
						}
						localIndex++;
					}
				}
			}
		}

		PritenixPreferences.setForceDeleteOnSync(this.getContext(), false);
		PritenixPreferences.setNeedsUpdateAfterMigration(this.getContext(), false);
		PritenixPreferences.setLoadedDocumentsForFirstTime(this.getContext(), false);
		Log.i(tag, "SYNC: Finished Sync DB.");
		return syncOperations;
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
							  ContentProviderClient provider, SyncResult syncResult) {
		Log.i(tag, "SYNC: Start");

		try {
			List<PublishedDocument> remoteDocuments = PritenixApiClientFactory.getClient(context).getPublishedDocuments().getDocuments();
			List<PublishedDocument> localDocuments = new ArrayList<PublishedDocument>();
			Log.i(tag, "SYNC: Fetched Remote Documents");
			// query all stored documents, ordered by priority ascending
			Cursor cursor = provider.query(DocumentsTable.getContentUri(), DocumentsTable.PROJECTION, null, null, "priority ASC");

			if (cursor != null) {
				while(cursor.moveToNext()) {
					PublishedDocument doc = PublishedDocument.fromCursor(cursor, context.getContentResolver());
					localDocuments.add(doc);
				}
				cursor.close();
			}

			// sort ascending by issue (document) ID
			Collections.sort(remoteDocuments, new RemoteDocumentComparator(this));
			// Local rows arrive ordered by priority, so this re-sort by document ID is what lines
			// them up with the remote list for the merge.
			Collections.sort(localDocuments, new LocalDocumentComparator(this));

			// Stored data is deleted when either the sync extras ask for it or the force-delete
			// preference is set; computeSyncOperations resets that preference before returning.
			boolean removeDownloadedIssues = extras.getBoolean("SYNC_EXTRAS_DELETE_ALL_DOWNLOADED_ISSUES", false) || PritenixPreferences.getForceDeleteOnSync(getContext());
			ArrayList<ContentProviderOperation> batchSyncOperations = computeSyncOperations(remoteDocuments, localDocuments, removeDownloadedIssues);

			// The batch is applied only after all file deletions and preference changes made while
			// building it have already happened.
			provider.applyBatch(batchSyncOperations);
			// The event is sticky, so a subscriber that registers after the sync still gets the
			// latest one.
			EventBus.getDefault().postSticky(new SyncFinishedEvent());
		} catch (Throwable e) {
			Log.e(tag, "Error while syncing documents.", e);
			// a soft error: the sync manager runs the sync again later
			syncResult.stats.numIoExceptions++;
		}
	}

}
