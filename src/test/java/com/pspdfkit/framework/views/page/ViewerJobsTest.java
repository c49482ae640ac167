/*
 * Exercises the viewer's work on a real rendered document. Setup writes the fixture where the PDF
 * provider serves it and opens it through the provider URI. It then shows the document in a
 * 300x400 horizontal view and waits until page 0 has rendered with its links and text. Tests read
 * pixels, tap mapped points, post actions on the view's event bus, and check the page, scroll,
 * selection, clipboard, thumbnail and cache results. Page points become view pixels through the
 * page state's renderMatrix and then its pageMatrix. Native graphics mode makes drawing produce
 * real pixels to compare.
 */
package com.pspdfkit.framework.views.page;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;
import com.pritenix.core.AndroidHost;
import com.pritenix.core.provider.PDFContentProvider;
import com.pspdfkit.R;
import com.pspdfkit.TestPdf;
import com.pspdfkit.configuration.PSPDFKitConfiguration;
import com.pspdfkit.document.Bookmark;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.framework.bitmaps.BitmapCache;
import com.pspdfkit.exceptions.PSPDFKitInvalidPasswordException;
import com.pspdfkit.framework.document.DocumentOpener;
import com.pspdfkit.framework.events.Events;
import com.pspdfkit.framework.jni.PSPDFKitNative;
import com.pspdfkit.framework.model.DocumentModel;
import com.pspdfkit.framework.views.document.HorizontalDocumentView;
import com.pspdfkit.framework.views.utils.FadeInDrawable;
import com.pspdfkit.listeners.DefaultTextSelectionListener;
import com.pspdfkit.ui.PSPDFKitFragment;
import com.pspdfkit.ui.PSPDFKitThumbnailGrid;
import com.pspdfkit.ui.PSPDFKitYouTubeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import rx.Observable;

import static com.pritenix.core.AndroidHost.waitFor;
import static com.pspdfkit.TestPdf.frames;
import static com.pspdfkit.TestPdf.idle;
import static com.pspdfkit.TestPdf.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The viewer's jobs behind the licence check: open, render, links, bookmarks, text selection and copy, passwords. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestPdf.FrameDelayShadow.class)
public class ViewerJobsTest {
    /**
     * Files for tests that need their own copy of the fixture; JUnit deletes them after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private PSPDFDocument document;
    private HorizontalDocumentView view;

    @Before
    public void showDocument() throws Exception {
        // Opened as the reader opens a downloaded issue: the PDF provider's URI of the file that the download left.
        Context app = RuntimeEnvironment.getApplication();
        // The providers are made first, so the content URI below can be resolved.
        AndroidHost.createProviders(app);
        // Written under the file name that the provider URI's path names.
        TestPdf.create(new File(app.getFilesDir(), "document_11.pdf"), null);
        Uri uri = Uri.parse("content://" + PDFContentProvider.authority + "/document_11.pdf");
        // openDocument gives an Observable; toBlocking().single() waits for exactly one document
        // and fails if there is none or more than one.
        document = PSPDFDocument.createFromInternalDocument(DocumentOpener.openDocument(app, uri, null).toBlocking().single());
        view = new HorizontalDocumentView(TestPdf.activity(), new PSPDFKitConfiguration.Builder("").build());
        view.setDocumentListener(TestPdf.LINKS_RUN); // the fragment hands the reader's on
        // The view gets the page's size in pixels, so page 0 fills it and page 1 sits beside it.
        TestPdf.show(view, document, 300, 400);
        // Every test starts only once page 0 is ready, so pixel and tap checks don't race the
        // first render.
        awaitRendered(page(0));
    }

    /** Waits until the page shows its rendering (faded in) and has its links and text. */
    static void awaitRendered(final PDFInternalPageView page) throws InterruptedException {
        // All three must hold at the same time: the page state's ready flag, and non-null
        // annotations and text rects. The message shows if waitFor gives up.
        assertTrue("page rendered with its links and text", waitFor(() -> page.pageState.ready.get() && page.annotations != null && page.textRects != null, 20));
        // 200 ms of frames let the fade-in finish and the window draw the final bitmap.
        frames(page, 200);
    }

