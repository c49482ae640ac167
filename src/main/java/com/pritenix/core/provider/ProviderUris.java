/*
 * Holds the content URIs for the documents and pages_infos tables, built from an authority given
 * at run time. setAuthority fills in the base URI and both table URIs; until it runs, every getter
 * returns null. The PROJECTION arrays list each table's columns for queries.
 */
package com.pritenix.core.provider;

import android.net.Uri;

public final class ProviderUris {

	public static String authority;
	private static Uri baseUri;
	public static Uri getBaseUri() {
		return baseUri;
	}
	
	public final static class DocumentsTable {

		private static Uri contentUri;
		public static Uri getContentUri() {
			return contentUri;
		}
		
		/**
		 * Holds the same 19 columns that DatabaseHelper creates for documents, though file_size
		 * comes earlier here than in the table.
		 */
		public static final String[] PROJECTION = new String[]{"_id", "document_id",
				"name", "description",
				"file_size", "cover_image_path",
				"paid", "play_product_id",
				"priority", "updated_at",
				"pdf_document_path", "featured",
				"feature_image_path", "show_in_kiosk",
				"featured_updated_at", "linked_tag",
				"language_tag", "language_title",
				"permissions"};

	}

	public final static class PagesInfosTable {

		private static Uri contentUri;
		public static Uri getContentUri() {
			return contentUri;
		}
		
		public static final String[] PROJECTION = new String[]{"_id", "page_count",
				"dimensions", "checksums",
				"sizes"};

	}

	public static void setAuthority(String authority){

		ProviderUris.authority = authority;
		ProviderUris.baseUri = Uri.parse("content://" + authority);


		DocumentsTable.contentUri = Uri.withAppendedPath(baseUri, "documents");
		PagesInfosTable.contentUri = Uri.withAppendedPath(baseUri, "pages_infos");
	}
}
