// Stands in for the native PDF engine's page handle, handing on to PDFBox.
package com.pspdfkit.framework.jni;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Page {
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Page> OPEN = new ConcurrentHashMap<>();

    final Document document;
    final int index;
    private final long pointer = NEXT.getAndIncrement();

    Page(Document document, int index) {
        this.document = document;
        this.index = index;
        OPEN.put(pointer, this);
    }

    /** The handle that page rendering takes; valid until close(). */
    public long getRawPointer() {
        return pointer;
    }

    static Page fromPointer(long pointer) {
        Page page = OPEN.get(pointer);
        if (page == null) throw new IllegalStateException("Page " + pointer + " is closed.");
        return page;
    }

    PDPage pdPage() {
        return document.pd.getPage(index);
    }

    public TextParser getTextParser() {
        return new TextParser(this);
    }

    public void close() {
        OPEN.remove(pointer);
    }

    /** The page as shown: its crop box, turned by its rotation. */
    static Size sizeOf(PDPage page) {
        PDRectangle box = page.getCropBox();
        return rotation(page) % 180 == 0 ? new Size(box.getWidth(), box.getHeight()) : new Size(box.getHeight(), box.getWidth());
    }

    /** Maps a rectangle of PDF user space onto the shown page (points, origin bottom left). */
    static Rect toPage(PDPage page, PDRectangle r) {
        PDRectangle box = page.getCropBox();
        float w = box.getWidth(), h = box.getHeight();
        float x1 = r.getLowerLeftX() - box.getLowerLeftX(), y1 = r.getLowerLeftY() - box.getLowerLeftY();
        float x2 = r.getUpperRightX() - box.getLowerLeftX(), y2 = r.getUpperRightY() - box.getLowerLeftY();
        float[] q;
        switch (rotation(page)) {
            case 90: q = new float[]{y1, w - x1, y2, w - x2}; break;
            case 180: q = new float[]{w - x1, h - y1, w - x2, h - y2}; break;
            case 270: q = new float[]{h - y1, x1, h - y2, x2}; break;
            default: q = new float[]{x1, y1, x2, y2};
        }
        return new Rect(Math.min(q[0], q[2]), Math.max(q[1], q[3]), Math.max(q[0], q[2]), Math.min(q[1], q[3]));
    }

    private static int rotation(PDPage page) {
        return (page.getRotation() % 360 + 360) % 360;
    }
}
