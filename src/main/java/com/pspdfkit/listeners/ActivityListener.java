package com.pspdfkit.listeners;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pspdfkit.configuration.activity.PSPDFKitActivityConfiguration;
import com.pspdfkit.document.PSPDFDocument;

/**
 * Activity listener that is used to get notified of certain activity related events.
 */
public interface ActivityListener {

    /**
     * Called by the activity when a document fails to load.
     *
     * @param exception details about document loading failure.
     */
    void onDocumentLoadFailed(Throwable exception);

    /**
     * Called when document is successfully loaded.
     *
     * @param document instance that represents loaded document.
     */
    void onDocumentLoaded(@NonNull PSPDFDocument document);

    /**
     * When called by the activity, the showing UI elements like toolbar and actionbar must
     * be displayed / hidden.
     *
     * @param visible <code>false</code> if the UI elements must be hidden.
     *                <code>true</code> if the UI elements must be made visible.
     */
    void onToggleActionbarVisibility(boolean visible);

    /**
     * When called by the activity, the activity title must be set.
     *
     * @param configuration The configuration for this activity.
     * @param loadedDocument The document that has been loaded.
     */
    void onSetActivityTitle(@NonNull final PSPDFKitActivityConfiguration configuration, @Nullable PSPDFDocument loadedDocument);
}
