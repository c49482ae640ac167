/*
 * Writes the viewer tests' PDF fixture with PDFBox, and gives them helpers to host a document view
 * in a Robolectric activity and drive it. create fills two pages, adds the links and outline, and
 * saves in one PDDocument. open reads a file into the viewer's document model. show attaches a
 * view, opens the document and runs one frame. frames steps the looper clock in 16 ms slices and
 * draws the window only when it is dirty. touch dispatches one synthetic event. The constants are
 * in page points with the origin at the bottom left, so tests map them through a page view's
 * matrices before touching.
 */
package com.pspdfkit;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.framework.model.DocumentModel;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.listeners.DocumentListener;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowValueAnimator;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The viewer tests' PDF: two 300x400 pt pages reading "Page N hello world" at (20, 370), page 1
 * with a red box (150..250, 250..350) and three links (URI, go to page 2, NextPage), and an outline
 * "Contents" (page 1) with the child "Second page" (page 2). A password gives the protected twin.
 * Also the tests' host helpers: a document view shown in an activity, frames, touches.
 */
public final class TestPdf {
    /**
     * Target of the first link; the resolver test checks that the browser intent carries exactly
     * this URI.
     */
    public static final String URI = "https://example.com/news";
    /** Link rects in page points: URI, go to page 2, NextPage. */
    public static final float[][] LINKS = {{20, 100, 120, 130}, {20, 60, 120, 90}, {20, 20, 120, 50}};
    /** Centre of "hello" on each page. */
    public static final float[] HELLO = {83, 374};

