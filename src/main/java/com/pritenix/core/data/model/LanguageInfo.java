/*
 * Holds a document's language as three strings (a linked tag, a language tag and a title), which
 * Gson fills from the JSON keys "linked", "lang" and "title". It can be built from a database
 * cursor row or passed between Android components as a Parcel. PublishedDocument embeds it and
 * writes its three fields to the same columns that fromCursor reads.
 */
package com.pritenix.core.data.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LanguageInfo implements Parcelable, Serializable {
    public static final Parcelable.Creator<LanguageInfo> CREATOR = new Parcelable.Creator<LanguageInfo>() {
        @Override
        public LanguageInfo createFromParcel(Parcel in) {
            // in the order writeToParcel writes them
            return new LanguageInfo(in.readString(), in.readString(), in.readString());
        }

        @Override
        public LanguageInfo[] newArray(int size) {
            return new LanguageInfo[size];
        }
    };
    @SerializedName("linked")
    private String linkedTag = "";
    @SerializedName("lang")
    private String languageTag = "";
    @SerializedName("title")
    private String title = "";

    public LanguageInfo(String linkedTag, String languageTag, String title) {
        this.linkedTag = linkedTag;
        this.languageTag = languageTag;
        this.title = title;
    }

    /**
     * Returns null unless all three columns hold non-null values, so a row with any null language
     * column yields no LanguageInfo. PublishedDocument.toContentValues writes all three columns as
     * null when it has none, which round-trips to null here.
     */
    public static LanguageInfo fromCursor(Cursor cursor) {
        String linkedTag = cursor.getString(cursor.getColumnIndex("linked_tag"));
        String languageTag = cursor.getString(cursor.getColumnIndex("language_tag"));
        String title = cursor.getString(cursor.getColumnIndex("language_title"));
        return (null != linkedTag && null != languageTag && null != title) ? new LanguageInfo(linkedTag, languageTag, title) : null;
    }

    public String getLinkedTag() {
        return this.linkedTag;
    }

    public String getLanguageTag() {
        return this.languageTag;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Alias of getTitle, returning the same field.
     */
    public String getLanguageName() {
        return this.title;
    }

    /**
     * Alias of getLinkedTag, returning the same field.
     */
    public String getLinkId() {
        return this.linkedTag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads the strings back in this order; changing the order on one side
        // only would swap fields.
        out.writeString(this.linkedTag);
        out.writeString(this.languageTag);
        out.writeString(this.title);
    }
}
