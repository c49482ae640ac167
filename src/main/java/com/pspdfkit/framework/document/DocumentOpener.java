/*
 * Opens documents from content URIs as cold observables that do nothing until subscribed. Each URI
 * is first resolved to a local file path through `FileIdentifiers`; a URI with no local path is
 * reported as an `IOException` instead of being opened. `openDocument` handles one URI with one
 * password, and `openDocuments` resolves every URI before opening all the files together as one
 * model.
 */
package com.pspdfkit.framework.document;

import android.content.Context;
import android.net.Uri;

import com.pspdfkit.framework.model.DocumentModel;
import com.pspdfkit.framework.utilities.FileIdentifiers;

import java.io.File;
import java.io.IOException;

import rx.Observable;
import rx.Subscriber;

public final class DocumentOpener {

    /** Returns a cold observable that, when subscribed, opens the given document. */
    public static Observable<DocumentModel> openDocument(Context context, final Uri uri, final String password) {
        // The observable captures only the application context, so subscribing later does not
        // depend on the caller's context still being alive.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<DocumentModel>() {
            @Override
            public void call(Subscriber<? super DocumentModel> subscriber) {
                // A null path means the URI does not resolve to a local file, so nothing is
                // opened.
                String pdfFile = FileIdentifiers.getFilePath(appContext, uri);
                if (pdfFile == null) {
                    subscriber.onError(new IOException("Only local files are supported as documents at this " +
                            "moment."));
                }
                else {
                    try {
                        subscriber.onNext(DocumentModel.open(new File(pdfFile), password));
                    }
                    catch (IOException e) {
                        subscriber.onError(e);
                    }
                }

                subscriber.onCompleted();
            }
        });
    }

    /** Returns a cold observable that, when subscribed, opens the given documents. */
    public static Observable<DocumentModel> openDocuments(Context context, final Uri[] uris, final String[] passwords) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<DocumentModel>() {
            @Override
            public void call(Subscriber<? super DocumentModel> subscriber) {
                // Resolution of all URIs finishes before any file is opened; the first URI without
                // a local path ends the subscription with an error.
                File[] files = new File[uris.length];
                for (int i = 0; i < uris.length; i++) {
                    String pdfFile = FileIdentifiers.getFilePath(appContext, uris[i]);
                    if (pdfFile == null) {
                        subscriber.onError(new IOException("Uri " + uris[i] + " is not a file. " +
                                "Only local files are supported at the moment!"));
                        subscriber.onCompleted();
                        return;
                    }
                    files[i] = new File(pdfFile);
                }
                try {
                    // All files go to `openFiles` in one call with the password array as given,
                    // producing one model rather than one per file.
                    subscriber.onNext(DocumentModel.openFiles(files, passwords));
                }
                catch (IOException e) {
                    subscriber.onError(e);
                }
                subscriber.onCompleted();
            }
        });
    }
}
