/*
 * Wraps an RxJava subject so code can post events and subscribe by event class. post logs each
 * event at INFO and pushes it into the subject. observe and observeOnMainThread filter the stream
 * down to one class and cast it; the second also moves delivery to the Android main thread.
 */
package com.pspdfkit.framework.events;

import android.support.annotation.NonNull;
import android.util.Log;

import com.pspdfkit.framework.utilities.Logger;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Process-wide bus: any code holding this instance can post, and every matching subscriber
 * receives the event.
 */
public final class EventBus {
    /**
     * The serialized wrapper lets post() be called from several threads at once. PublishSubject
     * gives subscribers only events posted after they subscribe.
     */
    private final Subject<Events.Event, Events.Event> subject = new SerializedSubject<>(PublishSubject.<Events.Event>create());

    public final void post(@NonNull Events.Event event) {
        Logger.log(Log.INFO, "PSPDFKit.EventBus", "Event " + event);
        // Subscribers from observe run synchronously inside this call on the posting thread, so a
        // slow subscriber delays the caller of post.
        this.subject.onNext(event);
    }

    @NonNull
    public final <T extends Events.Event> Observable<T> observe(@NonNull final Class<T> cls) {
        // isInstance also matches subclasses, so the cast below never fails.
        return this.subject.filter(new Func1<Events.Event, Boolean>() {
            @Override
            public Boolean call(final Events.Event event) {
                return cls.isInstance(event);
            }
        }).cast(cls);
    }

    @NonNull
    public final <T extends Events.Event> Observable<T> observeOnMainThread(@NonNull final Class<T> cls) {
        // Delivery moves to the main thread, while post() itself still runs on the caller's
        // thread.
        return this.subject.filter(new Func1<Events.Event, Boolean>() {
            @Override
            public Boolean call(final Events.Event event) {
                return cls.isInstance(event);
            }
        }).cast(cls).observeOn(AndroidSchedulers.mainThread());
    }
}
