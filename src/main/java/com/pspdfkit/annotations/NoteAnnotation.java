/*
 * Adds nothing to Annotation. Notes get their own type while keeping the base's inert touch
 * behaviour.
 */
package com.pspdfkit.annotations;

import android.support.annotation.NonNull;

/** A note (text) annotation; the page rendering shows its icon. */
public final class NoteAnnotation extends Annotation {
    public NoteAnnotation(@NonNull com.pspdfkit.framework.jni.Annotation annotation) {
        super(annotation);
    }
}
