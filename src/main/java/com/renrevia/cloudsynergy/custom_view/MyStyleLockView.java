/*
 * Draws one node of a gesture lock in place of the `GestureLockView` default look, in a style
 * chosen by the `LockerState` the base class passes to `doDraw`, and draws a red triangular arrow
 * in `doArrowDraw`. `onSizeChanged` works out the radius, center, middle-ring oval and arrow path
 * once per size change, and both draw methods only read them. Both draw methods also share one
 * `Paint`. So each branch sets the style, color and stroke width it needs rather than relying on
 * what the last call left behind.
 */
package com.renrevia.cloudsynergy.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.sevenheaven.gesturelock.GestureLockView;

public class MyStyleLockView extends GestureLockView {
    /**
     * Normal color: no traces
     */
    private static final int COLOR_NORMAL = 0xffaaaaaa;
    /**
     * Selected color
     */
    private static final int COLOR_SELECTED = 0xff0099cc;
    /**
     * Error path color
     */
    private static final int COLOR_ERROR = 0xffff0000;
    /**
     * Sweep angle of each arc, in degrees
     */
    private static final int QUAD_ANGLE = 84;
    /**
     * Paint
     */
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept only to derive the center. Nothing else reads them after `onSizeChanged`.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Radius
     */
    private int mRadius;
    /**
     * Center point X
     */
    private int mCenterX;
    /**
     * Center point Y
     */
    private int mCenterY;
    /**
     * The proportion of the small circle (selected) in the center
     */
    private float innerRate = 0.2F;
    /**
     * The large ring is proportional in size
     */
    private float outerWidthRate = 0.05F;

    /**
     * Size ratio of inner ring of selection
     */
    private float middleWidthRate = 0.1F;
    /**
     * Size ratio of small ring of selection
     */
    private float innerWidthRate = 0.08F;

    /**
     * The radius of the large circle is proportional
     */
    private float outerRate = 0.91F;
    /**
     * The middle ring proportional
     */
    private float middleRate = 0.80F;
    /**
     * Arrow ratio
     */
    private float arrowRate = 0.30F;
    /**
     * The distance ratio of the arrow and the center of the circle
     */
    private float arrowDistanceRate = 0.65F;
    /**
     * Arrow point distance
     */
    private int arrowDistance;
    /**
     * For drawing arrows
     */
    private Path arrow = new Path();
    /**
     * Square bounding box of the middle ring, whose radius is `mRadius * middleRate`. It is used
     * by the four `drawArc` calls and is refilled on each size change.
     */
    private RectF middleOval = new RectF();

    /**
     * Both shorter constructors chain to the three-argument one, passing null attributes and a
     * default style of 0 where absent.
     */
    public MyStyleLockView(Context context) {
        this(context, null);
    }

