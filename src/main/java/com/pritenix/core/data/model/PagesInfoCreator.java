/*
 * Parcelable creator that rebuilds PagesInfo objects from a Parcel and makes PagesInfo arrays. The
 * untyped interface methods just call the typed fromParcel and createArray.
 */
package com.pritenix.core.data.model;

import android.os.Parcel;
import android.os.Parcelable;

final class PagesInfoCreator implements Parcelable.Creator {
    public PagesInfo fromParcel(Parcel parcel) {
        return new PagesInfo(parcel);
    }

    public PagesInfo[] createArray(int size) {
        return new PagesInfo[size];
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
