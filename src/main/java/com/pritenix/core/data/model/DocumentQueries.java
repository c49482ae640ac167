/*
 * Static helpers that query the documents content provider through a ContentResolver and turn rows
 * into PublishedDocument objects. Permission filters are not SQL conditions but path segments
 * added to the documents URI, mostly by buildPermissionUri. The selection then compares one column
 * (paid, featured, show_in_kiosk or linked_tag) with "1" or a tag. Every query sorts by priority
 * ascending. Methods that return a Cursor leave closing it to the caller, while the ones that
 * build documents or answer yes or no close their own. updateDocument reloads a row by id, deletes
 * its PDF file and writes the row back.
 */
package com.pritenix.core.data.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.pritenix.core.PritenixConfig;
import com.pritenix.core.PritenixCoreApplication;
import com.pritenix.core.PritenixPreferences;
import com.pritenix.core.provider.ProviderUris;

import java.util.ArrayList;

/**
 * Defines queries for published documents.
 */
public abstract class DocumentQueries {
    private static final String TAG = DocumentQueries.class.getSimpleName();

    /**
     * @return Cursor of paid documents
     */
    public static Cursor queryPaidDocuments(ContentResolver contentResolver, String permission) {
        Uri contentUri;

        // A null or empty permission means no path filter. Otherwise this builds the same
        // without_permission/ path that buildPermissionUri makes for an exclude-only call, so
        // permission "pro" gives .../without_permission/pro.
        if (permission != null && permission.length() != 0) {
            contentUri = Uri.withAppendedPath(ProviderUris.DocumentsTable.getContentUri(), "without_permission/" + permission);
        } else {
            contentUri = ProviderUris.DocumentsTable.getContentUri();
        }

        String[] projection = ProviderUris.DocumentsTable.PROJECTION;
        // The single argument is the string "1", so the selection keeps only rows whose paid
        // column equals 1.
        String[] whereClause = {String.valueOf(1)};

        Log.d(TAG, contentUri.toString());
        // ContentResolver.query may return null. A non-null cursor belongs to the caller, who must
        // close it.
        Cursor cursor = contentResolver.query(contentUri, projection, "paid = ?", whereClause, "priority ASC");
        return cursor;
    }

    /**
     * Same pattern as the paid query, but it filters on the featured column and can take an
     * include permission, an exclude permission or both.
     */
    public static Cursor queryFeaturedDocuments(ContentResolver contentResolver, String includePermission, String excludePermission) {
        Uri contentUri;
        contentUri = buildPermissionUri(includePermission, excludePermission);

        String[] projection = ProviderUris.DocumentsTable.PROJECTION;
        String[] whereClause = {String.valueOf(1)};

        Log.d("DatabaseHelper", contentUri.toString());
        Cursor cursor = contentResolver.query(contentUri, projection, "featured = ?", whereClause, "priority ASC");
        return cursor;
    }

    /**
     * Permissions come from the stored preferences, and the language rules from PritenixConfig. The
     * result is wrapped so that callers only see the documents allowed by those rules.
     */
    public static Cursor queryPermittedDocuments(Context context) {

        // LanguageFilteredCursor rescans this cursor on every getCount and move. Closing the
        // returned wrapper also closes this cursor, because CursorWrapper passes close through.
        Cursor cursor = queryFeaturedDocuments(context.getContentResolver(),
                PritenixPreferences.getIncludeDocumentsWithPermission(context),
                PritenixPreferences.getExcludeDocumentsWithPermission(context));
        return new LanguageFilteredCursor(cursor,
                PritenixConfig.getInstance().getPreferredLanguage(),
                PritenixConfig.getInstance().getFallbackLanguage(),
                PritenixConfig.getInstance().getShowAnyLocalizedDocumentIfThereIsNoFallback(),
                PritenixConfig.getInstance().getShowUnlocalizedDocuments());
    }

    /**
     * Builds the documents URI filtered by the included and/or excluded permission.
     */
    private static Uri buildPermissionUri(String includePermission, String excludePermission) {
        Uri contentUri;
        // The order of checks matters. Both values set gives include_exclude_permission/a/b. Only
        // include "a" gives with_permission/a. Only exclude "b" gives without_permission/b. Null
        // or empty for both leaves the plain URI.
        if((includePermission != null && includePermission.length() > 0) && (excludePermission != null && excludePermission.length() > 0)) {
            contentUri = Uri.withAppendedPath(ProviderUris.DocumentsTable.getContentUri(), "include_exclude_permission/"+includePermission+"/"+excludePermission);
        } else if(includePermission != null && includePermission.length() > 0) {
            contentUri = Uri.withAppendedPath(ProviderUris.DocumentsTable.getContentUri(), "with_permission/"+includePermission);
        } else if(excludePermission != null && excludePermission.length() > 0) {
            contentUri = Uri.withAppendedPath(ProviderUris.DocumentsTable.getContentUri(), "without_permission/"+excludePermission);
        } else {
            contentUri = ProviderUris.DocumentsTable.getContentUri();
        }
        return contentUri;
    }

