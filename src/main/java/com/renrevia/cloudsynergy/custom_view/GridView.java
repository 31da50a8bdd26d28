/*
 * Draws a four-column app grid and turns taps into item callbacks. setData resets the item list,
 * loads each icon either at once from a resource id or asynchronously through Glide into per-cell
 * targets, and then asks for a new layout and a redraw. onMeasure sizes the height from the row
 * count, and onDraw lays out icons and labels cell by cell. dispatchTouchEvent maps a tap position
 * back onto the same cell grid. The icons array runs parallel to data, so index i of one is the
 * item at index i of the other.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.renrevia.cloudsynergy.R;
import com.renrevia.cloudsynergy.work_box.ConstantKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Grid of apps, four to a row: each cell is an icon above its "text". The "icon" is a drawable
 * resource id or an image path loaded with the given Glide manager. A tap reports the item map.
 */
public class GridView extends View {
    private static final int COLUMNS = 4;
    private Paint mPaint = new Paint();
    List<Map<String, Object>> data = new ArrayList<>();
    /**
     * Same length and order as data; a null slot is an icon still loading and is skipped in
     * onDraw.
     */
    Drawable[] icons = new Drawable[0];
    /**
     * Loads started by the last setData, kept so the next call can clear them.
     */
    List<CustomTarget<Drawable>> targets = new ArrayList<>();
    /**
     * The manager that started those loads; clearing goes through it, so it is kept alongside
     * them.
     */
    RequestManager glide;
    int iconSize, cellHeight;
    float density;

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        iconSize = (int) (40 * density);
        cellHeight = (int) (80 * density);
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xFF333333);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public void setData(List<Map<String, Object>> data, RequestManager glide) {
        // 取消上一次还没完成的加载
        if (this.glide != null) {
            for (CustomTarget<Drawable> target : targets) {
                this.glide.clear(target);
            }
        }
        targets.clear();
        this.data = data;
        this.glide = glide;
        icons = new Drawable[data.size()];
        for (int i = 0; i < data.size(); i++) {
            Object icon = data.get(i).get("icon");
            if (icon instanceof Number) {
                // Any Number is taken as a drawable resource id and resolved right away.
                icons[i] = getContext().getDrawable(((Number) icon).intValue());
            } else {
                final int index = i;
                // The target asks Glide for an iconSize square and refreshes on success or on
                // failure; on failure the error drawable set below becomes the icon.
                CustomTarget<Drawable> target = new CustomTarget<Drawable>(iconSize, iconSize) {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        icons[index] = resource;
                        refresh();
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        icons[index] = errorDrawable;
                        refresh();
                    }

                    // Clearing does nothing, so an icon that has already arrived stays in its
                    // slot.
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                };
                targets.add(target);
                // Any other value, null included, is turned into text and passed through
                // getUrlString before loading.
                glide.load(ConstantKt.getUrlString(String.valueOf(icon)))
                        .apply(RequestOptions.errorOf(R.mipmap.def_app))
                        .into(target);
            }
        }
        // The item count sets the row count and therefore the measured height.
        requestLayout();
        refresh();
    }

    private void refresh() {
        // invalidate has to run on the main thread, so callers on other threads post the redraw
        // instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rounds up to whole rows: 9 items give (9 + 3) / 4 = 3 rows.
        int rows = (data.size() + COLUMNS - 1) / COLUMNS;
        // The width comes from the spec whatever its mode; the height is rows times cellHeight
        // plus vertical padding.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), rows * cellHeight + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / (float) COLUMNS;
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        for (int i = 0; i < data.size(); i++) {
            float x = cellWidth * (i % COLUMNS);
            int y = getPaddingTop() + cellHeight * (i / COLUMNS);
            // Centres the icon in its column and places it 8dp below the top of the cell.
            int left = (int) (x + (cellWidth - iconSize) / 2);
            int top = y + (int) (8 * density);
            if (icons[i] != null) {
                icons[i].setBounds(left, top, left + iconSize, top + iconSize);
                icons[i].draw(canvas);
            }
            String text = String.valueOf(data.get(i).get("text"));
            // 文字过长时截断
            if (mPaint.measureText(text) > cellWidth) {
                // Keeps as many characters as fit in the cell width minus the width of the
                // ellipsis, then adds the ellipsis.
                int n = mPaint.breakText(text, true, cellWidth - mPaint.measureText("…"), null);
                text = text.substring(0, n) + "…";
            }
            // ascent is negative, so subtracting it puts the baseline one ascent below a point 6dp
            // under the icon.
            canvas.drawText(text, x + (cellWidth - mPaint.measureText(text)) / 2, top + iconSize + 6 * density - fm.ascent, mPaint);
        }
    }

    SelectListener selectListener;

    public void setOnSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public interface SelectListener {
        void selectOn(Map<Object, Object> map);
    }

    boolean isOnClick;
    float fx, fy;

    /**
     * Replaces View's own dispatch, so this view consumes every gesture and no OnClickListener or
     * OnTouchListener set on it is called.
     */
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
                // A move of more than 15 pixels from the down point turns the gesture into a drag
                // rather than a tap.
                if (isOnClick && Math.hypot(x - fx, y - fy) > 15) {
                    isOnClick = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isOnClick && selectListener != null && y >= getPaddingTop()) {
                    // The row comes from y minus the top padding, and the column from x clamped to
                    // 3, so a touch at the right edge stays in the last column; e.g. width 1080,
                    // cellHeight 240, no padding, x 600 and y 300 give row 1, column 2, index 6.
                    int index = (int) ((y - getPaddingTop()) / cellHeight) * COLUMNS + Math.min(COLUMNS - 1, (int) (x / (getWidth() / (float) COLUMNS)));
                    // Empty cells in a short last row, and taps below the grid, give an index past
                    // the data and are ignored.
                    if (index < data.size()) {
                        selectListener.selectOn((Map) data.get(index));
                    }
                }
                isOnClick = false;
                break;
            default:
                // Cancel and other actions drop the pending tap.
                isOnClick = false;
                break;
        }
        return true;
    }
}
