/*
 * Parcelled by ordinal, so the order of the constants must stay fixed.
 */
package com.pspdfkit.configuration.page;

/** A page is shown whole, or filling the view's width. */
public enum PageFitMode {
    FIT_TO_SCREEN, FIT_TO_WIDTH
}
