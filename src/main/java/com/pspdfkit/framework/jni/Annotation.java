package com.pspdfkit.framework.jni;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Generic Annotation object. Type-specific data is available through its extensions.
 */
public abstract class Annotation
{

    // <editor-fold desc="annotation type, page number, object number and dirty state">

    /**
     * @return the annotation type.
     */
    abstract public AnnotationType getType();

    /**
     * @return the page number where this annotation is displayed.
     */
    abstract public long getPageNum();

    /**
     * @return the PDF object number of this annotation.
     */
    abstract public long getObjNum();

    /**
     * @return true if this annotation was changed and needs to be saved
     */
    abstract public boolean isDirty();

    // </editor-fold>

    // <editor-fold desc="contents">

    /**
     * @return the annotation contents (annotation text)
     */
    abstract public String getContents();

    /**
     * Sets the annotation text.
     */
    abstract public void setContents(String contents);

    // </editor-fold>

    // <editor-fold desc="richtext">

    /**
     * @return the annotation richtext
     */
    abstract public String getRichtext();

    /**
     * sets the annotation richtext
     */
    abstract public void setRichtext(String richtext);

    // </editor-fold>

    // <editor-fold desc="bounding box">

    /**
     * @return the bounding box of this annotation.
     */
    abstract public Rect getBoundingBox();

    /**
     * Sets the bounding box of this annotation.
     *
     * @param bbox bounding box to set
     */
    abstract public void setBoundingBox(Rect bbox);

    /**
     * @return the bounding box of this annotation in the page.
     */
    abstract public Rect getBoundingBoxInPage();

    // </editor-fold>

    // <editor-fold desc="drawing">

    /**
     * Draws this annotation.
     *
     * @param renderingConfig see AnnotationRenderingConfig class
     */
    abstract public void draw(long canvas, int pageIndex, int offsetx, int offsety, int scale, AnnotationRenderingConfig renderingConfig);

    // </editor-fold>

    // <editor-fold desc="free text annotation">

    /**
     * @return the FreeText annotation extension of this annotation.
     */
    abstract public FreeTextAnnotationExt extFreeText();

    // </editor-fold>

    // <editor-fold desc="link annotation">

    /**
     * @return the Link annotation extension of this annotation.
     */
    abstract public LinkAnnotationExt extLink();

    // </editor-fold>

    // <editor-fold desc="note annotation">

    /**
     * @return the Note annotation extension of this annotation.
     */
    abstract public NoteAnnotationExt extNote();

    // </editor-fold>

    static public native Annotation castToBaseAnnot(FreeTextAnnotationExt free_text);

    /**
     * Java handle around a native annotation. It owns one native reference, released through
     * destroy().
     */
    public static final class CppProxy extends Annotation
    {
        private final long nativeRef;
        /**
         * Atomic because destroy() can run on an app thread and on the finalizer thread.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * Private: no Java code outside this class can create a proxy.
         */
        private CppProxy(long nativeRef)
        {
            // A zero reference would point at nothing, so it is rejected at construction.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet hands back the old value, so only the first caller sees false and frees
            // the native side. Later calls do nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Fallback for proxies that were never destroyed. It runs on the finalizer thread at a
         * time the garbage collector picks.
         */
        protected void finalize() throws Throwable {
            // Release native memory before the superclass finalizer runs.
            destroy();
            super.finalize();
        }

        @Override
        public AnnotationType getType()
        {
            // Callers must not use a proxy after destroy(). The assert only checks this when
            // assertions are enabled, and every method below follows the same pattern.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getType(this.nativeRef);
        }
        @Override
        public long getPageNum()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getPageNum(this.nativeRef);
        }
        @Override
        public long getObjNum()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getObjNum(this.nativeRef);
        }
        @Override
        public boolean isDirty()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isDirty(this.nativeRef);
        }
        @Override
        public String getContents()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getContents(this.nativeRef);
        }
        @Override
        public void setContents(String contents)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setContents(this.nativeRef, contents);
        }
        @Override
        public String getRichtext()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getRichtext(this.nativeRef);
        }
        @Override
        public void setRichtext(String richtext)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setRichtext(this.nativeRef, richtext);
        }
        @Override
        public Rect getBoundingBox()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getBoundingBox(this.nativeRef);
        }
        @Override
        public void setBoundingBox(Rect bbox)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The new box is handed to native code; this proxy keeps no copy of it.
            native_setBoundingBox(this.nativeRef, bbox);
        }
        @Override
        public Rect getBoundingBoxInPage() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getBoundingBoxInPage(this.nativeRef);
        }
        @Override
        public void draw(long canvas, int pageIndex, int offsetx, int offsety, int scale, AnnotationRenderingConfig renderingConfig)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // canvas is an opaque native handle, passed through unchanged along with the offsets
            // and scale.
            native_draw(this.nativeRef, canvas, pageIndex, offsetx, offsety, scale, renderingConfig);
        }
        @Override
        public FreeTextAnnotationExt extFreeText()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The extension objects come straight from native code. Nothing here checks that they
            // match getType().
            return native_extFreeText(this.nativeRef);
        }
        @Override
        public LinkAnnotationExt extLink()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_extLink(this.nativeRef);
        }
        @Override
        public NoteAnnotationExt extNote()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_extNote(this.nativeRef);
        }

        /**
         * JNI binds these by package, class and method name, so renaming or moving them breaks
         * native linking. Each takes the handle explicitly as its first argument.
         */
        private native void nativeDestroy(long _nativeRef);
        private native AnnotationType native_getType(long _nativeRef);
        private native long native_getPageNum(long _nativeRef);
        private native long native_getObjNum(long _nativeRef);
        private native boolean native_isDirty(long _nativeRef);
        private native String native_getContents(long _nativeRef);
        private native void native_setContents(long _nativeRef, String contents);
        private native String native_getRichtext(long _nativeRef);
        private native void native_setRichtext(long _nativeRef, String richtext);
        private native Rect native_getBoundingBox(long _nativeRef);
        private native void native_setBoundingBox(long _nativeRef, Rect bbox);
        private native Rect native_getBoundingBoxInPage(long _nativeRef);
        private native void native_draw(long _nativeRef, long canvas, int pageIndex, int offsetx, int offsety, int scale, AnnotationRenderingConfig renderingConfig);
        private native FreeTextAnnotationExt native_extFreeText(long _nativeRef);
        private native LinkAnnotationExt native_extLink(long _nativeRef);
        private native NoteAnnotationExt native_extNote(long _nativeRef);
    }
}
