/*
 * Puts every document open behind a one-time licence check. initialize hands the key and the app's
 * package name to the native engine and sets a static flag only when the engine accepts. Both
 * initialize and isInitialized are synchronized on the class, so the flag is read and written
 * under one lock. Each open method first calls checkInitialized. It then builds an RxJava
 * Observable that maps the engine's DocumentModel to a PSPDFDocument through the shared
 * TO_DOCUMENT function.
 */
package com.pspdfkit;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pspdfkit.document.DataProvider;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.exceptions.PSPDFKitInvalidLicenseException;
import com.pspdfkit.framework.analytics.AnalyticsPing;
import com.pspdfkit.framework.document.DataProviderOnSubscribe;
import com.pspdfkit.framework.document.DocumentOpener;
import com.pspdfkit.framework.jni.PSPDFKitNative;
import com.pspdfkit.framework.model.DocumentModel;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

/**
 * The viewer's entry: initialize checks the licence key with the engine, and documents open only
 * after it has been accepted.
 */
public final class PSPDFKit {
    /**
     * Set only after a successful key check and never cleared. Later initialize calls therefore
     * return at once, even with a different key.
     */
    private static boolean initialized;

    private static final Func1<DocumentModel, PSPDFDocument> TO_DOCUMENT = new Func1<DocumentModel, PSPDFDocument>() {
        @Override
        public PSPDFDocument call(DocumentModel model) {
            return PSPDFDocument.createFromInternalDocument(model);
        }
    };

    /** Asks the engine to accept the key for this app; throws when it refuses. */
    public static synchronized void initialize(@NonNull Context context, @Nullable String licenseKey) throws PSPDFKitInvalidLicenseException {
        if (initialized) {
            return;
        }
        // A null key fails without reaching the engine. A refused key throws and leaves
        // initialized false, so the call can be tried again.
        if (licenseKey == null || !PSPDFKitNative.setLicenseKey(licenseKey, context.getPackageName())) {
            throw new PSPDFKitInvalidLicenseException("The licence key is not valid for " + context.getPackageName() + ".");
        }
        initialized = true;
        // Reached only on the first successful initialization, and it passes the application
        // context rather than the caller's.
        AnalyticsPing.reportIfDemo(context.getApplicationContext());
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    @NonNull
    public static Observable<PSPDFDocument> openDocumentAsync(@NonNull Context context, @NonNull Uri uri, @Nullable String password) {
        checkInitialized();
        return DocumentOpener.openDocument(context, uri, password).map(TO_DOCUMENT);
    }

    @NonNull
    public static Observable<PSPDFDocument> openDocumentAsync(@NonNull Context context, @NonNull DataProvider dataProvider, @Nullable String password) {
        checkInitialized();
        // Observable.create defers the DataProviderOnSubscribe until someone subscribes, so
        // nothing is read from the provider before then.
        return Observable.create(new DataProviderOnSubscribe(dataProvider, password)).map(TO_DOCUMENT);
    }

    /** Opens the files as one document, their pages one after another. */
    @NonNull
    public static Observable<PSPDFDocument> openDocumentsAsync(@NonNull Context context, @NonNull List<Uri> uris, @Nullable List<String> passwords) {
        checkInitialized();
        // Both lists are copied into arrays of matching size. A null password list stays null
        // rather than becoming an empty array.
        return DocumentOpener.openDocuments(context, uris.toArray(new Uri[uris.size()]),
                passwords == null ? null : passwords.toArray(new String[passwords.size()])).map(TO_DOCUMENT);
    }

    private static void checkInitialized() {
        // Goes through the synchronized isInitialized so the flag is read under the class lock. It
        // throws the same exception type as a refused key.
        if (!isInitialized()) {
            throw new PSPDFKitInvalidLicenseException("The viewer has not been initialized with a valid licence.");
        }
    }
}
