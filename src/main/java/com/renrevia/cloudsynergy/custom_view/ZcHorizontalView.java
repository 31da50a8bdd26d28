/*
 * Draws a row of equally wide tabs from an array of maps, each cell holding an icon followed by
 * the tab's name, with the two centred together. setData loads both drawables for each entry,
 * picks the selected index, requests a redraw and reports that index to the listener. onDraw and
 * dispatchTouchEvent then read the same data, icons and select fields. A press is tracked in down
 * and becomes a new selection only when released in the same cell. Until setData runs, nothing is
 * drawn and touches are refused.
 */
package com.renrevia.cloudsynergy.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

/**
 * Tab row: equal cells, each an icon beside its name. The selected tab shows "icon1", a blue name
 * and a blue line under the cell; the others "icon0" and a grey name.
 */
public class ZcHorizontalView extends View {
    /**
     * One paint serves both the name and the underline: its colour is set per tab before the name
     * is drawn, and the underline reuses the blue just set. The text size stays at the 15sp set in
     * the constructor.
     */
    private Paint mPaint = new Paint();
    Map<String, Object>[] data;
    Drawable[] icons0, icons1;
    int select;
    float density;

    public ZcHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
    }

    /**
     * 每项需要 icon0、icon1（图片资源id）、name、select。选中的一项会立即通知监听。
     */
    public void setData(Map<String, Object>[] data) {
        this.data = data;
        icons0 = new Drawable[data.length];
        icons1 = new Drawable[data.length];
        // Starts at the first tab; if several entries carry select true, the last one wins,
        // because the loop keeps overwriting.
        select = 0;
        for (int i = 0; i < data.length; i++) {
            icons0[i] = getContext().getDrawable((Integer) data[i].get("icon0"));
            icons1[i] = getContext().getDrawable((Integer) data[i].get("icon1"));
            if (Boolean.TRUE.equals(data[i].get("select"))) {
                select = i;
            }
        }
        refresh();
        // Unlike a tap, this notifies even when the index did not change, and only a listener set
        // before setData hears it.
        if (selectListener != null) {
            selectListener.selectOn(select);
        }
    }

    private void refresh() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                resolveSize((int) (48 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            return;
        }
        float cellWidth = getWidth() / (float) data.length;
        int height = getHeight();
        int iconSize = (int) (20 * density);
        float gap = 6 * density;
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        for (int i = 0; i < data.length; i++) {
            String name = String.valueOf(data[i].get("name"));
            float textWidth = mPaint.measureText(name);
            // 图标和文字一起居中
            int left = (int) (cellWidth * i + (cellWidth - iconSize - gap - textWidth) / 2);
            int top = (height - iconSize) / 2;
            Drawable icon = i == select ? icons1[i] : icons0[i];
            icon.setBounds(left, top, left + iconSize, top + iconSize);
            icon.draw(canvas);
            mPaint.setColor(i == select ? 0xFF5D88F2 : 0xFF888888);
            // Ascent is negative, so this baseline puts the middle of the glyph box on the view's
            // middle line.
            canvas.drawText(name, left + iconSize + gap, (height - fm.ascent - fm.descent) / 2f, mPaint);
            if (i == select) {
                canvas.drawRect(cellWidth * i, height - 2 * density, cellWidth * (i + 1), height, mPaint);
            }
        }
    }

    SelectListener selectListener;

    public void setOnSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public interface SelectListener {
        void selectOn(int i);
    }

    // 按下的项，-1 表示无
    int down = -1;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (data == null) {
            return false;
        }
        // Cell under the finger: x from 0 up to just below the width maps to 0..length-1, while x
        // at or past the width gives length, which the release check rejects.
        int index = (int) (event.getX() / (getWidth() / (float) data.length));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                down = index;
                break;
            case MotionEvent.ACTION_MOVE:
                if (index != down || event.getY() < 0 || event.getY() > getHeight()) {
                    down = -1;
                }
                break;
            case MotionEvent.ACTION_UP:
                // 点击已选中的项不重复通知
                if (down != -1 && down < data.length && down != select) {
                    select = down;
                    refresh();
                    if (selectListener != null) {
                        selectListener.selectOn(select);
                    }
                }
                down = -1;
                break;
            // Cancel, and any second-finger pointer event (getAction is not masked), drops the
            // press.
            default:
                down = -1;
                break;
        }
        // Returning true without calling super consumes every event of the gesture here, so
        // onTouchEvent and listeners set through View are not reached.
        return true;
    }
}
