/*
 * Immutable holder of a possibly null URI string. Equality and hash follow the string alone, and
 * two null URIs count as equal.
 */
package com.pspdfkit.annotations.actions;

import android.support.annotation.Nullable;

/** Opens a URI: a web link, or a pspdfkit:// link to a video or other media. */
public final class URIAction extends Action {
    @Nullable private final String uri;

    public URIAction(@Nullable String uri) {
        this.uri = uri;
    }

    @Nullable
    public String getUri() {
        return uri;
    }

    @Override
    public ActionType getType() {
        return ActionType.URI;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof URIAction && (uri == null ? ((URIAction) o).uri == null : uri.equals(((URIAction) o).uri));
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public String toString() {
        // A null URI prints as uri='null', because string concatenation renders null that way.
        return "URIAction{uri='" + uri + "'}";
    }
}
