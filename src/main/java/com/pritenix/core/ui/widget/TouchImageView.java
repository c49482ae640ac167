/*
 * Keeps the image transform as zoom and pan values and rebuilds the matrix from them in fitMatrix,
 * which every gesture, size change, new drawable and setZoom call goes through. fitMatrix scales
 * the image to fit inside the view, times zoom. It then clamps the pan so no gap shows at an edge
 * where the image is larger than the view, and centres the image on any axis where it is not.
 * Touches feed a scale detector for pinch and a gesture detector for double tap and drags.
 */
package com.pritenix.core.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image fits the view and can be zoomed (pinch, double tap, setZoom) up to five
 * times and panned. While zoomed it keeps horizontal drags until the image's edge, so a pager
 * around it turns the page only then. Showing the system bars fits the image again.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 5f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * 1 is the fitted size; setZoom and zoomBy keep it between 1 and MAX_ZOOM.
     */
    private float zoom = 1f;
    /**
     * Offset of the image centre from the view centre, in view pixels; fitMatrix clamps both pan
     * values to the current overflow.
     */
    private float panX;
    private float panY;
    /**
     * Horizontal overflow on each side, from the last full fitMatrix run; canScrollHorizontally
     * compares panX against it.
     */
    private float maxPanX;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles: any zoom above 1 goes back to fit, otherwise to 2, always centred
                // because setZoom clears the pan.
                setZoom(zoom > 1f ? 1f : 2f);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scroll distances are the old position minus the new, so subtracting them moves
                // the image with the finger.
                panX -= distanceX;
                panY -= distanceY;
                fitMatrix();
                return true;
            }
        });
        setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
    }

    /**
     * Zooms around the view's centre; 1 fits the whole image.
     */
    public void setZoom(float level) {
        // 7 is clamped to 5, and 0.5 to 1.
        zoom = Math.max(1f, Math.min(MAX_ZOOM, level));
        panX = 0;
        panY = 0;
        fitMatrix();
    }

    void onSystemUiShown() {
        setZoom(1f);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Zoom 4 with factor 1.5 gives 5, not 6, and ratio is then 1.25, so the pan is adjusted
        // only by the change that was applied.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        float ratio = newZoom / zoom;
        // The image point under the focus stays there.
        panX = focusX - getWidth() / 2f - (focusX - getWidth() / 2f - panX) * ratio;
        panY = focusY - getHeight() / 2f - (focusY - getHeight() / 2f - panY) * ratio;
        zoom = newZoom;
        fitMatrix();
    }

    private void fitMatrix() {
        Drawable drawable = getDrawable();
        // Also reached from ImageView's constructor, before the fields are set.
        if (matrix == null || drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || getWidth() == 0) {
            return;
        }
        // The fit scale is the smaller ratio, so the whole image shows at zoom 1: a 2000x1000
        // image in a 1000x1000 view gives 0.5, which is 1000x500.
        float scale = Math.min(getWidth() / (float) drawable.getIntrinsicWidth(), getHeight() / (float) drawable.getIntrinsicHeight()) * zoom;
        float width = drawable.getIntrinsicWidth() * scale;
        float height = drawable.getIntrinsicHeight() * scale;
        // Half the overflow on each side: at zoom 2 that image is 2000x1000, so maxPanX is 500 and
        // maxPanY is 0.
        maxPanX = Math.max(0, (width - getWidth()) / 2);
        float maxPanY = Math.max(0, (height - getHeight()) / 2);
        panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
        panY = Math.max(-maxPanY, Math.min(maxPanY, panY));
        matrix.setScale(scale, scale);
        // Centres the scaled image, then moves it by the clamped pan.
        matrix.postTranslate((getWidth() - width) / 2 + panX, (getHeight() - height) / 2 + panY);
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitMatrix();
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // True only while zoomed, and only towards a side with image still hidden: direction > 0
        // needs panX above -maxPanX, meaning the image's right edge is not yet in view.
        return zoom > 1f && (direction > 0 ? panX > -maxPanX : panX < maxPanX);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Every event is consumed, so both detectors see whole gestures, including the down that
        // starts a double tap.
        return true;
    }
}