    /**
     * With userPassword null the file is written unprotected. The given file is returned, so a
     * caller can pass tmp.newFile(...) and use the result directly.
     */
    public static File create(File file, String userPassword) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            // Both pages stay in an array so that the GoTo link and the outline items can point at
            // page 2 after the drawing loop.
            PDPage[] pages = {new PDPage(new PDRectangle(300, 400)), new PDPage(new PDRectangle(300, 400))};
            for (int i = 0; i < 2; i++) {
                doc.addPage(pages[i]);
                // try-with-resources closes each page's content stream before the next page is
                // started, which PDFBox needs for the stream to be written.
                try (PDPageContentStream cs = new PDPageContentStream(doc, pages[i])) {
                    if (i == 0) {
                        // The box is drawn on page 0 only, and before the text. Fill colour (1, 0,
                        // 0) is pure red, which tests compare with Color.RED.
                        cs.setNonStrokingColor(1f, 0f, 0f);
                        cs.addRect(150, 250, 100, 100);
                        cs.fill();
                        // Resets the fill to black so the text that follows is drawn black, not
                        // red.
                        cs.setNonStrokingColor(0f, 0f, 0f);
                    }
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 14);
                    // Puts the text's baseline at (20, 370), 30 pt below the top of the 400 pt
                    // page.
                    cs.newLineAtOffset(20, 370);
                    cs.showText("Page " + (i + 1) + " hello world");
                    cs.endText();
                }
            }
            PDActionURI uri = new PDActionURI();
            uri.setURI(URI);
            PDActionGoTo goTo = new PDActionGoTo();
            goTo.setDestination(fit(pages[1]));
            PDActionNamed next = new PDActionNamed();
            next.setN("NextPage");
            // Kept in the same order as the rows of LINKS, so index i pairs each rectangle with
            // its action.
            PDAction[] actions = {uri, goTo, next};
            for (int i = 0; i < 3; i++) {
                PDAnnotationLink link = new PDAnnotationLink();
                float[] r = LINKS[i];
                // PDRectangle takes lower-left x, lower-left y, width and height; hence the
                // subtractions.
                link.setRectangle(new PDRectangle(r[0], r[1], r[2] - r[0], r[3] - r[1]));
                link.setAction(actions[i]);
                // All three links go on page 0 only; page 2 has none.
                pages[0].getAnnotations().add(link);
            }
            PDDocumentOutline outline = new PDDocumentOutline();
            doc.getDocumentCatalog().setDocumentOutline(outline);
            PDOutlineItem contents = item("Contents", pages[0]);
            outline.addLast(contents);
            // Nested under Contents, so the top level of the outline lists only Contents, and
            // Second page is reached through its children.
            contents.addLast(item("Second page", pages[1]));
            if (userPassword != null) {
                // "owner" is the owner password and userPassword is the one needed to open the
                // file; a fresh AccessPermission grants every permission. Encryption takes effect
                // when the file is saved.
                doc.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
            }
            doc.save(file);
        }
        return file;
    }

    /**
     * A destination that fits the whole page, used by the GoTo link and by both outline items.
     */
    private static PDPageFitDestination fit(PDPage page) {
        PDPageFitDestination destination = new PDPageFitDestination();
        destination.setPage(page);
        return destination;
    }

    private static PDOutlineItem item(String title, PDPage page) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        item.setDestination(fit(page));
        return item;
    }

    /** Opens the file below the licence check, as the viewer's document model. */
    public static PSPDFDocument open(File file, String password) throws IOException {
        // password is null for the unprotected fixture. For the protected one, a wrong or missing
        // password makes this throw PSPDFKitInvalidPasswordException, as ViewerJobsTest checks.
        return PSPDFDocument.createFromInternalDocument(DocumentModel.open(file, password));
    }

    /** A listener as the reader's: a tap is not consumed, so a tapped link runs. */
    public static final DocumentListener LINKS_RUN = new DocumentListener() {
        // Only onPageClick matters to the tests; the other callbacks do nothing.
        @Override public void onDocumentLoaded(PSPDFDocument document) { }
        @Override public void onDocumentLoadFailed(Throwable exception) { }
        @Override public boolean onPageClick(PSPDFDocument document, int pageIndex, MotionEvent event, PointF point, Annotation annotation) { return false; }
        @Override public void onPageChanged(PSPDFDocument document, int pageIndex) { }
    };

    public static Activity activity() {
        // setup() takes the activity to resumed, so a view set as its content is attached and gets
        // laid out.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Shows the document in the view (made on {@link #activity()}), sized width x height. */
    public static <T extends DocumentView> T show(T view, PSPDFDocument document, int width, int height) {
        ((Activity) view.getContext()).setContentView(view, new ViewGroup.LayoutParams(width, height));
        // Opened at page 0 only after the view is content with its size; the 16 ms frame that
        // follows lets layout and a first draw happen.
        view.openDocument(document, 0);
        frames(view, 16);
        return view;
    }

    /** Lets the main looper run, and its clock advance by millis. */
    public static void idle(long millis) {
        // idleFor moves the main looper's clock forward and runs every task that falls due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets millis pass as a screen does: every 16 ms the window is drawn if something in it was invalidated (scrolls run when drawn). */
    public static void frames(View view, long millis) {
        View root = view.getRootView();
        // Each side is at least 1 because createBitmap rejects a zero size, which the root has
        // before it is laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        // The time is rounded up to whole 16 ms slices: millis 1000 gives t = 0, 16, …, 992, so 63
        // slices or 1008 ms; millis 16 gives one slice.
        for (long t = 0; t < millis; t += 16) {
            idle(16);
            // Drawing only a dirty root keeps idle frames cheap and lets animations that advance
            // on draw keep going until they stop invalidating.
            if (root.isDirty()) root.draw(canvas);
        }
    }

    public static void touch(View view, int action, long downTime, float x, float y) {
        // All events of one gesture must share downTime. The event time is now, and metaState is
        // 0. The event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Robolectric binds Choreographer.getFrameDelay (long) to its shadow's Duration getter and fails; the page view asks for it. */
    @Implements(ValueAnimator.class)
    public static class FrameDelayShadow extends ShadowValueAnimator {
        @Implementation
        protected static long getFrameDelay() {
            return ShadowChoreographer.getFrameDelay().toMillis();
        }
    }
}
