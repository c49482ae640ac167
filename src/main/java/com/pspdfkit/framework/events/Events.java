/*
 * Defines immutable event types in two levels. Event is the root. DocumentEvent covers
 * document-level events that carry an action, a page change, or no payload at all (invalidate,
 * reset). TextSelectionEvent sits directly under Event and carries the selected text blocks as
 * search results.
 */
package com.pspdfkit.framework.events;

import android.support.annotation.NonNull;

import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.framework.text.SearchResult;

import java.util.List;

public final class Events {
    public abstract static class Event {
    }

    public abstract static class DocumentEvent extends Event {
    }

    public static class ActionEvent extends DocumentEvent {
        @NonNull
        public final Action action;

        public ActionEvent(@NonNull final Action action) {
            this.action = action;
        }
    }

    public static class InvalidateEvent extends DocumentEvent {
    }

    public static class PageChangedEvent extends DocumentEvent {
        public final boolean animated;
        public final int pageIndex;

        /**
         * Shorthand for a page change without animation; the same as passing false as the second
         * argument.
         */
        public PageChangedEvent(final int pageIndex) {
            this.pageIndex = pageIndex;
            this.animated = false;
        }

        public PageChangedEvent(final int pageIndex, final boolean animated) {
            this.pageIndex = pageIndex;
            this.animated = animated;
        }
    }

    public static class ResetEvent extends DocumentEvent {
    }

    /**
     * Extends Event rather than DocumentEvent, so code that matches on DocumentEvent does not
     * receive selection events.
     */
    public static class TextSelectionEvent extends Event {
        @NonNull
        public final List<SearchResult> textBlocks;

        public TextSelectionEvent(@NonNull final List<SearchResult> textBlocks) {
            this.textBlocks = textBlocks;
        }
    }
}
