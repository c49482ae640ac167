package com.pspdfkit.framework.model;

/**
 * Something drawn over a page view (a highlight, an annotation) that follows its display matrices.
 */
public interface PageElement extends PageOverlay {
}
