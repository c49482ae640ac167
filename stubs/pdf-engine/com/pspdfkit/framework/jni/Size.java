// Stands in for the native PDF engine's page size (points), handing on to PDFBox.
package com.pspdfkit.framework.jni;

public final class Size {
    private final float width;
    private final float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
