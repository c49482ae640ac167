/*
 * Derives a display state and price-button text for a PublishedDocument from app-wide singletons:
 * the read tracker, application data flags and values keyed by Play product id, and string
 * resources.
 */
package com.pritenix.core.data.model;

import com.pritenix.core.IssueReadTracker;
import com.pritenix.core.PritenixCoreApplication;
import com.pritenix.core.R;

public final class PublishedDocumentState {
    /**
     * A document the tracker marks as read reports LoadingDocument even when its PDF exists;
     * otherwise the presence of the local PDF file decides between the other two states.
     */
    public static State getState(PublishedDocument document) {
        if (IssueReadTracker.getInstance().isRead(document.getId())) {
            return State.LoadingDocument;
        }
        return document.hasPdfDocumentFile() ? State.DownloadedDocument : State.NoDocument;
    }

    /**
     * For a paid document, the owned flag takes precedence over any stored price, and without a
     * stored price the generic buy label is shown. A free document gets the free label whatever
     * the owned flag says.
     */
    public static String getPriceLabel(PublishedDocument document) {
        boolean alreadyOwned = PritenixCoreApplication.getInstance().isDataFlagSet(document.getGooglePlayProductId());
        if (document.isPaid() && alreadyOwned) {
            return PritenixCoreApplication.getInstance().getString(R.string.iab_document_owned);
        }
        if (document.isPaid()) {
            String price = PritenixCoreApplication.getInstance().getDataValue(document.getGooglePlayProductId());
            return price == null ? PritenixCoreApplication.getInstance().getString(R.string.price_button_title_buy) : price;
        }
        return PritenixCoreApplication.getInstance().getString(R.string.price_button_title_free);
    }

    public enum State {
        NoDocument,
        LoadingDocument,
        DownloadedDocument
    }
}
