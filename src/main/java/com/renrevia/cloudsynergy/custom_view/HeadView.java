/*
 * Draws a title bar and maps taps on its two end squares to callbacks. The left and right press
 * zones are squares as wide as the bar is high. onDraw places the back arrow and the right icon in
 * the centres of those same squares and keeps the title out of them. dispatchTouchEvent records
 * the zone at down, cancels it on movement and reports it at up.
 */
package com.renrevia.cloudsynergy.custom_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.renrevia.cloudsynergy.R;

/**
 * Title bar: a back arrow on the left (reports 0), a centred title, and an optional right icon
 * (reports 1). Each press zone is as wide as the bar is high.
 */
public class HeadView extends View {
    private Paint mPaint = new Paint();
    private Path arrow = new Path();
    String centreString;
    Drawable rightIcon;
    // 密度，用来把dp换成像素
    float density;

    public HeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        if (attrs != null) {
            // Attributes are read only when the view is inflated with them; a null attribute set
            // leaves the title and the icon null.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HeadView);
            centreString = a.getString(R.styleable.HeadView_headView_centre_string);
            rightIcon = a.getDrawable(R.styleable.HeadView_headView_right_icon);
            a.recycle();
        }
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
    }

    public String getCentreString() {
        return centreString;
    }

    public void setCentreString(String centreString) {
        this.centreString = centreString;
        refresh();
    }

    private void refresh() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    /**
     * resolveSize lets an exact height win and caps the default by an at-most limit, while the
     * width always takes the spec's size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 没有给定高度时用50dp
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                resolveSize((int) (50 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // 返回箭头
        float size = 10 * density;
        // Centre of the left square, so the arrow shares its centre with the back press zone.
        float cx = height / 2f;
        float cy = height / 2f;
        arrow.reset();
        // A chevron pointing left that spans size / 2 on either side of the centre horizontally
        // and size above and below it.
        arrow.moveTo(cx + size / 2, cy - size);
        arrow.lineTo(cx - size / 2, cy);
        arrow.lineTo(cx + size / 2, cy + size);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * density);
        canvas.drawPath(arrow, mPaint);
        // The one Paint is shared, so it is switched back to fill before the text is drawn.
        mPaint.setStyle(Paint.Style.FILL);
        // 标题居中，过长时截断
        if (centreString != null) {
            String s = centreString;
            // Leaves a bar-high square free at each end; e.g. a bar 1080 wide and 150 high gives
            // 780 pixels for the title.
            float max = width - 2 * height;
            if (mPaint.measureText(s) > max) {
                int n = mPaint.breakText(s, true, max - mPaint.measureText("…"), null);
                s = s.substring(0, n) + "…";
            }
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            // Subtracting ascent and descent and halving puts the middle of the text on the middle
            // of the bar.
            canvas.drawText(s, (width - mPaint.measureText(s)) / 2f, (height - fm.ascent - fm.descent) / 2f, mPaint);
        }
        if (rightIcon != null) {
            int iconSize = (int) (24 * density);
            // Centres the icon in the right square: its left edge is the width minus half the
            // height minus half the icon.
            int left = width - (height + iconSize) / 2;
            int top = (height - iconSize) / 2;
            rightIcon.setBounds(left, top, left + iconSize, top + iconSize);
            rightIcon.draw(canvas);
        }
    }

    HeadView.OnClickListener listener;

    public void setListener(HeadView.OnClickListener listener) {
        this.listener = listener;
    }

    public interface OnClickListener {
        /**
         * @param which 0 返回，1 右侧图标
         */
        void onClick(int which);
    }

    // 按下的区域：0 左侧，1 右侧，-1 无效
    int which = -1;
    float fx, fy;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only the left square, or the right square when an icon is shown, starts a press.
                if (x < getHeight()) {
                    which = 0;
                } else if (rightIcon != null && x > getWidth() - getHeight()) {
                    which = 1;
                } else {
                    which = -1;
                    // Returning false at down declines the gesture, so the rest of it is not
                    // delivered to this view.
                    return false;
                }
                fx = x;
                fy = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                // 移动超过15像素取消点击
                if (which != -1 && Math.hypot(x - fx, y - fy) > 15) {
                    which = -1;
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A press survives to up only if it stayed within 15 pixels; the listener may be
                // absent.
                if (which != -1 && listener != null) {
                    listener.onClick(which);
                }
                which = -1;
                return true;
            default:
                // Cancel and other actions drop the press without a callback.
                which = -1;
                return true;
        }
    }
}
