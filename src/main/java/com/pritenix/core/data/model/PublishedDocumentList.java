/*
 * Gson target for a JSON object whose "data" array holds PublishedDocument entries; getDocuments
 * returns null when that key is absent.
 */
package com.pritenix.core.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PublishedDocumentList implements Serializable {
    private int count;
    @SerializedName("data")
    private List<PublishedDocument> documentList;

    public List<PublishedDocument> getDocuments() {
        return this.documentList;
    }
}
