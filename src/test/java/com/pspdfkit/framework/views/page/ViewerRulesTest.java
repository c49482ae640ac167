/*
 * Checks the layout, scrolling, action and bitmap-cache rules, with the fixture opened from a
 * temporary file before each test. The local show attaches the link-running listener, hosts the
 * view and reuses ViewerJobsTest.awaitRendered for page 0. page finds a child by its page number,
 * and drag builds a gesture with one frame between moves. The expected scroll values follow from
 * pages 300 px wide with 20 px spacing: page 1 starts at 320 horizontally, or at 420 vertically
 * when pages are 400 px high. Pixel checks map page points through renderMatrix and then
 * pageMatrix.
 */
package com.pspdfkit.framework.views.page;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pspdfkit.R;
import com.pspdfkit.TestPdf;
import com.pspdfkit.annotations.actions.GoToAction;
import com.pspdfkit.annotations.actions.NamedAction;
import com.pspdfkit.annotations.actions.URIAction;
import com.pspdfkit.configuration.PSPDFKitConfiguration;
import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.document.DataProvider;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.framework.document.ActionResolver;
import com.pspdfkit.framework.document.PageRenderer;
import com.pspdfkit.framework.events.EventBus;
import com.pspdfkit.framework.events.Events;
import com.pspdfkit.framework.jni.Converters;
import com.pspdfkit.framework.model.SingleFileDocument;
import com.pspdfkit.framework.text.SearchResult;
import com.pspdfkit.framework.views.document.ContinuousPageLayout;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.document.HorizontalDocumentView;
import com.pspdfkit.ui.PSPDFKitMediaDialog;
import com.pspdfkit.ui.PSPDFKitYouTubeActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.pritenix.core.AndroidHost.waitFor;
import static com.pspdfkit.TestPdf.frames;
import static com.pspdfkit.TestPdf.idle;
import static com.pspdfkit.TestPdf.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the viewer's jobs rest on: page layout and scrolling, the action resolver's branches, the bitmap cache keys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestPdf.FrameDelayShadow.class)
public class ViewerRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Kept so the cache test can rewrite the same path with other content.
     */
    private File file;
    private PSPDFDocument document;

    @Before
    public void openDocument() throws Exception {
        file = TestPdf.create(tmp.newFile("issue.pdf"), null);
        document = TestPdf.open(file, null);
    }

    private <T extends DocumentView> T show(T view, PSPDFDocument document, int width, int height) throws InterruptedException {
        // Set before showing, so taps are not consumed and tapped links run.
        view.setDocumentListener(TestPdf.LINKS_RUN);
        TestPdf.show(view, document, width, height);
        // The cast is needed because page gives a plain View.
        ViewerJobsTest.awaitRendered((PDFInternalPageView) page(view, 0));
        return view;
    }

    private static View page(DocumentView view, int index) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (((PDFInternalPageView) view.getChildAt(i)).getPageNumber() == index) return view.getChildAt(i);
        }
        throw new AssertionError("no view for page " + index);
    }

    /** Ten moves a frame apart; the finger then rests restMillis (a slow drag, no fling) before it lifts. */
    private static void drag(View view, float x0, float y0, float x1, float y1, long restMillis) {
        // All events share one downTime so the view sees a single gesture.
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, x0, y0);
        for (int i = 1; i <= 10; i++) {
            frames(view, 16);
            // Move i is i/10 of the way; a drag from y 250 to 100 puts move 5 at 250 − 150 × 5/10
            // = 175.
            touch(view, MotionEvent.ACTION_MOVE, down, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        if (restMillis > 0) {
            // The rest and a last move on the same spot make the final samples show no motion, so
            // lifting the finger is not a fling.
            frames(view, restMillis);
            touch(view, MotionEvent.ACTION_MOVE, down, x1, y1);
        }
        touch(view, MotionEvent.ACTION_UP, down, x1, y1);
    }

    @Test
    public void continuousLayoutStacksPagesAndScrollsWithTheFinger() throws Exception {
        // The file's bytes are read once; the provider below serves slices of them from memory.
        final byte[] bytes = Files.readAllBytes(file.toPath());
        DataProvider memory = new DataProvider() {
            @Override public long getSize() { return bytes.length; }
            @Override public byte[] read(long size, long offset) { return Arrays.copyOfRange(bytes, (int) offset, (int) (offset + size)); }
            @Override public String getUid() { return "memory"; }
        };
        ContinuousPageLayout view = null;
        // The layout checks run for the in-memory document and then the file-backed one; the drags
        // use the file-backed view from the last pass.
        for (PSPDFDocument shown : new PSPDFDocument[]{PSPDFDocument.createFromInternalDocument(new SingleFileDocument(memory, null)), document}) {
            view = show(new ContinuousPageLayout(TestPdf.activity(), new PSPDFKitConfiguration.Builder("").scrollDirection(PageScrollDirection.VERTICAL)
                    .scrollMode(PageScrollMode.CONTINUOUS).fitMode(PageFitMode.FIT_TO_WIDTH).build()), shown, 300, 300);
            // Fit to width: 300 px wide pages of 300x400 pt are 400 px high, 20 px apart (density 1).
            assertEquals(420, page(view, 1).getTop());
            // 820 is page 1's top of 420 plus its 400 px height.
            assertEquals(820, page(view, 1).getBottom());
        }
        // Drags 150 px up with no rest; 300 ms of frames let any movement that follows run.
        drag(view, 150, 250, 150, 100, 0);
        frames(view, 300);
        int dragged = view.getScrollY();
        // Between 50 and 420: the view moved with the finger but did not jump to page 1's top.
        assertTrue("follows the finger: " + dragged, dragged > 50 && dragged < 420);
        view.scrollToPage(1, true);
        frames(view, 100);
        // scrollToPage puts page 1's top at the viewport's top, 420.
        assertEquals(420, view.getScrollY());
        assertEquals(1, view.getCurrentPage());
        // With this call the expected scroll is 520: page 1's bottom of 820 less the 300 px
        // viewport.
        view.scrollToPageAnimated(1, true, true);
        frames(view, 100);
        assertEquals(520, view.getScrollY()); // the page's bottom at the viewport's, the end of the document

        // Per page, a slow drag up turns to the next page as the page moved.
        view = show(new ContinuousPageLayout(TestPdf.activity(), new PSPDFKitConfiguration.Builder("").scrollDirection(PageScrollDirection.VERTICAL)
                .scrollMode(PageScrollMode.PER_PAGE).build()), document, 300, 400);
        // In per-page mode with a 400 px viewport, the finger drags 120 px up and rests 200 ms, so
        // there is no fling; the view should settle on page 1 at 420.
        drag(view, 150, 300, 150, 180, 200);
        frames(view, 1000);
        assertEquals(420, view.getScrollY());
        // A fling up on the last page has no next page to go to: the view comes to rest there.
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, 150, 350);
        // Five moves 60 px apart and 16 ms apart, from y 350 to 50: a fast swipe of 300 px in
        // about 80 ms.
        for (int i = 1; i <= 5; i++) {
            idle(16);
            touch(view, MotionEvent.ACTION_MOVE, down, 150, 350 - 60 * i);
        }
        touch(view, MotionEvent.ACTION_UP, down, 150, 50);
        frames(view, 2000);
        // The extra idle runs anything posted after the last frame, so isDirty reflects the final
        // state.
        idle(50);
        assertEquals(420, view.getScrollY());
        assertFalse("still scrolling", view.isDirty());
    }

    @Test
    public void horizontalLayoutTurnsPagesAndResetsZoom() throws Exception {
        HorizontalDocumentView view = show(new HorizontalDocumentView(TestPdf.activity(), new PSPDFKitConfiguration.Builder("").build()), document, 300, 400);
        // Page 1 sits at 300 px plus 20 px of spacing.
        assertEquals(320, page(view, 1).getLeft());
        // A fast 170 px drag left with no rest flings to page 1, and the matching drag right
        // flings back.
        drag(view, 250, 200, 80, 200, 0);
        frames(view, 1000);
        assertEquals(1, view.getCurrentPage());
        assertEquals(320, view.getScrollX());
        drag(view, 50, 200, 250, 200, 0);
        frames(view, 1000);
        assertEquals(0, view.getScrollX());
        // Slow drags (no fling) settle by where the page moved.
        drag(view, 250, 200, 130, 200, 200);
        frames(view, 1000);
        assertEquals(320, view.getScrollX());
        drag(view, 130, 200, 250, 200, 200);
        frames(view, 1000);
        assertEquals(0, view.getScrollX());

        // A zoomed page (as after a pinch) that leaves the screen is shown unzoomed again.
        PDFInternalPageView page = (PDFInternalPageView) page(view, 0);
        // Scales the page by 2 about its centre (150, 200) directly on its matrix, as a pinch
        // would, and updateDisplay applies it.
        page.pageState.pageMatrix.postScale(2, 2, 150, 200);
        page.updateDisplay();
        view.scrollToPage(1, true);
        frames(view, 100);
        assertEquals(1f, page.pageState.matrixValues[0], 0f);
        assertEquals(0f, page.pageState.matrixValues[2], 0f);
    }

    @Test
    public void actionResolverRunsEachKindOfAction() {
        Activity activity = TestPdf.activity();
        HorizontalDocumentView view = new HorizontalDocumentView(activity, new PSPDFKitConfiguration.Builder("").build());
        // The view is never shown; the resolver only needs it to change pages.
        view.openDocument(document, 0); // on page 0 of 2
        EventBus bus = new EventBus();
        // The resolver gets its own bus, observed below, so both direct executeAction calls and
        // ActionEvent posts are recorded.
        ActionResolver resolver = new ActionResolver(activity, view, bus);
        final List<Integer> pages = new ArrayList<>();
        // Records every reported page index in the order reported.
        bus.observe(Events.PageChangedEvent.class).subscribe(event -> pages.add(event.pageIndex));

        resolver.executeAction(new GoToAction(1));
        // Posted as an ActionEvent on the bus rather than passed to executeAction, so the expected
        // index here depends on the resolver picking up actions from the bus it was given.
        bus.post(new Events.ActionEvent(new NamedAction(NamedAction.NamedActionType.NEXTPAGE, null)));
        for (NamedAction.NamedActionType type : new NamedAction.NamedActionType[]{NamedAction.NamedActionType.GOBACK, NamedAction.NamedActionType.LASTPAGE, NamedAction.NamedActionType.FIRSTPAGE}) {
            resolver.executeAction(new NamedAction(type, null));
        }
        // One page number far beyond the two pages and one text that is not a number.
        resolver.executeAction(new NamedAction(NamedAction.NamedActionType.GOTOPAGE, "100"));
        resolver.executeAction(new NamedAction(NamedAction.NamedActionType.GOTOPAGE, "one"));
        assertEquals(Arrays.asList(1, 1, 0, 1, 0, 1), pages);

        resolver.executeAction(new URIAction(TestPdf.URI));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(TestPdf.URI), web.getData());
        // Only an action and a category, with no component, so any browser can take the link.
        assertTrue(web.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(web.getComponent());

        resolver.executeAction(new URIAction("pspdfkit://youtube.com/watch?v=abc"));
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(PSPDFKitYouTubeActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("youtube.com/watch?v=abc", video.getStringExtra("youtube_url"));

        resolver.executeAction(new URIAction("pspdfkit://localhost/clip.mp4"));
        Intent media = shadowOf(activity).getNextStartedActivity();
        assertEquals(PSPDFKitMediaDialog.class.getName(), media.getComponent().getClassName());
        assertEquals("localhost/clip.mp4", media.getStringExtra("PSPDFKit.URI"));
    }

    /** Renders through the bitmap cache and gives the pixel at page point (200, 300), in the red box on page 0. */
    private int boxPixel(PSPDFDocument doc, int pageIndex, int width, int background, boolean invert, boolean grayscale) {
        // The height keeps the page's 3:4 shape: width 300 gives 400, and 150 gives 200.
        Bitmap bitmap = Bitmap.createBitmap(width, width * 4 / 3, Bitmap.Config.ARGB_8888);
        PageRenderer.renderPage(TestPdf.activity(), doc.getInternal(), pageIndex, bitmap, background, invert, grayscale).toBlocking().single();
        // (2/3 × width, width/3) is page point (200, 300) at any width. For 300 that is pixel
        // (200, 100), 100 px down a 400 px page; for 150 it is (100, 50).
        return bitmap.getPixel(width * 2 / 3, width / 3);
    }

    @Test
    public void bitmapCacheKeysTellPagesSizesColoursAndFilesApart() throws Exception {
        // Each call after the first changes one input: page, size, background, invert or
        // grayscale. A cache key that ignored that input would hand back an earlier bitmap and
        // fail here.
        assertEquals(Color.RED, boxPixel(document, 0, 300, Color.WHITE, false, false));
        assertEquals(Color.WHITE, boxPixel(document, 1, 300, Color.WHITE, false, false));
        assertEquals(Color.RED, boxPixel(document, 0, 150, Color.WHITE, false, false));
        assertEquals(Color.BLACK, boxPixel(document, 1, 300, Color.BLACK, false, false));
        // Inverting pure red gives cyan.
        assertEquals(Color.CYAN, boxPixel(document, 0, 300, Color.WHITE, true, false));
        int gray = boxPixel(document, 0, 300, Color.WHITE, false, true);
        assertTrue(Color.red(gray) == Color.green(gray) && Color.green(gray) == Color.blue(gray));
        // Repeats the first call after the other entries, so the original entry must still answer
        // with red.
        assertEquals(Color.RED, boxPixel(document, 0, 300, Color.WHITE, false, false));

        // The same path with other content (page 0 removed) is another file for the cache.
        try (PDDocument pd = PDDocument.load(file)) {
            // PDFBox rewrites the file at the same path without page 0, so the new page 0 is the
            // old page 2, which has no box.
            pd.removePage(0);
            pd.save(file);
        }
        // White shows the cache did not serve the old page 0's bitmap just because the path is the
        // same.
        assertEquals(Color.WHITE, boxPixel(TestPdf.open(file, null), 0, 300, Color.WHITE, false, false));
    }

    @Test
    public void reopeningADocumentTakesTouchesAndOpensAtTheRequestedPage() throws Exception {
        HorizontalDocumentView view = show(new HorizontalDocumentView(TestPdf.activity(), new PSPDFKitConfiguration.Builder("").build()), document, 300, 400);
        // Reopened: a page is asked for before layout, and a finger lands while no page view is there yet.
        view.openDocument(document, 0);
        // The page is set while the reopened view has no layout yet; the down then lands with no
        // page view under it.
        view.setDisplayedPage(1);
        touch(view, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), 150, 200);
        frames(view, 100);
        // Page 1 is shown at 320 once layout has run, and the early touch did not throw.
        assertEquals(320, view.getScrollX());
        // Opened again at page 0, it shows page 0, not the page asked for the time before.
        view.openDocument(document, 0);
        frames(view, 100);
        // Scroll 0 shows the page asked for before reopening was not kept.
        assertEquals(0, view.getScrollX());
    }

    @Test
    public void turnsPagesWithoutAndAfterDroppingTheDocumentListener() throws Exception {
        // TestPdf.show directly, with no listener and no wait for rendering.
        HorizontalDocumentView view = TestPdf.show(new HorizontalDocumentView(TestPdf.activity(), new PSPDFKitConfiguration.Builder("").build()), document, 300, 400);
        frames(view, 100);
        view.scrollToPage(1, true);
        frames(view, 100);
        assertEquals(320, view.getScrollX());
        // The listener goes away between a page change (drawn) and its report.
        view.setDocumentListener(TestPdf.LINKS_RUN);
        view.scrollToPage(0, true);
        // One draw of the root runs the frame in which the page change happens, before the
        // listener is removed and the change is reported.
        view.getRootView().draw(new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)));
        view.setDocumentListener(null);
        // The report must go through with no listener set, and the scroll still ends at page 0.
        frames(view, 100);
        assertEquals(0, view.getScrollX());
    }

    @Test
    public void aPageViewGivenAPageWhereItStandsShowsThatPageOnly() throws Exception {
        HorizontalDocumentView view = show(new HorizontalDocumentView(TestPdf.activity(), new PSPDFKitConfiguration.Builder("").build()), document, 300, 400);
        PDFInternalPageView page = (PDFInternalPageView) page(view, 0);
        // Already laid out, it is given a page again (as a reused view is): it renders it.
        page.setDocument(document, 1);
        // Page index 1 must render with its links and text, although the view stood at page 0.
        ViewerJobsTest.awaitRendered(page);
        // Recycled right after it was given a page, before its loads began: it takes in no page's links or text.
        page.setDocument(document, 0);
        // A null document recycles the view right after it was given page 0.
        page.setDocument(null, 0);
        // waitFor is expected to give up: neither list may appear within its limit.
        assertFalse(waitFor(() -> page.annotations != null || page.textRects != null, 2));
    }

    @Test
    public void aSearchResultScrolledToStaysHighlighted() throws Exception {
        HorizontalDocumentView view = show(new HorizontalDocumentView(TestPdf.activity(), new PSPDFKitConfiguration.Builder("").build()), document, 300, 400);
        PDFInternalPageView page = (PDFInternalPageView) page(view, 0);
        // One result on page 0 with one rect from (150, 150) to (250, 200) in page points.
        SearchResult result = new SearchResult(0, Collections.singletonList(new RectF(150, 150, 250, 200)), true);
        view.getEventBus().post(new Events.TextSelectionEvent(Collections.singletonList(result)));
        frames(view, 50);
        // The page view gives screen positions only to the results it keeps among its elements; this one gets them here.
        result.updateDisplay(page.pageState.renderMatrix, page.pageState.pageMatrix);
        frames(view, 1000);
        Bitmap screen = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(screen));
        // (200, 175) is the middle of the result's rect.
        float[] p = {200, 175};
        page.pageState.renderMatrix.mapPoints(p);
        page.pageState.pageMatrix.mapPoints(p);
        assertEquals(Color.rgb(255, 230, 0), screen.getPixel((int) p[0], (int) p[1]));
    }

    private static RectF charOnScreen(PDFInternalPageView page, int index) {
        // The text range of length 1 at index on page 0; its first rect is converted and mapped
        // the same way as points.
        RectF rect = Converters.nativeRectToRectF((com.pspdfkit.framework.jni.Rect) page.getDocument().getInternal().getTextRange(0, index, 1).getRects().get(0));
        page.pageState.renderMatrix.mapRect(rect);
        page.pageState.pageMatrix.mapRect(rect);
        return rect;
    }

    @Test
    public void draggingTheEndHandleBeforeTheStartSelectsTheCharacterItMarks() throws Exception {
        HorizontalDocumentView view = show(new HorizontalDocumentView(TestPdf.activity(), new PSPDFKitConfiguration.Builder("").build()), document, 300, 400);
        PDFInternalPageView page = (PDFInternalPageView) page(view, 0);
        // In "Page 1 hello world", index 7 is 'h', 11 is 'o' and 2 is 'g'.
        RectF h = charOnScreen(page, 7), o = charOnScreen(page, 11), g = charOnScreen(page, 2); // "Page 1 hello world"
        // A long press on 'h' selects the whole word "hello".
        touch(page, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), h.centerX(), h.centerY());
        idle(1000);
        assertEquals("hello", view.getSelectedText());
        // The end handle hangs below the end of "hello"; it reads the character a handle's height above and half its width left of the finger.
        Drawable handle = page.getResources().getDrawable(R.drawable.pspdf__text_select_handle_right);
        int w = handle.getIntrinsicWidth(), hh = handle.getIntrinsicHeight();
        long down = SystemClock.uptimeMillis();
        // Grabs the end handle where it hangs below and right of the end of "hello".
        touch(page, MotionEvent.ACTION_DOWN, down, o.right + w / 2f, o.bottom + hh / 2f);
        // The point read is a handle's height above and half its width left of the finger,
        // (g.centerX + w/2 − w/2, g.centerY + hh − hh), which is exactly g's centre.
        touch(page, MotionEvent.ACTION_MOVE, down, g.centerX() + w / 2f, g.centerY() + hh);
        touch(page, MotionEvent.ACTION_UP, down, g.centerX() + w / 2f, g.centerY() + hh);
        // "ge 1 " is indices 2 to 6: from the marked 'g' up to the space before 'h', the start of
        // "hello".
        assertEquals("ge 1 ", view.getSelectedText());
    }
}
