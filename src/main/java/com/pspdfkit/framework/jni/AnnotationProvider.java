package com.pspdfkit.framework.jni;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provides, stores and saves annotations of a document.
 */
public abstract class AnnotationProvider
{
    // <editor-fold desc="access to all annotations, filtered by type or page number">

    /**
     * @return all annotations for given page index.
     * @param pageIndex for which annotations should be returned
     */
    abstract public ArrayList<Annotation> getAnnotationsForPage(long pageIndex);

    /**
     * @return Returns annotations for provided page index
     * of the given type.
     *
     * @param pageIndex for which to take annotations
     * @param types to filter against
     */
    abstract public ArrayList<Annotation> getAnnotationsWithTypesForPage( long pageIndex, ArrayList<AnnotationType> types);

    // </editor-fold>

    // <editor-fold desc="add/remove annotations">

    /**
     * Adds annotations to the document.
     *
     * @param annotations to add into document
     */
    abstract public void addAnnotations( ArrayList<Annotation> annotations);

    /**
     * Removes annotations from the document.
     *
     * @param annotations to remove from document
     */
    abstract public void removeAnnotations( ArrayList<Annotation> annotations);

    // </editor-fold>

    // <editor-fold desc="saving">

    /**
     * Saves changes made by adding, removing or changing annotations.
     */
    abstract public void saveAnnotations();

    // </editor-fold>

    public static final class CppProxy extends AnnotationProvider
    {
        /**
         * Native reference, fixed for the proxy's lifetime.
         */
        private final long nativeRef;
        /**
         * Atomic flag so only one of destroy() or finalize() frees the native provider.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A proxy with a zero reference would be unusable, so construction fails instead.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            // The first caller flips the flag and frees. Any later caller, including the
            // finalizer, skips the release.
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Safety net for proxies dropped without destroy(); timing is up to the garbage collector.
         */
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public ArrayList<Annotation> getAnnotationsForPage(long pageIndex)
        {
            // The precondition is that destroy() has not run. It is checked only when assertions
            // are enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getAnnotationsForPage(this.nativeRef, pageIndex);
        }
        @Override
        public ArrayList<Annotation> getAnnotationsWithTypesForPage(long pageIndex, ArrayList<AnnotationType> types)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The types list is forwarded unchanged; the filtering happens in native code.
            return native_getAnnotationsWithTypesForPage(this.nativeRef, pageIndex, types);
        }
        @Override
        public void addAnnotations(ArrayList<Annotation> annotations)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Adding and removing change the document. Only saveAnnotations() below is described
            // as persisting the changes.
            native_addAnnotations(this.nativeRef, annotations);
        }
        @Override
        public void removeAnnotations(ArrayList<Annotation> annotations)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_removeAnnotations(this.nativeRef, annotations);
        }
        @Override
        public void saveAnnotations()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Writes out all pending additions, removals and edits handled by this provider.
            native_saveAnnotations(this.nativeRef);
        }

        /**
         * JNI resolves these by fully qualified name; renaming them or this class breaks the
         * native binding.
         */
        private native void nativeDestroy(long _nativeRef);
        private native ArrayList<Annotation> native_getAnnotationsForPage(long _nativeRef, long pageIndex);
        private native ArrayList<Annotation> native_getAnnotationsWithTypesForPage(long _nativeRef, long pageIndex, ArrayList<AnnotationType> types);
        private native void native_addAnnotations(long _nativeRef, ArrayList<Annotation> annotations);
        private native void native_removeAnnotations(long _nativeRef, ArrayList<Annotation> annotations);
        private native void native_saveAnnotations(long _nativeRef);
    }
}
