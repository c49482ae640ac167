// Stands in for the native PDF engine's annotation, handing on to PDFBox's PDAnnotation.
package com.pspdfkit.framework.jni;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

import java.io.IOException;

final class PageAnnotation extends Annotation {
    final PDAnnotation annotation;
    private final PDPage page;
    private final long pageIndex, objNum;
    private final AnnotationType type;
    private final LinkAnnotationExt link;
    private boolean dirty;

    PageAnnotation(Document document, int pageIndex, PDAnnotation annotation, long objNum) throws IOException {
        this.annotation = annotation;
        this.page = document.pd.getPage(pageIndex);
        this.pageIndex = pageIndex;
        this.objNum = objNum;
        type = AnnotationType.of(annotation.getSubtype());
        if (annotation instanceof PDAnnotationLink) {
            PDAnnotationLink l = (PDAnnotationLink) annotation;
            link = new LinkAnnotationExt(PDFAction.of(document.pd, l.getAction(), l.getDestination()));
        } else {
            link = null;
        }
    }

    @Override public AnnotationType getType() { return type; }
    @Override public long getPageNum() { return pageIndex; }
    @Override public long getObjNum() { return objNum; }
    @Override public boolean isDirty() { return dirty; }
    @Override public String getContents() { return annotation.getContents(); }
    @Override public String getRichtext() { return annotation.getCOSObject().getString(COSName.RC); }

    @Override
    public void setContents(String contents) {
        annotation.setContents(contents);
        // Edits change only the PDFBox object in memory and set dirty; this stub's saveAnnotations
        // refuses to write them back.
        dirty = true;
    }

    @Override
    public void setRichtext(String richtext) {
        annotation.getCOSObject().setString(COSName.RC, richtext);
        dirty = true;
    }

    /** The /Rect as written in the file (PDF user space). */
    @Override
    public Rect getBoundingBox() {
        PDRectangle r = annotation.getRectangle();
        return new Rect(r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY());
    }

    @Override
    public void setBoundingBox(Rect b) {
        // PDRectangle takes the lower left corner plus width and height, so left 10, bottom 20,
        // right 50, top 80 gives (10, 20, 40, 60).
        annotation.setRectangle(new PDRectangle(b.getLeft(), b.getBottom(), b.getRight() - b.getLeft(), b.getTop() - b.getBottom()));
        dirty = true;
    }

    /** The box on the shown page (crop box origin and rotation applied), as the viewer lays pages out. */
    @Override
    public Rect getBoundingBoxInPage() {
        return Page.toPage(page, annotation.getRectangle());
    }

    /** Nothing to do: renderPageToBitmap draws each annotation's appearance with its page. */
    @Override
    public void draw(long canvas, int pageIndex, int offsetx, int offsety, int scale, AnnotationRenderingConfig renderingConfig) {
    }

    @Override public LinkAnnotationExt extLink() { return link; }
    @Override public NoteAnnotationExt extNote() { return type == AnnotationType.NOTE ? new NoteAnnotationExt() : null; }
    @Override public FreeTextAnnotationExt extFreeText() { return type == AnnotationType.FREETEXT ? new FreeTextAnnotationExt() : null; }
}
