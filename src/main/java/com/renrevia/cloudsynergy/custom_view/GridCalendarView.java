/*
 * Draws a month grid of seven columns from a list of day cells, each showing its day number over a
 * second text line, and turns taps into selections. setData stores the cells and either redraws
 * or, when the row count changes, triggers a re-measure that recomputes rows and height. onDraw
 * paints every cell, filling a circle behind the selected one and dotting dates listed in
 * contentData. A press released inside one cell calls callOnClick, which records the selection,
 * redraws and notifies the SelectListener.
 */
package com.renrevia.cloudsynergy.custom_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renrevia.cloudsynergy.R;

import java.util.List;

public class GridCalendarView extends View {
    List<CalendarNX.NXmap> data;
    List<String> contentData;
    public GridCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridCalendarView);
            textSize = a.getDimension(R.styleable.GridCalendarView_calendar_text_size, 46);
            textSizeN = a.getDimension(R.styleable.GridCalendarView_calendar_text_size_lunar, 46);
            rowHeight = (int) a.getDimension(R.styleable.GridCalendarView_calendar_row_height, 40);
            radius = a.getDimension(R.styleable.GridCalendarView_calendar_radius, 30);
            // These defaults, in pixels, apply only when the XML leaves an attribute out; without
            // attributes every size stays 0.
            selectColor=a.getColor(R.styleable.GridCalendarView_calendar_touch_color,Color.argb(255,128,128,128));
            a.recycle();
        }
        mPaint.setAntiAlias(true);

    }

    public void setContentData(List<String> contentData) {
        this.contentData = contentData;
    }

    private Rect rect = new Rect();
    private Paint mPaint = new Paint();
    int width, cellWidth, height, row, selectedIndex = -1,selectColor;
    float textSize, radius, textSizeN;
    int rowHeight;

    public void setData(List<CalendarNX.NXmap> data) {
        this.data = data;
        selectedIndex = -1;
        // The truncated value of data.size() / 7 is compared to the current row count; e.g. 42
        // cells give 6 rows, and an unchanged count needs only a redraw.
        if (row == (int) (data.size() / 7d)) {
            refresh();
        } else {
            this.row = 0;
            requestLayout();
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
        width = MeasureSpec.getSize(widthMeasureSpec);
        // Rows and height are derived only while row is 0, so later measures keep them; e.g. 42
        // cells with a 40 px rowHeight give a height of 240.
        if (row == 0 && data != null) {
            cellWidth = width / 7;
            row = (int) Math.ceil(data.size() / 7);
            height = row * rowHeight;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data != null) {
            for (int i = 0; i < row; i++) {
                for (int j = 0; j < 7; j++) {
                    // Cell (i, j) is list entry i * 7 + j, so data must hold at least row * 7
                    // entries.
                    CalendarNX.NXmap nx = data.get(i * 7 + j);
                    if (selectedIndex == i * 7 + j) {
                        mPaint.setColor(selectColor);
                        canvas.drawCircle(cellWidth * j + cellWidth / 2, rowHeight * i + rowHeight / 2, radius, mPaint);
                        mPaint.setColor(0XFFFFFFFF);
                        // The selected cell's dot and text are white over the circle; otherwise
                        // the dot uses selectColor and the text is black for this month's days and
                        // grey for others.
                        drawImg(nx, i, j, canvas, 0XFFFFFFFF, 0XFFFFFFFF);
                    } else {
                        drawImg(nx, i, j, canvas, selectColor, nx.isThisMonth() ? 0XFF000000 : 0XFF888888);
                    }
                }
            }
        }
    }

    public void drawImg(CalendarNX.NXmap nx, int i, int j, Canvas canvas, int dynamicColor, int color) {
        // contentData must be set before any draw with data; dates listed as year-month-day, with
        // two-digit month and day, get a radius-8 dot 43 px below the cell centre.
        if (contentData.contains(String.format("%d-%02d-%02d", nx.getSy(), nx.getSm(), nx.getSd()))) {
            mPaint.setColor(dynamicColor);
            canvas.drawCircle(cellWidth * j + cellWidth / 2, rowHeight * i + rowHeight / 2+43, 8, mPaint);
        }
        String text = nx.getSd() + "";
        mPaint.setColor(color);
        mPaint.setTextSize(textSize);
        mPaint.getTextBounds(text, 0, text.length(), rect);
        // Both lines are centred in the cell; the day number's baseline sits 20 px above centre
        // plus half its height, and the second line's 15 px below, about 35 px apart.
        canvas.drawText(text, cellWidth * j + (cellWidth - rect.width()) / 2, rowHeight * i + (rowHeight - rect.height()) / 2 + rect.height() - 20, mPaint);

        text = nx.toString();
        mPaint.setTextSize(textSizeN);
        mPaint.getTextBounds(text, 0, text.length(), rect);
        canvas.drawText(text, j * cellWidth + (cellWidth - rect.width()) / 2, i * rowHeight + (rowHeight - rect.height()) / 2 + rect.height() + 15, mPaint);
    }

    int startY, downColumn, py, downRow;
    boolean isOnclick;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                startY = (int) event.getY() + py;
                isOnclick = true;
                // The pressed cell is fixed on ACTION_DOWN; e.g. with 100 px cells and a 40 px
                // rowHeight, a press at (250, 130) picks column 2, row 3, index 23.
                downColumn = (int) (event.getX() / cellWidth);
                downRow = startY / rowHeight;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (isOnclick) {
                    int x = (int) event.getX();
                    int y = (int) (event.getY() + py);
                    int left = downColumn * cellWidth;
                    int top = downRow * rowHeight;
                    // Leaving the pressed cell's rectangle cancels the tap for the rest of the
                    // gesture.
                    if (y < top || y > top + rowHeight || x < left || x > left + cellWidth) {
                        isOnclick = false;
                    }
                }

                break;
            }
            case MotionEvent.ACTION_UP: {
                if (isOnclick) {
                    int index = downRow * 7 + downColumn;
                    // Touches below the last cell, or in the spare pixels right of the seventh
                    // column, are ignored.
                    if (downColumn < 7 && index < data.size()) {
                        callOnClick(index);
                    }
                }
                break;
            }
        }
        return true;
    }

    SelectListener selectListener;

    public void setOnSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void callOnClick(int n) {
        CalendarNX.NXmap nx = data.get(n);
        // The redraw happens only when the selection changes, but the listener is told even when
        // the same cell is tapped again.
        if (selectedIndex != n) {
            selectedIndex = n;
            refresh();
        }
        if (selectListener != null) {
            selectListener.selectOn(nx);
        }
    }

    public void callOnClickDay(int day) {
        // Selects the first cell of the current month whose day number matches; nothing happens if
        // none does.
        for (int i = 0; i < data.size(); i++) {
            CalendarNX.NXmap nx = data.get(i);
            if (nx.isThisMonth() && nx.getSd() == day) {
                callOnClick(i);
                break;
            }
        }
    }

    public interface SelectListener {
        public void selectOn(CalendarNX.NXmap nx);
    }
}
