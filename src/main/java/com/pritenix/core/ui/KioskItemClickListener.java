/*
 * Forwards a grid tap to the host's OnArticleSelectedListener with the tapped document. A null
 * item at position 0 is treated as the header and replaced by the fragment's first permitted
 * document. The tap is ignored if no such document exists.
 */
package com.pritenix.core.ui;

import android.view.View;
import android.widget.AdapterView;

import com.pritenix.core.data.model.PublishedDocument;
import com.pritenix.core.ui.widget.HeaderGridView;

class KioskItemClickListener implements AdapterView.OnItemClickListener {
    final KioskFragment fragment;
    final HeaderGridView gridView;

    KioskItemClickListener(KioskFragment fragment, HeaderGridView gridView) {
        this.fragment = fragment;
        this.gridView = gridView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PublishedDocument document = (PublishedDocument) gridView.getAdapter().getItem(position);

        if (document == null && position == 0) {
            document = fragment.getFirstDocument();

            if (document == null) {
                return;
            }
        }

        fragment.listener.onArticleSelected(document, fragment.getActivity().getContentResolver());
    }
}
