package com.pspdfkit.framework.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * An object that is drawn onto a canvas and updated with display matrices.
 */
public interface PageOverlay {
    /**
     * Draws the overlay onto the given canvas.
     */
    void draw(Context context, Canvas canvas);

    /**
     * Updates the display using the given transformation matrices.
     */
    void updateDisplay(Matrix renderMatrix, Matrix pageMatrix);
    
}
