/*
 * Builds a viewer configuration from the licence key resource and the title extra, adds the viewer
 * fragment for the intent's data once, and attaches its listeners on every create. After that it
 * reacts to viewer callbacks: it sets the title, finishes when loading fails, and toggles the
 * action bar on taps that hit no annotation.
 */
package com.pritenix.core.ui;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;

import com.pritenix.core.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.PSPDFKitConfiguration;
import com.pspdfkit.configuration.activity.PSPDFKitActivityConfiguration;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.listeners.ActivityListener;
import com.pspdfkit.listeners.DefaultTextSelectionListener;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.ui.PSPDFKitFragment;

/**
 * Reads a downloaded document (the intent's data, titled by EXTRA_TITLE) in the PDF viewer's
 * fragment. The viewer finishes this screen when its licence check refuses.
 */
public class ReaderActivity extends ThemedActivity implements ActivityListener, DocumentListener {

    /**
     * Lets onCreate find the fragment that the fragment manager restored after recreation, instead
     * of adding a second one.
     */
    private static final String FRAGMENT_TAG = "reader";

    private PSPDFKitActivityConfiguration configuration;
    PSPDFKitFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configuration = new PSPDFKitActivityConfiguration(new PSPDFKitConfiguration.Builder(
                getString(R.string.pdf_viewer_license_key)).build(), getIntent().getStringExtra(Intent.EXTRA_TITLE));
        // After recreation the restored fragment is reused; only the first create adds a new one
        // with the intent's data.
        fragment = (PSPDFKitFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = PSPDFKitFragment.newInstance(getIntent().getData(), configuration.getConfiguration());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, FRAGMENT_TAG).commit();
        }
        // Set outside the null check, so a restored fragment also reports to this activity
        // instance.
        fragment.setDocumentListener(this);
        fragment.setTextSelectionListener(new DefaultTextSelectionListener(this, fragment, Gravity.BOTTOM));
        // Sets the title from the extra at once, before the document has loaded.
        onSetActivityTitle(configuration, null);
    }

    @Override
    public void onDocumentLoaded(@NonNull PSPDFDocument document) {
        // Called again with the loaded document, so its metadata title can fill in when no title
        // extra was given.
        onSetActivityTitle(configuration, document);
    }

    @Override
    public void onDocumentLoadFailed(Throwable exception) {
        // Logs the URI and the cause, then closes the reader.
        Log.e("ReaderActivity", "Could not open " + getIntent().getData(), exception);
        finish();
    }

    /** A tap beside the links shows or hides the action bar; returning false lets a tapped link run. */
    @Override
    public boolean onPageClick(@NonNull PSPDFDocument document, int pageIndex, @Nullable MotionEvent event, @Nullable PointF viewCoordinates, @Nullable Annotation clickedAnnotation) {
        if (clickedAnnotation == null && getSupportActionBar() != null) {
            onToggleActionbarVisibility(!getSupportActionBar().isShowing());
        }
        return false;
    }

    @Override
    public void onPageChanged(@NonNull PSPDFDocument document, int pageIndex) {
    }

    @Override
    public void onToggleActionbarVisibility(boolean visible) {
        // With no action bar there is nothing to show or hide.
        if (getSupportActionBar() == null) {
            return;
        }
        if (visible) {
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }
    }

    @Override
    public void onSetActivityTitle(@NonNull PSPDFKitActivityConfiguration configuration, @Nullable PSPDFDocument loadedDocument) {
        // The extra's title always wins. The metadata title is used only when the extra is absent,
        // and with neither the title is left as it was.
        if (configuration.getTitle() != null) {
            setTitle(configuration.getTitle());
        } else if (loadedDocument != null && loadedDocument.getMetadata().getTitle() != null) {
            setTitle(loadedDocument.getMetadata().getTitle());
        }
    }
}
