/*
 * Wraps any kind without its own class and keeps Annotation's defaults: it draws nothing and
 * ignores every touch.
 */
package com.pspdfkit.annotations;

import android.support.annotation.NonNull;

/** Any annotation kind the viewer has no type for; it is only shown by the page rendering. */
public final class UnknownAnnotation extends Annotation {
    public UnknownAnnotation(@NonNull com.pspdfkit.framework.jni.Annotation annotation) {
        super(annotation);
    }
}