    /**
     * Returns null when the query gives no cursor or no rows. Only the first row is read, and the
     * cursor is closed in both cases.
     */
    public static PublishedDocument getDocumentById(Integer documentId) {
        ContentResolver contentResolver = PritenixCoreApplication.getInstance().getContentResolver();
        PublishedDocument document = null;

        Cursor documentCursor = queryDocumentCursorById(documentId);
        if (documentCursor != null && documentCursor.moveToFirst()) {
            document = PublishedDocument.fromCursor(documentCursor, contentResolver);
        }
        if (documentCursor != null) {
            documentCursor.close();
        }
        return document;
    }


    /**
     * Same as the featured query, but it selects rows whose show_in_kiosk column equals 1.
     */
    public static Cursor queryKioskDocuments(ContentResolver contentResolver, String includePermission, String excludePermission) {
        Uri contentUri;

        contentUri = buildPermissionUri(includePermission, excludePermission);

        String[] projection = ProviderUris.DocumentsTable.PROJECTION;
        String[] whereClause = {String.valueOf(1)};

        Log.d(TAG, contentUri.toString());
        Cursor cursor = contentResolver.query(contentUri, projection, "show_in_kiosk = ?", whereClause, "priority ASC");
        return cursor;
    }

    public static Cursor queryDocumentCursorById(Integer documentId) {
        ContentResolver contentResolver = PritenixCoreApplication.getInstance().getContentResolver();
        Cursor cursor = null;

        // Concatenation turns the id into its decimal text, so 42 gives .../42. No selection is
        // passed, so the row is chosen by this path alone.
        Uri contentUri = Uri.withAppendedPath(ProviderUris.DocumentsTable.getContentUri(), "" + documentId);
        cursor = contentResolver.query(contentUri, ProviderUris.DocumentsTable.PROJECTION, null, null, "priority ASC");
        return cursor;
    }

    /**
     * Reads every row that shares the tag, in priority order, into a list and closes the cursor
     * before returning.
     */
    public static ArrayList<PublishedDocument> getLinkedDocuments(ContentResolver contentResolver, String linkedTag) {
        Cursor cursor = queryByLinkedTag(contentResolver, linkedTag);

        // The cursor is placed on row 0 first. That row is read outside the loop and moveToNext
        // reads the rest, so a 3-row cursor gives 3 documents and an empty one gives an empty
        // list.
        cursor.moveToFirst();
        ArrayList<PublishedDocument> documentsOfIssue = new ArrayList<>(cursor.getCount());
        if (cursor.getCount() > 0) {
            PublishedDocument publishedDocument = PublishedDocument.fromCursor(cursor, contentResolver);
            documentsOfIssue.add(publishedDocument);
            while (cursor.moveToNext()) {
                publishedDocument = PublishedDocument.fromCursor(cursor, contentResolver);
                documentsOfIssue.add(publishedDocument);
            }
        }
        cursor.close();
        return documentsOfIssue;
    }

    /**
     * Returns true only if every linked document updates. When no documents carry the tag, the
     * loop never runs and the result stays true.
     */
    public static boolean updateAllDocuments(ContentResolver contentResolver, String linkedTag) {
        ArrayList<PublishedDocument> documents = getLinkedDocuments(contentResolver, linkedTag);
        boolean allUpdated = true;
        for (PublishedDocument document : documents) {
            // every document is updated, even after a failure
            allUpdated = updateDocument(document.getId()) && allUpdated;
        }
        return allUpdated;
    }

    /**
     * Returns false when no document has this id or it has no PDF file. Otherwise it returns true
     * unless the write-back fails.
     */
    public static boolean updateDocument(Integer documentId) {
        ContentResolver contentResolver = PritenixCoreApplication.getInstance().getContentResolver();
        PublishedDocument document = getDocumentById(documentId);
        boolean success = false;
        if (document != null) {
            if (document.hasPdfDocumentFile()) {
                success = true;

                document.deletePdfDocument();

                // Persist the document after its PDF file was deleted
                Uri contentUri = Uri.withAppendedPath(ProviderUris.DocumentsTable.getContentUri(),"" + documentId);
                // Exactly one row must change. A count of 0 or more than 1 makes the result false,
                // even though the PDF file was already deleted above.
                if (contentResolver.update(contentUri, document.toContentValues(), null, null) != 1) {
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Only the row count is used. The cursor is closed before the result is returned.
     */
    public static boolean hasLinkedDocuments(ContentResolver contentResolver, String linkedTag) {
        Cursor cursor = queryByLinkedTag(contentResolver, linkedTag);
        boolean hasLinkedDocuments = cursor.getCount() > 0;
        cursor.close();
        return hasLinkedDocuments;
    }

    /**
     * Uses the plain documents URI with no permission segment and matches linked_tag exactly, with
     * the tag as a bound argument.
     */
    private static Cursor queryByLinkedTag(ContentResolver contentResolver, String linkedTag) {
        Uri contentUri = ProviderUris.DocumentsTable.getContentUri();
        String[] projection = ProviderUris.DocumentsTable.PROJECTION;
        String whereClause = "linked_tag = ?";
        String[] whereClauseArgs = {linkedTag};
        String orderBy = "priority ASC";
        Log.d(TAG, contentUri.toString());
        Cursor cursor = contentResolver.query(contentUri, projection, whereClause, whereClauseArgs, orderBy);
        return cursor;
    }
}
