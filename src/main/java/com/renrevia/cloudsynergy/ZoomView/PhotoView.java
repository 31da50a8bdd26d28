/*
 * Turns an ImageView into a zoomable viewer once enable() is called. resetMatrix fits and centres
 * the drawable and records that fit as baseScale, and every gesture then edits the one shared
 * matrix before fixBounds pulls the picture back into the view and applies it. getScale divides
 * the matrix's x scale by baseScale, so 1 means fitted and every zoom limit is relative to the
 * fit. Touch events reach the scale detector first, and reach the tap and scroll detector only
 * while no pinch is running. A new drawable or a new size refits the picture and discards any
 * zoom.
 */
package com.renrevia.cloudsynergy.ZoomView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that, once enabled, fits its picture in the view and zooms it with a pinch (1x to 4x)
 * or a double tap (2x, again back to 1x). A zoomed picture pans with one finger. A single tap goes
 * to the OnClickListener.
 */
public class PhotoView extends ImageView {
    private static final float MAX_SCALE = 4f;
    /**
     * Shared by all gestures and resets; it holds the drawable-to-view transform that
     * setImageMatrix applies.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Scratch rectangle that getDrawableRect fills with the drawable's on-screen bounds.
     */
    private final RectF rect = new RectF();
    private final float[] values = new float[9];
    private boolean enabled;
    // 图片适应控件时的缩放比例
    private float baseScale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 开启缩放
     */
    public void enable() {
        enabled = true;
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // Clamps the new relative zoom to 1..4 and converts it to a step factor; e.g.
                // scale 3.5 and factor 1.5 give 5.25, clamped to 4, so f = 4 / 3.5 ≈ 1.14.
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float f = target / scale;
                matrix.postScale(f, f, detector.getFocusX(), detector.getFocusY());
                fixBounds();
                return true;
            }
        });
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A single tap is confirmed only after the double-tap window has passed, so a
                // double tap never also clicks.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The 1.01 margin absorbs float rounding after a reset, so a fitted picture counts
                // as unzoomed.
                if (getScale() > 1.01f) {
                    resetMatrix();
                } else {
                    // Doubles around the tap point from the fitted state, then fixBounds recentres
                    // any axis that still fits inside the view.
                    matrix.postScale(2f, 2f, e.getX(), e.getY());
                    fixBounds();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScale() > 1.01f) {
                    // distanceX and distanceY are the old position minus the new one, so the
                    // matrix moves by their negation to follow the finger.
                    matrix.postTranslate(-distanceX, -distanceY);
                    fixBounds();
                    // 拖到左右边缘后把滑动交还给外层（如ViewPager）
                    getDrawableRect();
                    // The drag counts as at the edge when the finger moves right (distanceX < 0)
                    // with the image's left edge at or past the view's left, or moves left with
                    // its right edge at the view's right; only then may the parent take the drag.
                    boolean atEdge = (distanceX < 0 && rect.left >= 0) || (distanceX > 0 && rect.right <= getWidth());
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(!atEdge);
                    }
                }
                return true;
            }
        });
        // Fits the picture at once if the view is already laid out; otherwise onSizeChanged does
        // it later.
        resetMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (enabled) {
            resetMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (enabled) {
            resetMatrix();
        }
    }

    // 图片居中并完整显示
    private void resetMatrix() {
        Drawable d = getDrawable();
        int w = getWidth(), h = getHeight();
        // With no drawable, no size yet, or no intrinsic size there is nothing to fit, and the old
        // matrix stays.
        if (d == null || w == 0 || h == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        // Fits the whole picture: a 2000x1000 drawable in a 1080x1920 view gives min(0.54, 1.92) =
        // 0.54, an image of 1080x540 moved down by (1920 - 540) / 2 = 690.
        baseScale = Math.min(w / (float) dw, h / (float) dh);
        matrix.setScale(baseScale, baseScale);
        matrix.postTranslate((w - dw * baseScale) / 2f, (h - dh * baseScale) / 2f);
        setImageMatrix(matrix);
    }

    private float getScale() {
        matrix.getValues(values);
        // Only the x scale is read because every scale step here is uniform.
        return values[Matrix.MSCALE_X] / baseScale;
    }

    private void getDrawableRect() {
        Drawable d = getDrawable();
        rect.set(0, 0, d == null ? 0 : d.getIntrinsicWidth(), d == null ? 0 : d.getIntrinsicHeight());
        matrix.mapRect(rect);
    }

    // 图片比控件小时居中，比控件大时不留空白
    private void fixBounds() {
        // On each axis an image no larger than the view is centred, and a larger one is moved only
        // as far as needed to close a gap at one edge; e.g. width 2160 in a 1080 view with left at
        // 100 gives dx = -100.
        getDrawableRect();
        float dx = 0, dy = 0;
        if (rect.width() <= getWidth()) {
            dx = (getWidth() - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enabled) {
            return super.onTouchEvent(event);
        }
        // Decided at the start of each gesture: a zoomed picture keeps the parent from
        // intercepting, while a fitted one lets it take swipes.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // 放大时由自己处理拖动
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f);
        }
        // Every event goes to the scale detector so it can track all pointers even while other
        // gestures run.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Always consumes events once enabled, so the later moves of a gesture keep arriving.
        return true;
    }
}
