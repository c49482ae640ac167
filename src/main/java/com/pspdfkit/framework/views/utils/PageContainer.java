package com.pspdfkit.framework.views.utils;

/** A view that shows a page and can drop it to be reused. */
public interface PageContainer {
    /** Cancels loading and forgets the shown page. */
    void reset();
}
