/*
 * Exposes the local documents and pages_infos SQLite tables through content URIs. onCreate first
 * sets the authority and URI codes, then creates the DatabaseHelper. Each CRUD method then uses
 * the matched URI code to pick a table and, where the code asks for it, one row or a permission
 * filter on documents. A write to a single row notifies that table's content URI. While applyBatch
 * runs on the calling thread, the whole batch shares one transaction and both tables are notified
 * once at the end.
 */
package com.pritenix.core.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pritenix.core.R;
import com.pritenix.core.helper.StringArrayUtils;

import java.util.ArrayList;

public class DocumentsContentProvider extends ContentProvider {

	private static final String TAG = DocumentsContentProvider.class.getSimpleName();
	
	/**
	 * Created in onCreate; the database itself opens on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	private DatabaseHelper databaseHelper = null;
	/**
	 * Static and rebuilt on every onCreate from the authority resource; codes 1 and 3 are the
	 * documents and pages_infos tables, 2 and 4 one row by numeric _id, and 5 to 7 permission
	 * filters on documents.
	 */
	private static UriMatcher uriMatcher;
	
	/**
	 * Set only inside applyBatch and only for its own thread, so insert, update and delete hold
	 * back their notifications while a batch runs there, while calls from other threads still
	 * notify.
	 */
	private final ThreadLocal<Boolean> batchInProgress = new ThreadLocal<Boolean>();
	
	/**
	 * Turns the row id from SQLiteDatabase.insert into the new row's URI; insert returns -1 on
	 * failure, which becomes an SQLException here. For example, id 12 inserted through
	 * .../documents gives .../documents/12.
	 */
	private Uri getInsertedUri(long result, Uri uri){
		if(result < 0){
			throw new SQLException("Problem while inserting into uri: " + uri);
		}
		
		Uri newUri = ContentUris.withAppendedId(uri, result);
		
		if(!isApplyingBatch()){
			getContext().getContentResolver().notifyChange(newUri, null);
		}
		
		return newUri;
	}
	
	private void configureUris(Context context) {

		String authority = context.getString(R.string.content_provider_authority);

		Log.i(TAG, "Configuring DocumentsContentProvider with authority: " + authority);

		ProviderUris.setAuthority(authority);
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI(ProviderUris.authority, "documents", 1);
		uriMatcher.addURI(ProviderUris.authority, "documents/#", 2);
		
		// # matches one numeric segment and * any single segment, so the permission in codes 5 and
		// 7, and each of the two in code 6, must fit in one path segment.
		uriMatcher.addURI(ProviderUris.authority, "documents/without_permission/*", 5);
		uriMatcher.addURI(ProviderUris.authority, "documents/include_exclude_permission/*/*", 6);
		uriMatcher.addURI(ProviderUris.authority, "documents/with_permission/*", 7);

		uriMatcher.addURI(ProviderUris.authority, "pages_infos", 3);
		uriMatcher.addURI(ProviderUris.authority, "pages_infos/#", 4);
	}
	
