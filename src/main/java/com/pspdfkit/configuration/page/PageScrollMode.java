/*
 * Travels in parcels by ordinal, so reordering the constants breaks them.
 */
package com.pspdfkit.configuration.page;

/** Scrolling settles on whole pages, or stops anywhere. */
public enum PageScrollMode {
    PER_PAGE, CONTINUOUS
}
