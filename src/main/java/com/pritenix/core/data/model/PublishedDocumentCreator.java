/*
 * Parcelable creator that rebuilds PublishedDocument objects from a Parcel and makes
 * PublishedDocument arrays. The untyped interface methods just call the typed fromParcel and
 * createArray.
 */
package com.pritenix.core.data.model;

import android.os.Parcel;
import android.os.Parcelable;

final class PublishedDocumentCreator implements Parcelable.Creator {
    public PublishedDocument fromParcel(Parcel parcel) {
        return new PublishedDocument(parcel);
    }

    public PublishedDocument[] createArray(int size) {
        return new PublishedDocument[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return fromParcel(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }
}