    private PDFInternalPageView page(int index) {
        // Children are searched by getPageNumber, because their order need not follow page order.
        for (int i = 0; i < view.getChildCount(); i++) {
            PDFInternalPageView page = (PDFInternalPageView) view.getChildAt(i);
            if (page.getPageNumber() == index) return page;
        }
        throw new AssertionError("no view for page " + index);
    }

    /** A point in page coordinates (points, origin bottom left) as the page view shows it. */
    private static float[] onScreen(PDFInternalPageView page, float x, float y) {
        float[] point = {x, y};
        // The order matters: renderMatrix takes page points into the page view's rendering, and
        // pageMatrix then places that on screen, for example with zoom or offset.
        page.pageState.renderMatrix.mapPoints(point);
        page.pageState.pageMatrix.mapPoints(point);
        return point;
    }

    private int pixel(Bitmap screen, PDFInternalPageView page, float x, float y) {
        float[] p = onScreen(page, x, y);
        // Coordinates are cut to ints; a point outside the bitmap makes getPixel throw.
        return screen.getPixel((int) p[0], (int) p[1]);
    }

    @Test
    public void opensAndRendersAPageAndItsThumbnail() throws Exception {
        assertEquals(2, document.getPageCount());
        assertEquals("Page 1 hello world", document.getPageText(0).trim());
        PDFInternalPageView page = page(0);
        Bitmap screen = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(screen));
        // Page point (200, 300) lies inside the red box (150..250 by 250..350), and (200, 200)
        // lies below it, on the white page.
        assertEquals(Color.RED, pixel(screen, page, 200, 300));
        assertEquals(Color.WHITE, pixel(screen, page, 200, 200));
        int dark = 0;
        // Scans the text line at y 374, from x 20 to 149, counting pixels whose red channel is
        // below 128 as dark. More than 20 shows glyphs were drawn, without checking their shapes.
        for (float x = 20; x < 150; x++) if (Color.red(pixel(screen, page, x, 374)) < 128) dark++;
        assertTrue("text drawn: " + dark, dark > 20);

        // The grid is separate from the view; it gets the same document and loads its own
        // thumbnails.
        PSPDFKitThumbnailGrid grid = new PSPDFKitThumbnailGrid(view.getContext());
        grid.setDocument(document, new PSPDFKitConfiguration.Builder("").build());
        assertEquals(2, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        final ImageView thumbnail = (ImageView) cell.findViewById(R.id.pspdf__thumbnail_image);
        // Thumbnails load asynchronously; the check waits until the cell's drawable has become a
        // FadeInDrawable.
        assertTrue(waitFor(() -> thumbnail.getDrawable() instanceof FadeInDrawable, 20));
        // Layer 1 of the FadeInDrawable is read as the loaded bitmap.
        Bitmap thumb = ((BitmapDrawable) ((FadeInDrawable) thumbnail.getDrawable()).getDrawable(1)).getBitmap();
        // Two thirds across and one quarter down is page point (200, 300): 300 × 2/3 = 200, and
        // 400 − 400/4 = 300. That point is in the red box, whatever the thumbnail's size.
        assertEquals(Color.RED, thumb.getPixel(thumb.getWidth() * 2 / 3, thumb.getHeight() / 4));
        // Labels count from 1, so page index 0 shows "1".
        assertEquals("1", ((TextView) cell.findViewById(R.id.pspdf__thumbnail_page_label)).getText().toString());
    }

