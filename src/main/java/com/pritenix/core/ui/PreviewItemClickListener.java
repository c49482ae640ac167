package com.pritenix.core.ui;

import android.view.View;

import it.sephiroth.android.library.widget.AdapterView;

/**
 * Simple click listener for the item in the preview bar
 */
class PreviewItemClickListener implements AdapterView.OnItemClickListener {

	private final PreviewActivity activity;

	PreviewItemClickListener(PreviewActivity owner) {
		activity = owner;
	}

	/**
	 * The page count is capped at 5 before the clicked position is passed. For example, 12 pages
	 * pass 5 and 3 pages pass 3.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// at most 5 preview items
		activity.goToPage(Math.min(activity.pageCount, 5), position);
	}
}
