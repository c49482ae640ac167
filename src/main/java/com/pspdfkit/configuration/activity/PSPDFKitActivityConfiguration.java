/*
 * Immutable pair of the viewer configuration and an optional screen title, handed together to the
 * screen that hosts the viewer. Both references are stored as given; neither is checked or copied,
 * and a null title falls back to the document's own.
 */
package com.pspdfkit.configuration.activity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pspdfkit.configuration.PSPDFKitConfiguration;

/** What a screen hosting the viewer shows: the viewer's configuration and the screen's title. */
public final class PSPDFKitActivityConfiguration {
    @NonNull private final PSPDFKitConfiguration configuration;
    @Nullable private final String title;

    public PSPDFKitActivityConfiguration(@NonNull PSPDFKitConfiguration configuration, @Nullable String title) {
        this.configuration = configuration;
        this.title = title;
    }

    @NonNull
    public PSPDFKitConfiguration getConfiguration() {
        return configuration;
    }

    /** The title to show, or null to show the document's own. */
    @Nullable
    public String getTitle() {
        return title;
    }
}
