/*
 * Handles taps in a document's popup menu. Row 0 posts a preview request on the default event bus,
 * and row 1 starts a PDF download or repeats one. Row 1 is decided by the state captured at
 * construction, so this listener does not see a later state change. Downloads go as background
 * jobs to the application's job manager, and every handled tap closes the popup.
 */
package com.pritenix.core.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

import com.pritenix.core.PritenixCoreApplication;
import com.pritenix.core.data.model.DocumentQueries;
import com.pritenix.core.data.model.PublishedDocument;
import com.pritenix.core.data.model.PublishedDocumentState;
import com.pritenix.core.events.OpenDocumentInPreviewEvent;
import com.pritenix.core.jobs.DownloadPDFJob;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

/**
 * Click listener for document selection popup menu items
 */
class DocumentMenuItemClickListener implements AdapterView.OnItemClickListener {

	private final KioskFragment owner;
	private final PublishedDocument document;
	private final ListPopupWindow popupWindow;
	private final PublishedDocumentState.State state;

	DocumentMenuItemClickListener(KioskFragment owner, PublishedDocument document, ListPopupWindow popupWindow, PublishedDocumentState.State state) {
		this.owner = owner;
		this.document = document;
		this.popupWindow = popupWindow;
		this.state = state;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0) {
			EventBus
					.getDefault()
					.post(new OpenDocumentInPreviewEvent(document));
			popupWindow.dismiss();
		} else if (position == 1 && state != PublishedDocumentState.State.LoadingDocument) {
			if (state == PublishedDocumentState.State.DownloadedDocument) {
				List<PublishedDocument> documents = Collections.singletonList(document);
				// When the link id is non-empty, the update covers every language version linked
				// to this document, not only the tapped one.
				if (document.getLanguageInfo() != null && document.getLanguageInfo().getLinkId() != null && !document.getLanguageInfo().getLinkId().isEmpty()) {
					documents = DocumentQueries.getLinkedDocuments(PritenixCoreApplication.getInstance().getContentResolver(), document.getLanguageInfo().getLinkId());
				}
				// Each document whose PDF the update removes is downloaded again.
				for (PublishedDocument updated : documents) {
					if (DocumentQueries.updateDocument(updated.getId())) {
						download(updated);
					}
				}
				popupWindow.dismiss();
			} else {
				download(document);
				popupWindow.dismiss();
			}
		}
	}

	private void download(PublishedDocument document) {
		PritenixCoreApplication
				.getInstance()
				.getJobManager()
				.addJobInBackground(new DownloadPDFJob(document.getId(), document.getName(), PritenixCoreApplication.getInstance()));
	}
}
