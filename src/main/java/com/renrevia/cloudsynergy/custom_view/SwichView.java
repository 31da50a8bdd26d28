/*
 * Keeps one boolean and draws it as a switch. initUI stores the state and redraws, while setOpen
 * does the same and then calls the listener. A tap on the view calls setOpen with the opposite
 * state, and the listener receives the new state and this view.
 */
package com.renrevia.cloudsynergy.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * On/off switch: a rounded track with a white knob. Open is an open circuit, shown off (grey, knob
 * left); closed is shown on (green, knob right). A tap or setOpen flips it and tells the listener;
 * initUI sets it quietly.
 */
public class SwichView extends View {
    private Paint mPaint = new Paint();
    private RectF rect = new RectF();
    boolean open;
    float density;

    public SwichView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        mPaint.setAntiAlias(true);
    }

    /**
     * 初始化开关状态，不通知监听
     */
    public void initUI(boolean open) {
        this.open = open;
        refresh();
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        initUI(open);
        // The listener fires on every call, even when the state does not change.
        if (onOpenListener != null) {
            onOpenListener.isOnOrOff(open, this);
        }
    }

    private void refresh() {
        // invalidate has to run on the main thread, so calls from other threads post the redraw.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    /**
     * resolveSize gives an exact spec its size and caps the default by an at-most limit.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 默认 50dp x 30dp
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // radius is half the height, which makes the track's ends semicircles; e.g. 50x30dp at
        // density 2 is 100x60 pixels with radius 30.
        float radius = height / 2f;
        rect.set(0, 0, width, height);
        mPaint.setColor(open ? 0xFFCCCCCC : 0xFF4CD964);
        canvas.drawRoundRect(rect, radius, radius, mPaint);
        mPaint.setColor(Color.WHITE);
        // The knob is 2dp smaller than the track's ends, so a ring of track shows around it; in
        // that example its radius is 26 and its centre is at x 30 or 70.
        float knob = radius - 2 * density;
        canvas.drawCircle(open ? radius : width - radius, radius, knob, mPaint);
    }

    OnOpenListener onOpenListener;

    public OnOpenListener getOnOpenListener() {
        return onOpenListener;
    }

    public void setOnOpenListener(OnOpenListener onOpenListener) {
        this.onOpenListener = onOpenListener;
    }

    public interface OnOpenListener {
        void isOnOrOff(boolean isOpen, View view);
    }

    boolean isOnClick;
    float fx, fy;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isOnClick = true;
                fx = x;
                fy = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving more than 15 pixels from the down point turns the gesture into a drag,
                // which does not toggle.
                if (isOnClick && Math.hypot(x - fx, y - fy) > 15) {
                    isOnClick = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isOnClick) {
                    isOnClick = false;
                    // Toggles through setOpen, so a tap always notifies the listener.
                    setOpen(!open);
                }
                break;
            default:
                isOnClick = false;
                break;
        }
        // Always consumes the gesture, bypassing View's own dispatch and any OnClickListener.
        return true;
    }
}