    public MyStyleLockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyStyleLockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Everything the draw methods need is computed here. Drawing before the first size change
     * would use zero radius and center, and an empty arrow path.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        this.mWidth = w;
        this.mHeight = h;
        this.mCenterX = this.mWidth / 2;
        this.mCenterY = this.mHeight / 2;
        // The radius is half the shorter side so the rings fit the view. For example, 200x300
        // gives center (100,150) and radius 100.
        this.mRadius = mCenterX > mCenterY ? mCenterY : mCenterX;
        // With radius 100, middleRadius is 80, so the oval spans x 20..180 and y 70..230.
        float middleRadius = mRadius * middleRate;
        middleOval.left = mCenterX - middleRadius;
        middleOval.right = mCenterX + middleRadius;
        middleOval.top = mCenterY - middleRadius;
        middleOval.bottom = mCenterY + middleRadius;
        // With radius 100, the arrow tip sits 65 above the center and each half-width is 30.
        this.arrowDistance = (int) (this.mRadius * arrowDistanceRate);
        int arrowLengh = (int) (this.mRadius * arrowRate);
        // The path must be cleared because size can change more than once. Otherwise each call
        // would add another triangle to the same path.
        this.arrow.reset();
        // For center (100,150) the points are (70,115), (100,85) and (130,115). The result is an
        // upward-pointing triangle above the center.
        this.arrow.moveTo(this.mCenterX - arrowLengh, this.mCenterY + arrowLengh - this.arrowDistance);
        this.arrow.lineTo(this.mCenterX, this.mCenterY - this.arrowDistance);
        this.arrow.lineTo(this.mCenterX + arrowLengh, this.mCenterY + arrowLengh - this.arrowDistance);
        this.arrow.close();
    }

    /**
     * States other than the three listed cases fall through the switch and draw nothing.
     */
    @Override
    protected void doDraw(LockerState state, Canvas canvas) {
        switch (state) {
            case LOCKER_STATE_NORMAL:
                // Draw large circles
                mPaint.setStyle(Paint.Style.STROKE);
                // Outer ring stroke is 5% of the radius, for example 5 px wide at radius 91 when
                // mRadius is 100.
                mPaint.setStrokeWidth(mRadius * outerWidthRate);
                mPaint.setColor(COLOR_NORMAL);
                canvas.drawCircle(mCenterX, mCenterY, mRadius * outerRate, mPaint);
                break;
            case LOCKER_STATE_SELECTED:
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(COLOR_SELECTED);

                // Draw large circles
                mPaint.setStrokeWidth(mRadius * outerWidthRate);
                canvas.drawCircle(mCenterX, mCenterY, mRadius * outerRate, mPaint);

                // Inner ring has radius 20 and an 8 px stroke at mRadius 100. The filled disc
                // below covers the same circle.
                mPaint.setStrokeWidth(mRadius * innerWidthRate);
                canvas.drawCircle(mCenterX, mCenterY, mRadius * innerRate, mPaint);

                // Translucent version of the selected blue, with alpha 0x60, used for the middle
                // arcs.
                mPaint.setColor(0x600099cc);
                mPaint.setStrokeWidth(mRadius * middleWidthRate);
                // Each arc sweeps 84 degrees from 3, 93, 183 and 273. This leaves a 6-degree gap
                // centered on 0, 90, 180 and 270 degrees.
                canvas.drawArc(middleOval, 3, QUAD_ANGLE, false, mPaint);
                canvas.drawArc(middleOval, 93, QUAD_ANGLE, false, mPaint);
                canvas.drawArc(middleOval, 183, QUAD_ANGLE, false, mPaint);
                canvas.drawArc(middleOval, 273, QUAD_ANGLE, false, mPaint);

                // The fill pass uses alpha 0xA0 over the inner ring, so only the selected state
                // has a solid center.
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(0xA00099CC);
                canvas.drawCircle(mCenterX, mCenterY, mRadius * innerRate, mPaint);

                break;
            // The error state reuses the selected layout with red outer and inner rings. The
            // middle arcs stay translucent blue and no filled center is drawn.
            case LOCKER_STATE_ERROR:
                // Draw large circles
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(COLOR_ERROR);
                mPaint.setStrokeWidth(mRadius * outerWidthRate);
                canvas.drawCircle(mCenterX, mCenterY, mRadius * outerRate, mPaint);

                mPaint.setStrokeWidth(mRadius * innerWidthRate);
                canvas.drawCircle(mCenterX, mCenterY, mRadius * innerRate, mPaint);

                mPaint.setColor(0x600099cc);
                mPaint.setStrokeWidth(mRadius * middleWidthRate);
                canvas.drawArc(middleOval, 3, QUAD_ANGLE, false, mPaint);
                canvas.drawArc(middleOval, 93, QUAD_ANGLE, false, mPaint);
                canvas.drawArc(middleOval, 183, QUAD_ANGLE, false, mPaint);
                canvas.drawArc(middleOval, 273, QUAD_ANGLE, false, mPaint);
                break;

        }


    }

    /**
     * Leaves the shared paint in FILL mode with red color. This is why every `doDraw` branch sets
     * its style and color again.
     */
    @Override
    protected void doArrowDraw(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(COLOR_ERROR);
        canvas.drawPath(arrow, mPaint);
    }


}