	private boolean isApplyingBatch(){
		// A thread with no value set counts as not batching.
		return (this.batchInProgress.get() != null) && this.batchInProgress.get().booleanValue();
	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {

		// The operations call back into this provider's insert, update and delete, which get the
		// same database from the helper and so run inside this transaction.
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		this.batchInProgress.set(true);
		db.beginTransaction();
		
		try {
			// If any operation throws, setTransactionSuccessful is skipped, endTransaction rolls
			// every operation back, and no notification is sent.
			ContentProviderResult[] result = super.applyBatch(operations);
			db.setTransactionSuccessful();
			getContext().getContentResolver().notifyChange(ProviderUris.DocumentsTable.getContentUri(), null);
			getContext().getContentResolver().notifyChange(ProviderUris.PagesInfosTable.getContentUri(), null);
			return result;
		} finally {
			// Cleared in finally so that a failed batch does not leave the thread's notifications
			// held back for later calls.
			this.batchInProgress.remove();
			db.endTransaction();
		}

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int result = 0;

		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		// Only single-row URIs can be deleted; the collection and permission URIs throw.
		switch (uriMatcher.match(uri)) {

		case 1:
			throw new IllegalArgumentException("Unsupported URI for delete: " + uri);

		case 2:
			result = db.delete("documents", "_id = ?", new String[]{uri.getLastPathSegment()});
			break;

		case 3:
			throw new IllegalArgumentException("Unsupported URI for delete: " + uri);

		case 4:
			result = db.delete("pages_infos", "_id = ?", new String[]{uri.getLastPathSegment()});
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Only codes 2 and 4 get this far, so anything but 4 means a documents row changed;
		// nothing is notified when no row matched.
		if(result > 0 && !isApplyingBatch()){
			getContext().getContentResolver().notifyChange(uriMatcher.match(uri) == 4 ? ProviderUris.PagesInfosTable.getContentUri() : ProviderUris.DocumentsTable.getContentUri(), null);
		}
		
		return result;
	}

	@Override
	public String getType(Uri uri) {

		String type = "";

		// Only the two collection URIs have a type; single-row and permission URIs throw here.
		switch (uriMatcher.match(uri)) {

		case 1:
			type = "vnd.android.cursor.dir/com.pritenix.core_documents";
			break;

		case 3:
			type = "vnd.android.cursor.dir/com.pritenix.core_pages_infos";
			break;

		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		return type;

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		Uri newUri = null;

		// New rows go in only through the collection URIs 1 and 3.
		if(uriMatcher.match(uri) == 1 || uriMatcher.match(uri) == 3){

			SQLiteDatabase db = databaseHelper.getWritableDatabase();

			if(uriMatcher.match(uri) == 1){

				long result = db.insert("documents", null, values);
				newUri = getInsertedUri(result, uri);
				
			}else if(uriMatcher.match(uri) == 3){
				
				long result = db.insert("pages_infos", null, values);
				newUri = getInsertedUri(result, uri);
				
			}

		}else{
			throw new IllegalArgumentException("Unsupported URI for insertion: " + uri);
		}

		return newUri;
	}

	@Override
	public boolean onCreate() {

		configureUris(this.getContext());

		databaseHelper = new DatabaseHelper(getContext());

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor cursor = null;

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		switch (uriMatcher.match(uri)) {

		case 1:

			qb.setTables("documents");

			// Documents default to ascending priority and pages_infos to newest _id first;
			// single-row and permission queries keep whatever order the caller gives.
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "priority ASC";
			}

			break;

		case 2:

			qb.setTables("documents");

			qb.appendWhere("_id = ");
			// The segment is added as a quoted string literal, giving for example _id = '5'.
			qb.appendWhereEscapeString(uri.getLastPathSegment());

			break;

		case 3:

			qb.setTables("pages_infos");

			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "_id DESC";
			}

			break;

		case 4:

			qb.setTables("pages_infos");

			qb.appendWhere("_id = ");
			qb.appendWhereEscapeString(uri.getLastPathSegment());

			break;
		
		case 5:
			qb.setTables("documents");
			// Each filter wraps the permission in StringArrayUtils.sepComma on both sides, so
			// permission a gives the pattern %<sep>a<sep>% and a row matches only when a stands
			// with a separator on each side in its permissions text.
			String p = uri.getLastPathSegment();
			// documents whose permission list does not contain the permission, or that have none
			qb.appendWhere("permissions NOT LIKE "
					+ DatabaseUtils.sqlEscapeString("%" + StringArrayUtils.sepComma + p + StringArrayUtils.sepComma + "%")
					+ " OR permissions IS NULL");
			break;
		case 6:
			qb.setTables("documents");
			
			// path is include_exclude_permission/[included permission]/[excluded permission]
			
			String excludePermission = uri.getLastPathSegment();
			// Example: documents/include_exclude_permission/a/b includes a and excludes b,
			// returning rows that lack b, rows that list a, and rows with no permissions at all.
			String includePermission = uri.getPathSegments().get(uri.getPathSegments().size() - 2);
			
			String sel = "permissions NOT LIKE "
					+ DatabaseUtils.sqlEscapeString("%" + StringArrayUtils.sepComma + excludePermission + StringArrayUtils.sepComma + "%")
					+ " OR permissions LIKE "
					+ DatabaseUtils.sqlEscapeString("%" + StringArrayUtils.sepComma + includePermission + StringArrayUtils.sepComma + "%")
					+ " OR permissions IS NULL";
			
			qb.appendWhere(sel);
			
			break;
		case 7:
			qb.setTables("documents");
			String permission = uri.getLastPathSegment();
			// Matches rows that list the permission, plus rows with null permissions, which every
			// filter here lets through.
			qb.appendWhere("permissions LIKE "
					+ DatabaseUtils.sqlEscapeString("%" + StringArrayUtils.sepComma + permission + StringArrayUtils.sepComma + "%")
					+ " OR permissions IS NULL");
			break;
			
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// The filter set with appendWhere is combined with the caller's selection and its
		// arguments.
		cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		// Observers are registered on the requested URI, while writes notify the table's content
		// URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		int result = 0;

		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		// As with delete, only single-row URIs may be updated.
		switch (uriMatcher.match(uri)) {

		case 1:
			throw new IllegalArgumentException("Only updating single documents is supported: " + uri);

		case 2:
			result = db.update("documents", values, "_id = ?", new String[]{uri.getLastPathSegment()});
			break;

		case 3:
			throw new IllegalArgumentException("Only updating single pages_infos is supported: " + uri);

		case 4:
			result = db.update("pages_infos", values, "_id = ?", new String[]{uri.getLastPathSegment()});
			break;

		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Same rule as delete: code 4 notifies pages_infos and code 2 documents, with nothing sent
		// while batching or when no row changed.
		if(result > 0 && !isApplyingBatch()){
			getContext().getContentResolver().notifyChange(uriMatcher.match(uri) == 4 ? ProviderUris.PagesInfosTable.getContentUri() : ProviderUris.DocumentsTable.getContentUri(), null);
		}
		
		return result;
	}

}
