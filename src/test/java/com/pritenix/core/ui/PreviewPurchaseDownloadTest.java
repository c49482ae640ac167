/*
 * Robolectric tests that drive the kiosk's per-issue popup menu and the preview activity into
 * previews, purchases and PDF downloads. Results are checked through PDF download events collected
 * from the EventBus, notifications keyed by document id, the path stored for the document, and the
 * bytes the PDF content provider serves compared with the server's data files. Before each test
 * the documents are synced and the Events listener is registered, and a tear-down step runs after
 * each test. Helpers find grid cells by document id and wait on conditions while advancing the
 * main looper's clock, because image loading and UI updates are posted or delayed.
 */
package com.pritenix.core.ui;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

import com.android.vending.billing.c;
import com.pritenix.core.AndroidHost;
import com.pritenix.core.IssueReadTracker;
import com.pritenix.core.R;
import com.pritenix.core.SyncHelper;
import com.pritenix.core.data.model.DocumentQueries;
import com.pritenix.core.data.model.PublishedDocument;
import com.pritenix.core.events.PDFDownloadEndedEvent;
import com.pritenix.core.events.PDFDownloadEvent;
import com.pritenix.core.events.PDFDownloadStartedEvent;
import com.pritenix.core.jobs.DownloadPDFJob;
import com.pritenix.core.ui.widget.HeaderGridView;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The issue menu, the preview, the purchase and the PDF download, from the kiosk against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PreviewPurchaseDownloadTest {
    @Rule public final AndroidHost.AppWithServer host = new AndroidHost.AppWithServer();
    /**
     * A copy-on-write list lets eventTypes iterate the events without a
     * ConcurrentModificationException even if another event is added meanwhile.
     */
    private final Events events = new Events();
    private final Application app = RuntimeEnvironment.getApplication();

    public static class Events {
        final List<PDFDownloadEvent> got = new CopyOnWriteArrayList<>();

        /**
         * The greenrobot EventBus finds public methods named onEvent by reflection, so the class
         * and this method must stay public; PDFDownloadStartedEvent and PDFDownloadEndedEvent are
         * collected here as PDFDownloadEvent types.
         */
        public void onEvent(PDFDownloadEvent event) {
            got.add(event);
        }
    }

    @Before
    public void syncDocuments() throws Exception {
        // The sync completes before the listener is registered, so only download events from the
        // test itself are collected.
        SyncHelper.requestSync(app, false);
        AndroidHost.runRequestedSyncs(app);
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() throws Exception {
        c.clearPurchasesForTest();
    }

    @Test
    public void previewOpensWithPagesFromServer() throws Exception {
        PreviewActivity preview = openPreview(startKiosk(), 11);
        assertEquals("City News 1/2025", preview.getTitle().toString());
        ViewPager pager = (ViewPager) preview.findViewById(R.id.preview_pager);
        ViewGroup bar = (ViewGroup) ((ViewGroup) preview.findViewById(R.id.preview_bar)).getChildAt(0);
        // Issue 11 has three preview pages, and the preview bar holds one thumbnail per page.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, bar.getChildCount());
        final View page = pager.getChildAt(0);
        // The progress wheel turning INVISIBLE marks page 0 as loaded, after which the error
        // message must still be GONE.
        await("page 0 from the server", () -> page.findViewById(R.id.progress_wheel).getVisibility() == View.INVISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.loadIssueErrorMessage).getVisibility());
        for (int i = 0; i < 3; i++) {
            final ImageView thumb = (ImageView) bar.getChildAt(i).findViewById(R.id.readIssueImageView);
            await("preview bar image " + i, () -> thumb.getDrawable() != null);
        }

        ImageView image = (ImageView) page.findViewById(R.id.readIssueImageView);
        // Zoom is measured as the horizontal scale of the image matrix: if the fitted scale is
        // 0.5, one zoom click must give 1.0 within 0.01.
        float fit = scale(image);
        preview.findViewById(R.id.preview_zoom_button).performClick();
        assertEquals(2 * fit, scale(image), 0.01f);

        // Clicking the third thumbnail moves the pager to page index 2.
        bar.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void downloadStoresPdfThatTheProviderServes() throws Exception {
        KioskActivity kiosk = startKiosk();
        assertEquals(View.VISIBLE, kioskItem(kiosk, 11).findViewById(R.id.item_kiosk_download_indicator).getVisibility());
        // Popup position 1 is Download for a free issue that has not been downloaded.
        openMenu(kiosk, 11).performItemClick(1);
        Notification notice = awaitNotice(11, R.string.download_complete);

        assertEquals(Arrays.asList(PDFDownloadStartedEvent.class, PDFDownloadEndedEvent.class), eventTypes());
        // The stored file is named document_1.pdf for id 11, so the file name does not follow the
        // document id.
        File pdf = new File(app.getFilesDir(), "document_1.pdf");
        assertEquals(pdf.getPath(), DocumentQueries.getDocumentById(11).getPdfDocumentPath());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/11/document.pdf")), served("document_1.pdf"));
        // When the download ends, isRead is false again; markRead is what other tests use to put
        // an issue in the downloading state.
        assertFalse(IssueReadTracker.getInstance().isRead(11));
        // The download indicator on the kiosk cell changes from VISIBLE to INVISIBLE once the PDF
        // is stored.
        assertEquals(View.INVISIBLE, kioskItem(kiosk, 11).findViewById(R.id.item_kiosk_download_indicator).getVisibility());

        // The notification opens the preview, which now reads the issue.
        Intent[] intents = shadowOf(notice.contentIntent).getSavedIntents();
        // The last of the pending intent's saved intents is the one that starts the preview.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intents[intents.length - 1]).setup().get();
        assertEquals("Read", ((Button) preview.findViewById(R.id.preview_action_button)).getText().toString());
    }

    @Test
    public void purchaseOfPaidIssueEndsUnpaid() throws Exception {
        PreviewActivity preview = openPreview(startKiosk(), 13);
        Button action = (Button) preview.findViewById(R.id.preview_action_button);
        assertEquals("Buy", action.getText().toString());
        action.performClick();
        idle();

        // Buying issue 13 fails in billing with the not-available toast, and no download starts,
        // no file is written and the button still reads Buy.
        assertEquals(app.getString(R.string.iab_item_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(events.got.isEmpty());
        assertFalse(new File(app.getFilesDir(), "document_3.pdf").exists());
        assertEquals("Buy", action.getText().toString());
    }

    @Test
    public void recordedPurchaseDownloadsThroughToken() throws Exception {
        c.recordPurchaseForTest("travel_guide_coast");
        PreviewActivity preview = openPreview(startKiosk(), 13);
        Button action = (Button) preview.findViewById(R.id.preview_action_button);
        // Issue 13 reads Purchased here instead of Buy, and clicking it downloads the PDF through
        // a token the server grants.
        assertEquals("Purchased", action.getText().toString());
        action.performClick();
        awaitNotice(13, R.string.download_complete);

        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/13/document.pdf")), served("document_3.pdf"));
        // The button text changes through posted work, so the looper must run before it reads
        // Read.
        idle();
        assertEquals("Read", action.getText().toString());
    }

    @Test
    public void menuFollowsState() throws Exception {
        KioskActivity kiosk = startKiosk();
        ListPopupWindow menu = openMenu(kiosk, 11);
        assertEquals(Arrays.asList("Preview", "Download"), options(menu));
        menu.performItemClick(0);
        // Picking Preview dismisses the popup, and the activity start is posted, so it is only
        // found after idle.
        assertFalse(menu.isShowing());
        idle();
        assertEquals(PreviewActivity.class.getName(), shadowOf(kiosk).getNextStartedActivity().getComponent().getClassName());

        IssueReadTracker.getInstance().markRead(11);
        menu = openMenu(kiosk, 11);
        assertEquals(Arrays.asList("Preview", "Downloading…"), options(menu));
        // Position 1 now reads Downloading…, and clicking it neither dismisses the popup nor
        // starts anything.
        menu.performItemClick(1);
        assertTrue("loading ignores the click", menu.isShowing());
        IssueReadTracker.getInstance().markUnread(11);

        openMenu(kiosk, 11).performItemClick(1);
        awaitNotice(11, R.string.download_complete);
        // The German version is downloaded by running the job's onAdded and then onRun directly on
        // the test thread, without a job queue.
        DownloadPDFJob german = new DownloadPDFJob(12, "Stadtnachrichten 1/2025", app); // the German version, from its own preview
        german.onAdded();
        german.onRun();
        menu = openMenu(kiosk, 11);
        // Once the issue is downloaded, the second option becomes Update.
        assertEquals(Arrays.asList("Preview", "Update"), options(menu));
        // Events are cleared so that the wait below counts only events from the update.
        events.got.clear();
        menu.performItemClick(1);
        // Both languages share the link id, so both are downloaded again.
        await("both issues downloaded again", () -> eventTypes().lastIndexOf(PDFDownloadEndedEvent.class) != eventTypes().indexOf(PDFDownloadEndedEvent.class));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/11/document.pdf")), served("document_1.pdf"));
        // Document 12 is stored as document_2.pdf, and both files are refreshed by the one Update
        // click.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/12/document.pdf")), served("document_2.pdf"));
        assertEquals(Arrays.asList("Preview", "Update"), options(openMenu(kiosk, 11)));
    }

    @Test
    public void previewActionFollowsState() throws Exception {
        KioskActivity kiosk = startKiosk();
        IssueReadTracker.getInstance().markRead(11);
        PreviewActivity loading = openPreview(kiosk, 11);
        Button action = (Button) loading.findViewById(R.id.preview_action_button);
        assertEquals("Downloading…", action.getText().toString());
        // In the downloading state the button is disabled, so the click that follows starts no
        // activity and posts no events.
        assertFalse(action.isEnabled());
        action.performClick();
        idle();
        assertNull(shadowOf(loading).getNextStartedActivity());
        assertTrue(events.got.isEmpty());

        IssueReadTracker.getInstance().markUnread(11);
        PreviewActivity preview = openPreview(kiosk, 11);
        action = (Button) preview.findViewById(R.id.preview_action_button);
        // A free issue that has not been downloaded shows Free, and after download the same button
        // reads Read.
        assertEquals("Free", action.getText().toString());
        action.performClick();
        awaitNotice(11, R.string.download_complete);
        idle();
        assertEquals("Read", action.getText().toString());
        action.performClick();
        Intent read = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, read.getAction());
        assertEquals("application/pdf", read.getType());
        // The read intent's data is a provider URI whose last path segment is the stored file
        // name, so the same bytes can be read back through served.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/11/document.pdf")), served(read.getData().getLastPathSegment()));
    }

    @Test
    public void refusedDownloadShowsErrorNotice() throws Exception {
        KioskActivity kiosk = startKiosk();
        ListPopupWindow menu = openMenu(kiosk, 13);
        // An unbought paid issue offers different labels, and Download purchased issue is still
        // clickable.
        assertEquals(Arrays.asList("Preview and buy", "Download purchased issue"), options(menu));
        // Not bought: the server refuses the download token (403).
        menu.performItemClick(1);
        Notification notice = awaitNotice(13, R.string.notification_download_error);

        // The failure notice uses the system error icon under the same id as the document.
        assertEquals(android.R.drawable.stat_notify_error, notice.getSmallIcon().getResId());
        // A refused download still ends with PDFDownloadEndedEvent, and it leaves no file, no
        // stored path and the issue not marked read.
        assertEquals(PDFDownloadEndedEvent.class, eventTypes().get(eventTypes().size() - 1));
        assertFalse(new File(app.getFilesDir(), "document_3.pdf").exists());
        assertNull(DocumentQueries.getDocumentById(13).getPdfDocumentPath());
        assertFalse(IssueReadTracker.getInstance().isRead(13));
    }

    private KioskActivity startKiosk() {
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        // Adapter filling and other work posted during setup run here before the grid is searched.
        idle();
        return kiosk;
    }

    private int position(KioskActivity kiosk, int id) {
        ListAdapter items = ((HeaderGridView) kiosk.findViewById(R.id.gridview)).getAdapter();
        for (int p = 0; p < items.getCount(); p++) {
            // Header cells return null from getItem, so they are skipped; a missing id fails the
            // test with an AssertionError.
            if (items.getItem(p) != null && ((PublishedDocument) items.getItem(p)).getId() == id) return p;
        }
        throw new AssertionError("no issue " + id + " in the kiosk");
    }

    private View kioskItem(KioskActivity kiosk, int id) {
        HeaderGridView grid = (HeaderGridView) kiosk.findViewById(R.id.gridview);
        // getChildAt counts from the first visible position, so this only finds cells currently on
        // screen and returns null otherwise.
        return grid.getChildAt(position(kiosk, id) - grid.getFirstVisiblePosition());
    }

    private PreviewActivity openPreview(KioskActivity kiosk, int id) {
        ((HeaderGridView) kiosk.findViewById(R.id.gridview)).performItemClick(null, position(kiosk, id), 0);
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(kiosk).getNextStartedActivity()).setup().get();
        idle();
        return preview;
    }

    private ListPopupWindow openMenu(KioskActivity kiosk, int id) {
        kioskItem(kiosk, id).findViewById(R.id.item_options_menu).performClick();
        // The popup is shown by posted work, and ShadowListPopupWindow records it only after the
        // looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
        assertTrue(menu.isShowing());
        return menu;
    }

    private static List<String> options(ListPopupWindow menu) {
        List<String> options = new ArrayList<>();
        // The popup's items are plain strings, the labels shown to the user.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) options.add((String) menu.getListView().getAdapter().getItem(i));
        return options;
    }

    private List<Class<?>> eventTypes() {
        List<Class<?>> types = new ArrayList<>();
        for (PDFDownloadEvent event : events.got) types.add(event.getClass());
        return types;
    }

    private byte[] served(String name) throws Exception {
        // Read through the descriptor that the provider hands out; the stream closes it.
        ParcelFileDescriptor file = app.getContentResolver().openFileDescriptor(Uri.parse("content://" + app.getString(R.string.pdf_content_provider_authority) + "/" + name), "r");
        try (InputStream in = new FileInputStream(file.getFileDescriptor())) {
            return in.readAllBytes();
        }
    }

    private float scale(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // MSCALE_X is the index of the horizontal scale among the nine values of the 3x3 matrix.
        return values[Matrix.MSCALE_X];
    }

    /** Waits for the download job's last notice, which it shows once it is done. */
    private Notification awaitNotice(int id, int text) throws InterruptedException {
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final String expected = app.getString(text);
        await("notice " + expected, () -> {
            // The notification id is the document id; intermediate notices for the same id carry
            // other text and do not end the wait.
            Notification n = shadowOf(manager).getNotification(id);
            return n != null && expected.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
        return shadowOf(manager).getNotification(id);
    }

    /** Lets the main looper and the clock run (image batches are delayed) until done, within about ten seconds. */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // waitFor is given a limit of 10, and a timeout fails with the name of what was awaited.
        assertTrue("timed out waiting for " + what, AndroidHost.waitFor(done, 10));
        // One more idle after the condition holds lets UI updates posted alongside it run before
        // the caller asserts.
        idle();
    }

    private static void idle() {
        // Advancing the main looper's clock by 300 ms runs posted runnables and those delayed by
        // up to 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
