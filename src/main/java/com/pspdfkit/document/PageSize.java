/*
 * Holds an immutable integer width and height for one page, compared and hashed by both values.
 * The final methods keep those rules fixed.
 */
package com.pspdfkit.document;

/**
 * Returned from the {@link PSPDFDocument#getPageSize(int)} method. Used to indicate the size of the document page.
 */
public final class PageSize {

    private final int width;
    private final int height;

    public PageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PageSize pageSize = (PageSize) o;

        // Both dimensions must match, so a page of 612 by 792 is not equal to one of 792 by 612.
        if (height != pageSize.height) return false;
        if (width != pageSize.width) return false;

        return true;
    }

    @Override
    public final int hashCode() {
        // Combines width and height as 31 * width + height. For example, 612 by 792 gives 18972 +
        // 792 = 19764.
        int result = width;
        result = 31 * result + height;
        return result;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("PageSize{");
        sb.append("height=").append(height);
        sb.append(", width=").append(width);
        sb.append('}');
        return sb.toString();
    }
}
