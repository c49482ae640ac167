/*
 * Chains three steps. Start creates an engine per subscription and emits it once the engine
 * reports its init status. Speak speaks one text on that engine and emits the text when done, and
 * Report subscribes to log the outcome. The engine is shut down on every ending path, including a
 * failed init, so each engine serves one utterance.
 */
package com.pspdfkit.framework.text;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.NonNull;

import com.pspdfkit.framework.utilities.Logger;

import java.util.HashMap;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func0;
import rx.functions.Func1;

/** Reads text aloud with the system's text-to-speech: start the engine, speak, report. */
public final class TextSpeaker {

    /** Emits the engine once it is ready. */
    public static final class Start implements Func0<Observable<TextToSpeech>> {
        @NonNull private final Context context;

        public Start(@NonNull Context context) {
            this.context = context;
        }

        @Override
        public Observable<TextToSpeech> call() {
            // Each subscription creates its own engine; subscribers share nothing.
            return Observable.create(new Observable.OnSubscribe<TextToSpeech>() {
                @Override
                public void call(Subscriber<? super TextToSpeech> subscriber) {
                    // The listener exists before the engine, so it can be passed to the engine's
                    // constructor as the init listener.
                    Ready ready = new Ready(subscriber);
                    // onInit may already have run inside this constructor; engine() then finds the
                    // status set and delivers at once.
                    ready.engine(new TextToSpeech(context, ready));
                }
            });
        }
    }

    /** The engine's init status may arrive before or after its constructor returns. */
    private static final class Ready implements TextToSpeech.OnInitListener {
        private final Subscriber<? super TextToSpeech> subscriber;
        private TextToSpeech engine;
        /**
         * Null until onInit runs. It is an Integer rather than an int so that "not yet arrived"
         * differs from every status code.
         */
        private Integer status;

        Ready(Subscriber<? super TextToSpeech> subscriber) {
            this.subscriber = subscriber;
        }

        /**
         * synchronized together with onInit, so the two fields are seen together whichever thread
         * calls each.
         */
        synchronized void engine(TextToSpeech engine) {
            this.engine = engine;
            deliver();
        }

        @Override
        public synchronized void onInit(int status) {
            this.status = status;
            deliver();
        }

        private void deliver() {
            // Waits until both halves have arrived; whichever arrives second delivers.
            if (engine == null || status == null) {
                return;
            }
            if (status == TextToSpeech.SUCCESS) {
                subscriber.onNext(engine);
                subscriber.onCompleted();
            } else {
                // A failed engine is shut down here because the subscriber never receives it.
                engine.shutdown();
                subscriber.onError(new IllegalStateException("Text to speech is not available."));
            }
        }
    }

    /** Speaks the text, emits it when spoken and shuts the engine down. */
    public static final class Speak implements Func1<TextToSpeech, Observable<String>> {
        @NonNull private final String text;

        public Speak(@NonNull String text) {
            this.text = text;
        }

        @Override
        @SuppressWarnings("deprecation")
        public Observable<String> call(final TextToSpeech engine) {
            return Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(final Subscriber<? super String> subscriber) {
                    // Set before speak so that a quick completion is not missed.
                    engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {
                        }

                        @Override
                        public void onDone(String utteranceId) {
                            engine.shutdown();
                            // The engine is already shut down when the text is emitted, then the
                            // stream completes.
                            subscriber.onNext(text);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onError(String utteranceId) {
                            engine.shutdown();
                            subscriber.onError(new IllegalStateException("Could not speak the selected text."));
                        }
                    });
                    HashMap<String, String> params = new HashMap<>();
                    // The HashMap form of speak reports progress only for utterances that carry an
                    // id; without one, neither onDone nor onError would run.
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "PSPDFKit.Speak");
                    // QUEUE_FLUSH drops anything the engine still had queued. A result other than
                    // SUCCESS means nothing was queued and no callback will follow, so the failure
                    // is reported here.
                    if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, params) != TextToSpeech.SUCCESS) {
                        engine.shutdown();
                        subscriber.onError(new IllegalStateException("Could not speak the selected text."));
                    }
                }
            });
        }
    }

    /** Logs how speaking ended. */
    public static final class Report extends Subscriber<Object> {
        @Override
        public void onCompleted() {
            Logger.debug("PSPDFKit.Speak", "Spoke the selected text.");
        }

        @Override
        public void onError(Throwable e) {
            Logger.error("PSPDFKit.Speak", e, "Speaking failed.");
        }

        @Override
        public void onNext(Object spoken) {
        }
    }
}
