/*
 * Turns an article selection from the kiosk list into a preview screen. onArticleSelected ignores
 * the resolver and passes the stored context and document to the static openPreview, which
 * LanguageChildClickListener also calls directly.
 */
package com.pritenix.core.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.pritenix.core.data.model.PublishedDocument;

/**
 * Handler for a selected article: opens the document in the {@link PreviewActivity}.
 */
class ArticleSelectionHandler implements KioskFragment.OnArticleSelectedListener {

	private Context context;

	public ArticleSelectionHandler(Context context) {
		this.context = context;
	}

	public static void openPreview(Context context, PublishedDocument document) {
		Intent intent = new Intent(context, PreviewActivity.class);
		// The cast puts the document in as a Parcelable extra, so a document that does not
		// implement Parcelable fails here with a ClassCastException.
		intent.putExtra("ARG_PUBLISHED_DOCUMENT", (Parcelable) document);
		context.startActivity(intent);
	}

	@Override
	public void onArticleSelected(PublishedDocument document, ContentResolver resolver) {
		openPreview(context, document);
	}
	
}
