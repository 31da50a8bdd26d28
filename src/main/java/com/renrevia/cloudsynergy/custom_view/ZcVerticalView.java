/*
 * Draws a bottom bar of equally wide tabs, each an icon above its name, with an optional count
 * badge over the icon's top-right corner. setData fills parallel arrays of drawables and counts
 * from the maps, picks the selected index, redraws and notifies the listener. refreshBegNumber
 * changes one count and redraws, and getAllCont adds all the counts up. Touches follow the same
 * press-and-release-in-one-cell rule as the horizontal bar. setData must come before
 * refreshBegNumber, since the counts array is created there.
 */
package com.renrevia.cloudsynergy.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

/**
 * Bottom tab bar: equal cells, each an icon above its name. The selected tab shows "icon0" (the
 * caller's highlighted picture) and a blue name, the others "icon1" and a grey name. A count above
 * zero shows as a red badge on the icon.
 */
public class ZcVerticalView extends View {
    private Paint mPaint = new Paint();
    private RectF rect = new RectF();
    Map<String, Object>[] data;
    Drawable[] icons0, icons1;
    /**
     * Badge counts, one per tab in data order; a value of zero or below draws no badge.
     */
    int[] conts;
    int select;
    float density;

    public ZcVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        mPaint.setAntiAlias(true);
    }

    /**
     * 每项需要 icon0、icon1（图片资源id）、name、select，可选 cont。选中的一项会立即通知监听。
     */
    public void setData(Map<String, Object>[] data) {
        this.data = data;
        icons0 = new Drawable[data.length];
        icons1 = new Drawable[data.length];
        conts = new int[data.length];
        select = 0;
        for (int i = 0; i < data.length; i++) {
            icons0[i] = getContext().getDrawable((Integer) data[i].get("icon0"));
            icons1[i] = getContext().getDrawable((Integer) data[i].get("icon1"));
            Object cont = data[i].get("cont");
            // Any Number is accepted and truncated, so 3.7 becomes 3; a missing or non-numeric
            // cont counts as 0.
            conts[i] = cont instanceof Number ? ((Number) cont).intValue() : 0;
            if (Boolean.TRUE.equals(data[i].get("select"))) {
                select = i;
            }
        }
        refresh();
        if (selectListener != null) {
            selectListener.selectOn(select);
        }
    }

    /**
     * 设置第index项的未读数
     */
    public void refreshBegNumber(int index, int value) {
        // index must be below the tab count given to setData; the new value shows on the next
        // draw.
        conts[index] = value;
        refresh();
    }

    /**
     * 所有项的未读数之和
     */
    public int getAllCont() {
        // Returns 0 before setData; negative counts lower the sum.
        int sum = 0;
        if (conts != null) {
            for (int c : conts) {
                sum += c;
            }
        }
        return sum;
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
                resolveSize((int) (56 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            return;
        }
        float cellWidth = getWidth() / (float) data.length;
        // Example at density 3: the icon is 72 px square from y = 18, and in a 168 px bar the
        // name's baseline sits at 168 - 18 = 150.
        int iconSize = (int) (24 * density);
        int top = (int) (6 * density);
        // Computed each draw and reapplied per tab, because the badge below switches the same
        // paint to 10 dp text.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < data.length; i++) {
            int left = (int) (cellWidth * i + (cellWidth - iconSize) / 2);
            Drawable icon = i == select ? icons0[i] : icons1[i];
            icon.setBounds(left, top, left + iconSize, top + iconSize);
            icon.draw(canvas);

            String name = String.valueOf(data[i].get("name"));
            mPaint.setTextSize(textSize);
            mPaint.setColor(i == select ? 0xFF5D88F2 : 0xFF888888);
            canvas.drawText(name, cellWidth * i + (cellWidth - mPaint.measureText(name)) / 2, getHeight() - 6 * density, mPaint);

            if (conts[i] > 0) {
                // 超过99只显示省略号
                String s = conts[i] > 99 ? "…" : String.valueOf(conts[i]);
                // Badge text is sized from density alone, so unlike the 12sp name it does not
                // follow the system font scale.
                mPaint.setTextSize(10 * density);
                float h = 16 * density;
                // The badge is at least a 16 dp circle; wider text stretches it into a pill with 4
                // dp on either side. At density 2, h is 32, so text 22 px wide gives 30 and the
                // badge stays 32 wide.
                float w = Math.max(h, mPaint.measureText(s) + 8 * density);
                // The badge starts half its height left of the icon's right edge and one third of
                // its height above the icon's top, so it overlaps that corner. At density 2, with
                // the icon at x 100..148 and top 12, it spans x from 132 and y from about 1.3 to
                // 33.3.
                rect.set(left + iconSize - h / 2, top - h / 3, left + iconSize - h / 2 + w, top - h / 3 + h);
                mPaint.setColor(0xFFFC3E3E);
                canvas.drawRoundRect(rect, h / 2, h / 2, mPaint);
                mPaint.setColor(Color.WHITE);
                Paint.FontMetrics fm = mPaint.getFontMetrics();
                // Centres the text in the badge: x by its measured width, and y by placing the
                // baseline half the glyph box below the centre.
                canvas.drawText(s, rect.centerX() - mPaint.measureText(s) / 2, rect.centerY() - (fm.ascent + fm.descent) / 2, mPaint);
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
        int index = (int) (event.getX() / (getWidth() / (float) data.length));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                down = index;
                break;
            case MotionEvent.ACTION_MOVE:
                // 移出按下的项就取消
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
            default:
                down = -1;
                break;
        }
        // Consumes the whole gesture here without calling super, so onTouchEvent and click
        // listeners set through View never run.
        return true;
    }
}
