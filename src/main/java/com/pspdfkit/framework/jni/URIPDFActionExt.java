/*
 * Gives Java access to the target URI of a native URI action through CppProxy, which holds a
 * native handle; getURI reads the string from native code, and destroy or finalization releases
 * the handle.
 */
package com.pspdfkit.framework.jni;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class URIPDFActionExt {

        public abstract String getURI();

    public static final class CppProxy extends URIPDFActionExt
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * A zero handle is rejected, so every proxy refers to a native object.
         */
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet lets only the first caller release the handle, so repeated destroy calls,
            // or destroy followed by finalize, free it once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public String getURI()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getURI(this.nativeRef);
        }
        private native String native_getURI(long _nativeRef);
    }
}
