/*
 * Pairs each kind of document image with the subdirectory of app files it is written to and the
 * file-name ending placed after the document id and timestamp.
 */
package com.pritenix.core.helper;

public enum ImageType {
    FEATURE_IMAGE("feature_images", "_feature.jpg"),
    COVER_IMAGE("cover_images", "_cover.jpg");

    private final String directory;

    private final String postfix;

    private ImageType(String directory, String postfix) {
        this.directory = directory;
        this.postfix = postfix;
    }

    public String getDirectory() {
        return directory;
    }

    public String getPostfix() {
        return postfix;
    }
}
