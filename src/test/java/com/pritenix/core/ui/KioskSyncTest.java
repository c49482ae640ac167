/*
 * Drives the kiosk fragment through real syncs against the stub server. It covers the first sync
 * on start with covers and header image, a pull that brings in an issue added to the server data,
 * an offline pull, and the choice of a linked issue by device language. Syncs run only when
 * AndroidHost.runRequestedSyncs is called, so tests can check the refresh spinner before and
 * after. shown renders every issue in the grid as title, price label and new mark, so a single
 * string comparison checks what the user sees.
 */
package com.pritenix.core.ui;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pritenix.core.AndroidHost;
import com.pritenix.core.PritenixConfig;
import com.pritenix.core.R;
import com.pritenix.core.provider.ProviderUris;
import com.pritenix.core.ui.widget.HeaderGridView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KioskSyncTest {
    @Rule public final AndroidHost.AppWithServer host = new AndroidHost.AppWithServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void syncShowsServerIssuesWithCoversAndPullSyncsAgain() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as a phone: no item is selected
        KioskFragment kiosk = startKiosk();
        shadowOf(Looper.getMainLooper()).idle();
        // Starting the kiosk requests a sync, and the spinner stays on until that sync has run.
        assertTrue(kiosk.refreshLayout.isRefreshing());
        assertEquals(1, AndroidHost.runRequestedSyncs(app));
        assertFalse(kiosk.refreshLayout.isRefreshing());

        // The first sync stores one page-info row for each of the three documents.
        assertEquals(3, count(app, ProviderUris.PagesInfosTable.getContentUri(), null));
        // The covers of the issues shown (not the German one) and the featured issue's image come through the image jobs; the header shows above the items.
        HeaderGridView grid = (HeaderGridView) kiosk.getGridView();
        // Issue 12, which the grid does not show, needs no cover, and only issue 11 needs a
        // feature image. The wait also requires five adapter entries before the test reads views.
        assertTrue(AndroidHost.waitFor(() -> count(app, ProviderUris.DocumentsTable.getContentUri(), "(cover_image_path IS NULL AND _id != 12) OR (_id = 11 AND feature_image_path IS NULL)") == 0
                && grid.getAdapter().getCount() == 5, 20));
        assertEquals("[City News 1/2025 Free, Travel Guide: Coast Buy]", shown(kiosk).toString()); // the device's English version
        // Position 0 holds the header image view, and position 3 holds a cover thumbnail.
        ImageView headerImage = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageView);
        ImageView cover = (ImageView) grid.getAdapter().getView(3, null, grid).findViewById(R.id.item_kiosk_thumb);
        assertTrue(AndroidHost.waitFor(() -> hasBitmap(headerImage) && hasBitmap(cover), 20));
        shadowOf(Looper.getMainLooper()).idle();
        // The first row of covers starts below the header as it is with its image.
        assertEquals(grid.getChildAt(0).getBottom() + grid.getVerticalSpacing(), grid.getChildAt(grid.getNumColumns()).getTop());

        // A new issue on the server: pulling the grid syncs it in, marked as new, and the spinner stops.
        Path data = AndroidHost.serverData;
        Files.createDirectories(data.resolve("15"));
        // Issue 15 reuses issue 13's cover, PDF and first page image.
        for (String file : new String[]{"cover.jpg", "document.pdf", "page-0.jpg"}) Files.copy(data.resolve("13/" + file), data.resolve("15/" + file));
        // replaceFirst puts the new object before the closing bracket at the end of the array. The
        // issue is free, not featured and has priority 5.
        AndroidHost.editServerData("documents.json", json -> json.replaceFirst("]\\s*$", ", {\"id\": 15, \"document_id\": 5, \"name\": \"Harbour Days\", "
                + "\"paid\": false, \"priority\": 5, \"featured\": false, \"show_in_kiosk\": true, \"updated_at\": \"2025-03-01T10:00:00Z\"}]"));
        // The spinner is switched on and onRefresh is called, as a pull does.
        kiosk.refreshLayout.setRefreshing(true);
        kiosk.onRefresh();
        assertEquals(1, AndroidHost.runRequestedSyncs(app));
        assertFalse(kiosk.refreshLayout.isRefreshing());
        // The new issue comes last and carries the New mark.
        assertEquals("[City News 1/2025 Free, Travel Guide: Coast Buy, Harbour Days Free New]", shown(kiosk).toString());
        assertTrue(AndroidHost.waitFor(() -> count(app, ProviderUris.DocumentsTable.getContentUri(), "cover_image_path IS NULL AND _id != 12") == 0, 20));
    }

    @Test
    public void offlinePullWarnsAndCancelsTheSync() throws Exception {
        KioskFragment kiosk = startKiosk();
        assertTrue(kiosk.refreshLayout.isRefreshing());
        // With no active network, the pull counts as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        kiosk.onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_internet_toast_message), ShadowToast.getTextOfLatestToast());
        assertFalse(kiosk.refreshLayout.isRefreshing());
        // The offline pull leaves no sync requested.
        assertEquals(0, AndroidHost.runRequestedSyncs(app));
    }

    @Test
    @Config(qualifiers = "de")
    public void kioskShowsTheLinkedIssueInTheDeviceLanguage() throws Exception {
        startKiosk();
        // Each startKiosk builds a new kiosk over the same synced data.
        AndroidHost.runRequestedSyncs(app);
        // Under the de qualifier, the German version replaces the linked English issue, while the
        // travel guide without a German version still shows.
        assertEquals("[Stadtnachrichten 1/2025 Free, Travel Guide: Coast Buy]", shown(startKiosk()).toString());
        // Turning off unlocalized documents hides the travel guide in the next kiosk.
        PritenixConfig.getInstance().setShowUnlocalizedDocuments(false);
        assertEquals("[Stadtnachrichten 1/2025 Free]", shown(startKiosk()).toString());
    }

    /**
     * Builds a set-up kiosk and returns the fragment in its container.
     */
    private KioskFragment startKiosk() {
        KioskActivity activity = Robolectric.buildActivity(KioskActivity.class).setup().get();
        return (KioskFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Each issue the grid shows: its title, price label and new mark. */
    private static List<String> shown(KioskFragment kiosk) {
        ListAdapter adapter = kiosk.getGridView().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Entries with no item are skipped, so only issues are listed.
            if (adapter.getItem(i) == null) continue;
            View item = adapter.getView(i, null, kiosk.getGridView());
            boolean isNew = item.findViewById(R.id.new_issue_text_view).getVisibility() == View.VISIBLE;
            items.add(((TextView) item.findViewById(R.id.titleText)).getText() + " " + ((TextView) item.findViewById(R.id.issue_paid_label)).getText() + (isNew ? " New" : ""));
        }
        return items;
    }

    private static boolean hasBitmap(ImageView view) {
        // A cover counts as loaded only once a BitmapDrawable with a real bitmap is set.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    private static int count(Context context, Uri uri, String selection) {
        // Counts the rows that match the selection, and a null cursor fails the test.
        try (Cursor c = context.getContentResolver().query(uri, null, selection, null, null)) {
            assertNotNull(c);
            return c.getCount();
        }
    }
}
