/*
 * Wraps the native annotations of one page as public annotation objects, returned as a cold
 * `Observable`. `defer` postpones the native query until subscription, and that work runs on the
 * IO scheduler at priority 5. Each native annotation is mapped by type to a link, note or unknown
 * wrapper, after which its native proxy is destroyed. Only non-null results are emitted.
 */
package com.pspdfkit.framework.document;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.LinkAnnotation;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.annotations.UnknownAnnotation;
import com.pspdfkit.framework.model.DocumentModel;
import com.pspdfkit.framework.utilities.SchedulerProvider;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

public final class AnnotationLoader {

    /** Load annotations on a certain page in a background thread. */
    public static Observable<Annotation> loadAnnotations(final DocumentModel document, final int pageIndex) {
        // `getAnnotations` is called only when a subscriber arrives, and therefore on the IO
        // scheduler selected below rather than on the caller's thread.
        Observable<com.pspdfkit.framework.jni.Annotation> nativeAnnotations = Observable.defer(new Func0<Observable<com.pspdfkit.framework.jni.Annotation>>() {
                   @Override
                   public Observable<com.pspdfkit.framework.jni.Annotation> call() {
                       return Observable.from(document.getAnnotations(pageIndex));
                   }
               });
        return nativeAnnotations
               //Select I/O Scheduler to run background annotation work on
               .subscribeOn(SchedulerProvider.INSTANCE.getIO().withPriority(5))
               .map(new Func1<com.pspdfkit.framework.jni.Annotation, Annotation>() {
                   @Override
                   public Annotation call(com.pspdfkit.framework.jni.Annotation annot) {
                       Annotation annotation = null;
                       // Only `LINK` and `NOTE` get dedicated types; every other native type is
                       // still emitted, wrapped as an unknown annotation.
                       switch (annot.getType()) {
                           case LINK:
                               annotation = new LinkAnnotation(annot);
                               break;
                           case NOTE:
                               annotation = new NoteAnnotation(annot);
                               break;
                           default:
                               annotation = new UnknownAnnotation(annot);
                               break;
                       }

                       // The native proxy is destroyed right after its wrapper has been
                       // constructed, so the raw `annot` must not be used past this point.
                       if (annot instanceof com.pspdfkit.framework.jni.Annotation.CppProxy) {
                           ((com.pspdfkit.framework.jni.Annotation.CppProxy) annot).destroy();
                       }

                       return annotation;
                   }
               })
               .filter(new Func1<Annotation, Boolean>() {
                   @Override
                   public Boolean call(Annotation annotation) {
                       return annotation != null;
                   }
               });
    }
}
