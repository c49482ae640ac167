/*
 * Hands out read-only file descriptors for single-segment URIs under the authority from the
 * pdf_content_provider_authority resource. The segment is mapped to a file in the app's files
 * directory. onCreate sets the static authority and the matcher, and openFile resolves the name
 * through resolveInFilesDir before opening it. insert, query, update, delete and getType do no
 * work and return null or 0.
 */
package com.pritenix.core.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.pritenix.core.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves PDF files from the app's files directory through a ContentProvider
 */
public class PDFContentProvider extends ContentProvider {

	/**
	 * Public and static, set on each onCreate, and null until the provider has been created.
	 */
	public static String authority;
	private static final String TAG = PDFContentProvider.class.getSimpleName();

	private UriMatcher uriMatcher;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {

		authority = getContext().getString(R.string.pdf_content_provider_authority);
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		// * matches exactly one path segment, so nested paths get NO_MATCH and openFile throws.
		uriMatcher.addURI(authority, "*", 1);

		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {

		Log.v(TAG, "Called with uri: '" + uri + "'." + uri.getLastPathSegment());

		switch (uriMatcher.match(uri)) {
			case 1:
				// The file is opened read-only whatever mode the caller asks for.
				return ParcelFileDescriptor.open(resolveInFilesDir(uri), ParcelFileDescriptor.MODE_READ_ONLY);

			default:
				Log.v(TAG, "Unsupported uri: '" + uri + "'.");
				throw new FileNotFoundException("Unsupported uri: " + uri.toString());
		}
	}

	/**
	 * Canonical paths resolve .. and symbolic links, so a segment such as ../x that lands outside
	 * the files directory fails the prefix check. The added separator also rejects a sibling
	 * directory whose name merely starts with the base path.
	 */
	private File resolveInFilesDir(Uri uri) throws FileNotFoundException {
		File base = getContext().getFilesDir();
		String basePath;
		String filePath;
		try {
			basePath = base.getCanonicalPath();
			filePath = new File(base, uri.getLastPathSegment()).getCanonicalPath();
		} catch (IOException e) {
			throw new FileNotFoundException("Unsupported uri: " + uri.toString());
		}
		if (!filePath.startsWith(basePath + File.separator)) {
			throw new FileNotFoundException("Unsupported uri: " + uri.toString());
		}
		return new File(filePath);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
