package com.pspdfkit.framework.jni;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages annotations through the annotation providers.
 */
public abstract class AnnotationManager
{

    // <editor-fold desc="access to annotation providers">

    /**
     * @return A list of all providers.
     */
    abstract public ArrayList<AnnotationProvider> getAnnotationsProviders();

    // </editor-fold>

    // <editor-fold desc="access to all annotations, filtered by type or page number">

    /**
     * @return Annotations for provided page index
     */
    abstract public ArrayList<Annotation> getAnnotationsForPage( long pageIndex);
    /**
     * @return Annotations for provided page index
     * of the given type(s).
     */
    abstract public ArrayList<Annotation> getAnnotationsWithTypesForPage( long pageIndex, ArrayList<AnnotationType> types);

    // </editor-fold>

    // <editor-fold desc="add/remove annotations">

    /**
     * Adds annotations to the document.
     *
     * @param annotations to add into document.
     */
    abstract public void addAnnotations( ArrayList<Annotation> annotations);

    /**
     * Removes annotations from the document.
     *
     * @param annotations to be removed from the document.
     */
    abstract public void removeAnnotations( ArrayList<Annotation> annotations);

    // </editor-fold>

    public static final class CppProxy extends AnnotationManager
    {
        /**
         * Native reference owned by this proxy; it never changes after construction.
         */
        private final long nativeRef;
        /**
         * Guards against freeing the native side twice when destroy() and finalize() both run.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Zero is rejected so every live proxy holds a real native reference.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // Only the first call sees false and releases; repeated calls are harmless.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Frees the native manager if destroy() was never called.
         */
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public ArrayList<AnnotationProvider> getAnnotationsProviders()
        {
            // Using the proxy after destroy() breaks the rule checked here, which is only enforced
            // with assertions on.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getAnnotationsProviders(this.nativeRef);
        }
        @Override
        public ArrayList<Annotation> getAnnotationsForPage(long pageIndex)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getAnnotationsForPage(this.nativeRef, pageIndex);
        }
        @Override
        public ArrayList<Annotation> getAnnotationsWithTypesForPage(long pageIndex, ArrayList<AnnotationType> types)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The type list goes to native code as is; this proxy does no filtering itself.
            return native_getAnnotationsWithTypesForPage(this.nativeRef, pageIndex, types);
        }
        @Override
        public void addAnnotations(ArrayList<Annotation> annotations)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The list is passed whole, so the native side sees the caller's list, not a copy made
            // here.
            native_addAnnotations(this.nativeRef, annotations);
        }
        @Override
        public void removeAnnotations(ArrayList<Annotation> annotations)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_removeAnnotations(this.nativeRef, annotations);
        }

        /**
         * Names must match the native symbols that JNI derives from this package and class.
         */
        private native void nativeDestroy(long _nativeRef);
        private native ArrayList<AnnotationProvider> native_getAnnotationsProviders(long _nativeRef);
        private native ArrayList<Annotation> native_getAnnotationsForPage(long _nativeRef, long pageIndex);
        private native ArrayList<Annotation> native_getAnnotationsWithTypesForPage(long _nativeRef, long pageIndex, ArrayList<AnnotationType> types);
        private native void native_addAnnotations(long _nativeRef, ArrayList<Annotation> annotations);
        private native void native_removeAnnotations(long _nativeRef, ArrayList<Annotation> annotations);
    }
}
