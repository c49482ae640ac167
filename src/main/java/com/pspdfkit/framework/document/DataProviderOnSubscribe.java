/*
 * Emits a single document opened from a data provider and password on the subscribing thread,
 * forwarding an `IOException` to `onError`.
 */
package com.pspdfkit.framework.document;

import com.pspdfkit.document.DataProvider;
import com.pspdfkit.framework.model.DocumentModel;
import com.pspdfkit.framework.model.SingleFileDocument;

import java.io.IOException;

import rx.Observable;
import rx.Subscriber;

public final class DataProviderOnSubscribe implements Observable.OnSubscribe<DocumentModel> {

    final DataProvider dataProvider;
    final String password;

    public DataProviderOnSubscribe(DataProvider dataProvider, String password) {
        this.dataProvider = dataProvider;
        this.password = password;
    }

    @Override
    public void call(Subscriber<? super DocumentModel> subscriber) {
        try {
            // Opening happens synchronously on the subscribing thread, so the caller's choice of
            // scheduler decides where this I/O runs.
            subscriber.onNext(new SingleFileDocument(dataProvider, password));
        }
        catch (IOException e) {
            subscriber.onError(e);
        }

        subscriber.onCompleted();
    }

}