    @Test
    public void goesToAPageThroughALinkAndABookmark() {
        PDFInternalPageView page = page(0);
        float[] link = TestPdf.LINKS[1];
        // Centre of the go-to link: ((20 + 120) / 2, (60 + 90) / 2) = (70, 75) in page points.
        float[] p = onScreen(page, (link[0] + link[2]) / 2, (link[1] + link[3]) / 2);
        long down = SystemClock.uptimeMillis();
        touch(page, MotionEvent.ACTION_DOWN, down, p[0], p[1]);
        // 50 ms between down and up keeps this a tap, not a long press.
        idle(50);
        touch(page, MotionEvent.ACTION_UP, down, p[0], p[1]);
        frames(view, 1000);
        assertEquals(1, view.getCurrentPage());
        // 320 is page 1's left edge: the 300 px page plus 20 px of spacing.
        assertEquals(320, view.getScrollX());

        Bookmark contents = document.getBookmarks().get(0);
        assertEquals("Contents", contents.getTitle());
        // Bookmarks run by posting their action on the view's event bus, not by calling into the
        // view.
        view.getEventBus().post(new Events.ActionEvent(contents.getAction()));
        frames(view, 1000);
        assertEquals(0, view.getCurrentPage());
        Bookmark second = contents.getChildren().get(0);
        assertEquals("Second page", second.getTitle());
        view.getEventBus().post(new Events.ActionEvent(second.getAction()));
        frames(view, 1000);
        assertEquals(1, view.getCurrentPage());
    }

    /** Bookmarks equal but for their children (which equals leaves out) are found in a hash set. */
    @Test
    public void equalBookmarksHashAlike() {
        // The children lists differ. Since equals ignores them, hashCode must too, or the set
        // lookup below would miss.
        Bookmark leaf = new Bookmark("Contents", Color.BLACK, Bookmark.BookmarkStyle.BOLD, new ArrayList<Bookmark>());
        Bookmark parent = new Bookmark("Contents", Color.BLACK, Bookmark.BookmarkStyle.BOLD, Collections.singletonList(leaf));
        assertEquals(leaf, parent);
        assertTrue(new HashSet<>(Collections.singletonList(parent)).contains(leaf));
    }

