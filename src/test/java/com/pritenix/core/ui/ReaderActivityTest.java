/*
 * Runs the reader path from start to finish under Robolectric. A sync is requested and run by the
 * host helper. A download job stores issue 11's PDF. The preview's action button starts the
 * reader, and the test then inspects the reader's viewer fragment. A second test puts a bare
 * viewer fragment through a back-stack replacement and a stop and restart. Both tests idle the
 * main looper so that work posted during activity setup runs before the asserts.
 */
package com.pritenix.core.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.pritenix.core.AndroidHost;
import com.pritenix.core.R;
import com.pritenix.core.SyncHelper;
import com.pritenix.core.data.model.DocumentQueries;
import com.pritenix.core.data.model.PublishedDocument;
import com.pritenix.core.jobs.DownloadPDFJob;
import com.pspdfkit.PSPDFKit;
import com.pspdfkit.configuration.PSPDFKitConfiguration;
import com.pspdfkit.ui.PSPDFKitFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
    /**
     * JUnit applies this rule around each test, before any of the sync, download or activity steps
     * below run.
     */
    @Rule public final AndroidHost.AppWithServer host = new AndroidHost.AppWithServer();

    /** Read on a downloaded issue opens the reader on the provider's PDF; the viewer refuses the empty licence key and finishes it. */
    @Test
    public void readerOfADownloadedIssueIsRefusedByTheLicenceCheck() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The sync is requested and then run inside the test by AndroidHost, before the download
        // job is built.
        SyncHelper.requestSync(app, false);
        AndroidHost.runRequestedSyncs(app);
        // The job is driven by hand, onAdded and then onRun, so the download runs on the test
        // thread and has finished before the preview opens.
        DownloadPDFJob job = new DownloadPDFJob(11, "City news", app);
        job.onAdded();
        job.onRun();

        PublishedDocument document = DocumentQueries.getDocumentById(11);
        // The document travels as a Parcelable extra under ARG_PUBLISHED_DOCUMENT, and setup()
        // takes the preview through create, start and resume.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, new Intent(app, PreviewActivity.class)
                .putExtra("ARG_PUBLISHED_DOCUMENT", (Parcelable) document)).setup().get();
        // Runs what the preview posted during setup, so that the click acts on the screen as it
        // stands after that work.
        shadowOf(Looper.getMainLooper()).idle();
        preview.findViewById(R.id.preview_action_button).performClick();
        // Under Robolectric the click starts nothing; the shadow records the intent, and
        // getNextStartedActivity takes it off that record.
        Intent read = shadowOf(preview).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), read.getComponent().getClassName());
        // The path after the provider's authority is the document's PDF file name alone, with no
        // folder.
        assertEquals("content://" + app.getString(R.string.pdf_content_provider_authority) + "/" + document.getPdfFileName(), read.getDataString());
        // read() returns -1 at the end of a stream, so a result of at least 0 shows the provider
        // serves a file that is not empty.
        assertTrue(app.getContentResolver().openInputStream(read.getData()).read() >= 0);

        // The reader is built from the very intent the preview started, so it sees the same URI
        // and extras.
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, read).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.isFinishing());
        assertFalse(PSPDFKit.isInitialized());
        // The fragment is looked up under the tag "reader". If something else holds that tag, the
        // cast fails the test; if nothing does, getDocument fails it.
        PSPDFKitFragment fragment = (PSPDFKitFragment) reader.getSupportFragmentManager().findFragmentByTag("reader");
        assertNull(fragment.getDocument());
        // The title has been set to the document's name even though the reader is finishing.
        assertEquals(document.getName(), String.valueOf(reader.getTitle()));
    }

    /** A viewer replaced on the back stack (its view gone) saves its state when the screen stops, and shows again on back. */
    @Test
    public void viewerOnTheBackStackSavesItsStateWhenTheScreenStops() {
        // A plain FragmentActivity hosts the viewer so that only the fragment's own lifecycle is
        // under test; setup() leaves the activity resumed.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        PSPDFKitFragment viewer = PSPDFKitFragment.newInstance(Uri.parse("content://pdf/document_11.pdf"), new PSPDFKitConfiguration.Builder("").build());
        // commitNow adds the viewer at once, so its view exists before the replace.
        fragments.beginTransaction().add(android.R.id.content, viewer).commitNow();
        // Replacing with addToBackStack removes the viewer's view but keeps the fragment on the
        // back stack. commit only schedules this, hence executePendingTransactions.
        fragments.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        fragments.executePendingTransactions();
        // Mirrors the screen going to the background and back: pause, save state, stop, then
        // restart, start, resume. The state is saved while the viewer has no view.
        controller.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
        // Returns true only if a transaction was popped, which puts the viewer back so that its
        // view is made again.
        assertTrue(fragments.popBackStackImmediate());
        assertNotNull(viewer.getView());
    }
}
