/*
 * Robolectric tests of how documents are picked by language. The language dialog, opened from the
 * preview's options menu, either only closes or finishes the preview and starts one for the other
 * language version. LanguageFilteredCursor keeps one row per linked tag, choosing the preferred
 * language, then the fallback, then optionally any language. LanguageInfo must survive a Bundle
 * written to and read back from a Parcel. The dialog test needs providers, a running StubServer
 * and a completed sync before any activity is built, and it stops the server in finally.
 */
package com.pritenix.core.ui;

import android.app.Application;
import android.content.ContentValues;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pritenix.core.AndroidHost;
import com.pritenix.core.R;
import com.pritenix.core.SyncHelper;
import com.pritenix.core.data.model.LanguageFilteredCursor;
import com.pritenix.core.data.model.LanguageInfo;
import com.pritenix.core.data.model.PublishedDocument;
import com.pritenix.core.provider.ProviderUris;
import com.pritenix.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the language dialog from the preview's menu, clicks the row of the language and gives the rows it showed. */
    private static List<String> choose(PreviewActivity preview, String language) {
        // The first item of the preview's inflated menu is taken to be the one that opens the
        // language dialog.
        RoboMenu menu = new RoboMenu(preview);
        preview.onCreateOptionsMenu(menu);
        preview.onOptionsItemSelected(menu.getItem(0));
        // The dialog is added by a fragment transaction, and findFragmentByTag would return null
        // until pending transactions run.
        preview.getFragmentManager().executePendingTransactions();
        LanguageDialogFragment dialog = (LanguageDialogFragment) preview.getFragmentManager().findFragmentByTag(LanguageDialogFragment.TAG);
        ExpandableListView list = (ExpandableListView) dialog.getView().findViewById(R.id.expandableListView);
        List<String> rows = new ArrayList<>();
        // The ExpandableListView's flat adapter includes the group headers, so the returned rows
        // mix headers and languages in display order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
            // The loop keeps going after the click, so every row is still collected and the dialog
            // must tolerate the extra getView calls.
            if (String.valueOf(list.getAdapter().getItem(i)).equals(language)) list.performItemClick(null, i, i);
        }
        preview.getFragmentManager().executePendingTransactions();
        // This fails if no row matched the language, because only a click dismisses the dialog.
        assertNull(preview.getFragmentManager().findFragmentByTag(LanguageDialogFragment.TAG));
        return rows;
    }

    @Test
    @Config(qualifiers = "de")
    public void languageDialogChoosesTheDocument() throws Exception {
        AndroidHost.createProviders(app);
        StubServer server = AndroidHost.startServer(app);
        try {
            // A non-forced sync request is only queued, and runRequestedSyncs executes it here so
            // the documents table is filled before the kiosk opens.
            SyncHelper.requestSync(app, false);
            AndroidHost.runRequestedSyncs(app);
            // Pointing document 11's pdf_document_path at an existing temporary file makes it
            // count as downloaded, which puts English under the dialog's downloaded heading.
            File pdf = File.createTempFile("document", ".pdf");
            pdf.deleteOnExit();
            ContentValues downloaded = new ContentValues();
            downloaded.put("pdf_document_path", pdf.getPath());
            app.getContentResolver().update(Uri.withAppendedPath(ProviderUris.DocumentsTable.getContentUri(), "11"), downloaded, null, null);

            KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
            // With the "de" qualifier the kiosk lists the German name for the linked pair, while
            // LoginTest.ANONYMOUS shows the English one.
            assertEquals("[Stadtnachrichten 1/2025, Travel Guide: Coast]", LoginTest.kioskNames(kiosk).toString());
            GridView grid = (GridView) kiosk.findViewById(R.id.gridview);
            ListAdapter items = grid.getAdapter();
            for (int i = 0; i < items.getCount(); i++) {
                // Grid items can be header cells that are not PublishedDocument, so the instanceof
                // check comes before reading the id.
                if (items.getItem(i) instanceof PublishedDocument && ((PublishedDocument) items.getItem(i)).getId() == 12) shadowOf(grid).performItemClick(i);
            }
            PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(kiosk).getNextStartedActivity()).setup().get();

            // the document's own language only closes the dialog
            assertEquals("[" + app.getString(R.string.language_dialog_downloaded) + ", English, "
                    + app.getResources().getQuantityString(R.plurals.language_title_available, 1, 1) + ", Deutsch "
                    + app.getString(R.string.default_language_indicator) + "]", choose(preview, "Deutsch").toString());
            // Choosing the language already shown starts nothing and leaves the preview open.
            assertFalse(preview.isFinishing());
            assertNull(shadowOf(preview).getNextStartedActivity());

            choose(preview, "English");
            assertTrue(preview.isFinishing());
            // Choosing English finishes this preview and passes document 11 as a parcelable extra
            // to the next activity.
            PublishedDocument english = shadowOf(preview).getNextStartedActivity().getParcelableExtra("ARG_PUBLISHED_DOCUMENT");
            assertEquals(11, english.getId());
        } finally {
            // Stopping the server in finally keeps a failed assertion from leaving it running for
            // later tests.
            server.stop();
        }
    }

    private static LanguageFilteredCursor cursor(String preferred, String fallback, boolean showAny, boolean showUnlocalized) {
        // Each row is id, linked_tag and language_tag. Row 2 is written as upper-case DE yet must
        // match "de", and row 4 has neither tag, making it the only unlocalized row.
        Object[][] rows = {{"1", "a", "en"}, {"2", "a", "DE"}, {"3", "b", "fr"}, {"4", null, null}, {"5", "c", "en"}, {"6", "c", "fr"}};
        MatrixCursor documents = new MatrixCursor(ProviderUris.DocumentsTable.PROJECTION);
        for (Object[] row : rows) {
            // name repeats the id, so the filtered output can be read directly as a list of ids.
            documents.newRow().add("_id", row[0]).add("name", row[0]).add("linked_tag", row[1]).add("language_tag", row[2]).add("language_title", row[2]);
        }
        return new LanguageFilteredCursor(documents, preferred, fallback, showAny, showUnlocalized);
    }

    private static String filtered(String preferred, String fallback, boolean showAny, boolean showUnlocalized) {
        LanguageFilteredCursor cursor = cursor(preferred, fallback, showAny, showUnlocalized);
        List<String> names = new ArrayList<>();
        // Positions are walked with moveToPosition over getCount, so only the rows the filter
        // shows are counted.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            names.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        return names.toString();
    }

    @Test
    public void languageFilterPrefersThenFallsBack() {
        // An empty preferred language turns filtering off: all six rows come back even though
        // unlocalized rows are otherwise hidden.
        assertEquals("[1, 2, 3, 4, 5, 6]", filtered("", "en", false, false));
        // the preferred language wins over the fallback for each link id; others hidden; unlocalized shown
        assertEquals("[2, 4, 5]", filtered("de", "en", false, true));
        // any language where neither is there; unlocalized hidden
        assertEquals("[1, 3, 5]", filtered("it", "en", true, false));
        // Trace: group a has no fr, so the fallback keeps 2 (DE); group b keeps 3 (fr); group c
        // keeps 6 (fr) over 5; row 4 is hidden.
        assertEquals("[2, 3, 6]", filtered("fr", "de", true, false));
    }

    @Test
    public void languageInfoComesBackOutOfExtras() {
        Bundle extras = new Bundle();
        extras.putParcelable("language", new LanguageInfo("city-news", "de", "Deutsch"));
        Parcel parcel = Parcel.obtain();
        // Writing the whole Bundle and reading it back from position 0 exercises LanguageInfo's
        // Parcelable writing and its CREATOR.
        extras.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // readBundle is given LanguageInfo's class loader so that getParcelable can resolve the
        // class when unparcelling.
        LanguageInfo language = parcel.readBundle(LanguageInfo.class.getClassLoader()).getParcelable("language");
        assertEquals("city-news de Deutsch", language.getLinkedTag() + " " + language.getLanguageTag() + " " + language.getTitle());
    }

    @Test
    public void languageFilterMovesOverTheShownRowsOnly() {
        LanguageFilteredCursor cursor = cursor("de", "en", false, true); // shows 2, 4, 5 of 6 rows
        assertTrue(cursor.moveToFirst());
        assertFalse(cursor.isLast()); // counting keeps the row
        assertEquals("2", cursor.getString(cursor.getColumnIndex("name")));
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) names.add(cursor.getString(cursor.getColumnIndex("name")));
        assertEquals("[4, 5]", names.toString());
        // When moveToNext returns false past row 5, the cursor reports after-last over the three
        // shown rows, not the six underlying ones.
        assertTrue(cursor.isAfterLast());
        // Neither "it" nor "es" exists and both flags are off, so row 4 is hidden too, the cursor
        // is empty, and moveToFirst returns false.
        assertFalse(cursor("it", "es", false, false).moveToFirst()); // none shown
    }
}
