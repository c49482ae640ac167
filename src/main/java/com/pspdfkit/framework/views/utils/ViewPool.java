/*
 * A LIFO pool of views with a factory interface for creating new ones.
 */
package com.pspdfkit.framework.views.utils;

import java.util.ArrayDeque;

/** Views kept for reuse, last in first out. */
public final class ViewPool<T> {

    public interface ViewFactory {
        Object createView();
    }

    public final ArrayDeque<T> pool = new ArrayDeque<>();
}