    /** The model keeps three pages open: opening a fourth closes the eldest's engine page, which reads again when asked. */
    @Test
    public void closesTheEldestOfFourOpenPages() throws Exception {
        File file = TestPdf.create(tmp.newFile("two.pdf"), null);
        // The two-page file given twice makes a four-page model with indices 0 to 3.
        DocumentModel model = DocumentModel.openFiles(new File[]{file, file}, null);
        // Page 0's native pointer is taken while it is the only open page.
        long first = model.getPage(0).getPage().getRawPointer();
        // Opening pages 1, 2 and 3 makes a fourth open page, which should close page 0, the
        // eldest.
        for (int page = 1; page < 4; page++) model.getPage(page);
        try {
            // A render through the stale pointer must throw IllegalStateException; reaching fail
            // means page 0 was left open.
            PSPDFKitNative.renderPageToBitmap(first, Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888), 0, 0, 30, 40);
            fail("the eldest page is still open");
        } catch (IllegalStateException expected) {
        }
        // Asking for page 0 again reopens it, so its text still reads.
        assertEquals("Page 1 hello world", model.getPageText(0).trim());
        model.close();
    }

    /** A video link plays the video it names, by its v parameter or (an embed link) by its last path segment. */
    @Test
    public void playsTheVideoThatALinkNames() {
        // Both forms name the video id "abc".
        for (String link : new String[]{"youtube.com/watch?v=abc", "youtube.com/embed/abc"}) {
            PSPDFKitYouTubeActivity activity = Robolectric.buildActivity(PSPDFKitYouTubeActivity.class,
                    new Intent().putExtra(PSPDFKitYouTubeActivity.ARG_YOUTUBE_URL, link)).create().get();
            final String[] cued = new String[1];
            // The stub records the id given to cueVideo and ignores loadVideo, so the test needs
            // the activity to cue the video.
            activity.onInitializationSuccess(null, new YouTubePlayer() {
                @Override public void loadVideo(String videoId, int timeMillis) { }
                @Override public void cueVideo(String videoId, int timeMillis) { cued[0] = videoId; }
            }, false);
            // The link is the assertion message, so a failure shows which form broke.
            assertEquals(link, "abc", cued[0]);
        }
    }

    @Test
    public void selectsAndCopiesText() {
        // The copy item asks the hosting fragment for the selection; this one hands on the view's.
        PSPDFKitFragment fragment = new PSPDFKitFragment() {
            // The fragment is never attached; it only passes on the view's selection.
            @Override public String getSelectedText() { return view.getSelectedText(); }
        };
        Activity activity = (Activity) view.getContext();
        view.setTextSelectionListener(new DefaultTextSelectionListener(activity, fragment, Gravity.BOTTOM));
        PDFInternalPageView page = page(0);
        float[] p = onScreen(page, TestPdf.HELLO[0], TestPdf.HELLO[1]);
        // A down with no up, held for 1000 ms, is a long press and selects the word under the
        // finger.
        touch(page, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), p[0], p[1]);
        idle(1000);
        assertEquals("hello", view.getSelectedText());

        // Robolectric keeps the popup menu shown last, here the one the selection listener opened.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The click goes straight to the menu's listener with the copy item, without any menu
        // view.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.pspdf__menu_copy));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void opensAProtectedDocumentOnlyWithItsPassword() throws Exception {
        File locked = TestPdf.create(tmp.newFile("locked.pdf"), "secret");
        // Both a wrong password and no password must be refused.
        for (String wrong : new String[]{"wrong", null}) {
            try {
                TestPdf.open(locked, wrong);
                fail("opened with " + wrong);
            } catch (PSPDFKitInvalidPasswordException expected) {
            }
        }
        // Reading page index 1's text shows that the right password decrypts the content.
        assertEquals("Page 2 hello world", TestPdf.open(locked, "secret").getPageText(1).trim());
    }

    /** Whether a thread of the cache's disk write is in the given state. */
    private static boolean diskWrite(Thread.State state) {
        // Takes one snapshot of every live thread's stack and matches any frame whose class name
        // ends in DiskWriteAction. A null state matches a thread in any state.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().endsWith("DiskWriteAction") && (state == null || thread.getKey().getState() == state)) return true;
        return false;
    }

    /** The disk cache cleared while a render's disk write waits for it: the write is dropped, no file is left behind. */
    @Test
    public void clearingTheCacheDuringADiskWriteLeavesNoFile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A new cache on the application context; its files go in the cache dir with the prefix
        // pspdf_, as the last assert expects.
        BitmapCache cache = new BitmapCache(app);
        final Bitmap bitmap = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        final CountDownLatch rendering = new CountDownLatch(1), rendered = new CountDownLatch(1);
        // defer holds the render back until subscription. The render then signals rendering and
        // blocks until rendered is released, so the test decides when the bitmap arrives.
        Observable.defer(() -> {
            rendering.countDown();
            try { rendered.await(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            return Observable.just(bitmap);
        }).compose(cache.new CacheTransformer(Observable.just("clear-during-write"), bitmap)).subscribe();
        rendering.await();
        // Holding BitmapCache.LOCK before releasing the render makes the write that follows block
        // on that lock. The wait confirms a DiskWriteAction thread is BLOCKED, so clear runs while
        // the write is stalled.
        synchronized (BitmapCache.LOCK) {
            rendered.countDown();
            assertTrue(waitFor(() -> diskWrite(Thread.State.BLOCKED), 10));
            cache.clear();
        }
        // Leaving the synchronized block lets the write go on; the wait lasts until no
        // DiskWriteAction thread is left.
        assertTrue(waitFor(() -> !diskWrite(null), 10));
        // No pspdf_ file in the cache dir shows the stalled write was dropped, not finished after
        // the clear.
        assertEquals(0, app.getCacheDir().list((dir, name) -> name.startsWith("pspdf_")).length);
    }
}
