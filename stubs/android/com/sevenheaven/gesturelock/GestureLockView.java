package com.sevenheaven.gesturelock;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * A stand-in for GestureLock's GestureLockView, written from this app's calls: one cell of the
 * GestureLock grid. Subclasses draw the cell in its state (doDraw) and the arrow pointing up
 * (doArrowDraw); the canvas is turned towards the next cell of the gesture before doArrowDraw.
 */
public abstract class GestureLockView extends View {
    public enum LockerState {
        LOCKER_STATE_NORMAL, LOCKER_STATE_SELECTED, LOCKER_STATE_ERROR
    }

    private LockerState state = LockerState.LOCKER_STATE_NORMAL;
    // 箭头角度(度, 0 为向上), NaN 为不画箭头
    private float arrowAngle = Float.NaN;

    public GestureLockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void setLockerState(LockerState state) {
        this.state = state;
        invalidate();
    }

    LockerState getLockerState() {
        return state;
    }

    void setArrowAngle(float angle) {
        arrowAngle = angle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        doDraw(state, canvas);
        if (state != LockerState.LOCKER_STATE_NORMAL && !Float.isNaN(arrowAngle)) {
            canvas.save();
            canvas.rotate(arrowAngle, getWidth() / 2f, getHeight() / 2f);
            doArrowDraw(canvas);
            canvas.restore();
        }
    }

    protected abstract void doDraw(LockerState state, Canvas canvas);

    protected abstract void doArrowDraw(Canvas canvas);
}
