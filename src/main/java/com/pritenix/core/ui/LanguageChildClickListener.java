/*
 * Reacts to a tap on a language entry in the language dialog by mapping the tapped name back to
 * one of the linked documents.
 */
package com.pritenix.core.ui;

import android.view.View;
import android.widget.ExpandableListView;

import com.pritenix.core.data.model.PublishedDocument;

/**
 * Click listener for language list items
 */
class LanguageChildClickListener implements ExpandableListView.OnChildClickListener {

	private final LanguageDialogFragment owner;

	LanguageChildClickListener(LanguageDialogFragment owner) {
		this.owner = owner;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		final String childContent = (String) owner.adapter.getChild(groupPosition, childPosition);
		PublishedDocument document = owner.findDocumentByLanguageName(childContent);
		if (document != null) {
			// Picking the language already shown only closes the dialog. Any other pick finishes
			// the current activity and opens the preview for the chosen document.
			if (document.getLanguageInfo().getLanguageTag().equals(owner.languageTag)) {
				owner.dismiss();
			} else {
				owner.dismiss();
				owner.getActivity().finish();
				ArticleSelectionHandler.openPreview(owner.getActivity(), document);
			}
		}
		// The click counts as handled even when no document has the tapped name.
		return true;
	}
}
