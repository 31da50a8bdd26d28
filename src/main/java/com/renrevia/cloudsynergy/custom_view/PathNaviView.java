/*
 * Shows a breadcrumb path built from a list of maps, each read through its `"text"` key. The first
 * entry is drawn as a head label in an accent color, and the rest are joined with `" > "` and
 * wrapped onto rows. `onMeasure`, `onDraw` and the `ACTION_UP` handler each repeat the same wrap
 * walk, using the same paint, `width` and scratch `rect`, so they agree on where every item lands.
 * That walk is: append an item, measure the row, and start a new row on overflow. A touch stores
 * its down point and sets `flag`. The next draw highlights the first item whose area holds that
 * point, and a release with little movement reports that item to the listener.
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

import java.util.ArrayList;
import java.util.Map;

public class PathNaviView extends View {

    private Paint mPaint = new Paint();
    /**
     * Each map must hold a `"text"` entry. After the first measure with data, the list no longer
     * holds the head entry, because `onMeasure` removes it.
     */
    ArrayList<Map<String, Object>> data;
    // 默认的行高
    int rowHeight;
    // 默认的字体
    float textSize;
    // 默认的字体颜色
    int textColor;
    // 测量得出的内容高度
    int height;

    /**
     * `getDimension` returns its fallback unconverted, so the default row height of 15 and text
     * size of 30 are raw pixels.
     */
    public PathNaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
        data = new ArrayList<>();
        // 首先找到R.styleable.PathNaviView所指代的字段(attr.xml)
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PathNaviView);
        rowHeight = (int) a.getDimension(R.styleable.PathNaviView_pathNavi_row_height, 15);
        textSize = a.getDimension(R.styleable.PathNaviView_pathNavi_text_size, 30);
        textColor = a.getColor(R.styleable.PathNaviView_pathNavi_text_color, Color.BLUE);
        a.recycle();

    }


    /**
     * Must be called before the first measure that sees data. Once height is nonzero, `onMeasure`
     * no longer recomputes the rows or picks a new head.
     */
    public void setData(ArrayList<Map<String, Object>> data) {
        this.data = data;
    }

    /**
     * 测量样式
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 只在第一次测量且有数据时计算
        if (height == 0 && data.size() > 0) {
            // 确定行高是用来计算的
            height = rowHeight;
            // 给定宽度
            this.width = MeasureSpec.getSize(widthMeasureSpec);
            // Only the first measure with data gets here. The text size and color set now stay on
            // the paint for `onDraw` and the touch hit test, which measure text with it.
            mPaint.setTextSize(textSize);
            mPaint.setColor(textColor);
            // 取出第一个作为头标签，其余的依次排在后面
            headData = data.remove(0);
            // The first entry is taken out of the list passed to `setData` and kept in `headData`.
            // The loop below then walks only the remaining items.
            String s = headData.get("text").toString();
            // Each item is appended as " > text" and the whole row is measured. On overflow a row
            // is added and the new row restarts as "> text". For example, at width 300 with no
            // padding, if "A > B > C" measures 320 px, C begins row 2.
            for (Map map : data) {
                s = s + " > " + map.get("text");
                mPaint.getTextBounds(s, 0, s.length(), rect);
                // Both start and end padding count against the width, so wrapping happens before
                // text reaches the end padding.
                int lineWidth = rect.width() + getPaddingStart() + getPaddingEnd();
                // 超过宽度 地划行。不考虑极端情形：宽度没文字宽的情形
                if (lineWidth > width) {
                    // The final measured height is rowHeight times the row count plus bottom
                    // padding. Top padding is not added.
                    height += rowHeight;
                    s = "> " + map.get("text");
                }
            }
        }
        //  确定本自定义控件测量规则：根据内容行数和行高来确定控件高度。由于系统默认高度太小，固需要手动设置宽高
        setMeasuredDimension(width, height + getPaddingBottom());
    }

    /**
     * Spec width captured at the first measure with data, whatever the spec mode. Later passes
     * reuse it as both the measured width and the wrap limit.
     */
    int width;
    /**
     * Null until a measure with data has run. The null check guards `onDraw` and the click lookup.
     */
    Map<String, Object> headData;


    // 实际绘图
    @Override
    protected void onDraw(Canvas canvas) {
        // The head text is the start of the first row, so row wrapping here matches `onMeasure`.
        if (headData != null) {
            String s = headData.get("text").toString();
            // `startY` is the bottom edge of the current row, and text is drawn `offset` above it.
            // With rowHeight 40 and head text 20 px tall, offset is 10 and the baseline lands 30
            // px into the row.
            int startY = rowHeight;
            mPaint.getTextBounds(s, 0, s.length(), rect);
            int offset = (rowHeight - rect.height()) / 2;
            // 高亮显示被点中的数据
            setClickBg(canvas, startY, headData.get("text").toString());
            // 当前行已排好的文本
            String line = "";
            for (Map map : data) {
                s = s + " > " + map.get("text");
                mPaint.getTextBounds(s, 0, s.length(), rect);
                int lineWidth = rect.width() + getPaddingStart() + getPaddingEnd();
                // 超过宽度 地划行。不考虑极端情形：宽度没文字宽的情形
                if (lineWidth > width) {
                    // 画出当前行
                    canvas.drawText(line, getPaddingStart(), startY - offset, mPaint);
                    startY += rowHeight;
                    s = "> " + map.get("text");
                    // Re-measuring makes `rect` hold the new row's width. `setClickBg` uses that
                    // width as the right edge of the item just added.
                    mPaint.getTextBounds(s, 0, s.length(), rect);
                }
                // 高亮显示被点中的数据
                setClickBg(canvas, startY, map.get("text").toString());
                line = s;
            }
            // Draws the last row. With no items, `line` is empty and only the head below shows.
            canvas.drawText(line, getPaddingStart(), startY - offset, mPaint);


            // The first row already contains the head text in `textColor`. Drawing the head again
            // at the same spot in blue overpaints it with the accent color.
            mPaint.setColor(Color.argb(255, 93, 136, 242));
            // 画头标签
            canvas.drawText(headData.get("text").toString(), getPaddingStart(), rowHeight - offset, mPaint);
            // 恢复画笔颜色
            mPaint.setColor(textColor);
        }
    }

    /**
     * -1 means no pending touch and 1 means a press waiting to be highlighted. It is set through
     * `onTach`.
     */
    int flag = -1;

    // 绘图用的矩形
    Rect rect2 = new Rect();
    /**
     * Scratch bounds of the current row up to the latest item. `setClickBg` reads it and then
     * overwrites it with the highlight box, and the callers remeasure before using it again.
     */
    Rect rect = new Rect();

    /**
     * An item matches when the touch lies above its row's bottom edge and left of the row's end at
     * that item. Items are visited in order and `flag` is cleared on the first match, so only one
     * box is drawn per touch. For example, with rowHeight 40 and a 120 px wide head, a touch at
     * (50,30) highlights the head.
     */
    public void setClickBg(Canvas canvas, int startY, String string) {
        // 高亮显示被点中的数据
        if (flag != -1) {
            // y轴在范围内
            if (startY > fy) {
                // x轴在范围类
                if (rect.width() + getPaddingStart() > fx) {
                    // 点击事件已被处理
                    flag = -1;
                    mPaint.getTextBounds(string, 0, string.length(), rect2);
                    mPaint.setColor(0x22000000);
                    // The box runs from the row's end minus this item's own text width to the
                    // row's end, for the full row height.
                    rect.set(rect.width() + getPaddingStart() - rect2.width(), startY - rowHeight, rect.width() + getPaddingStart(), startY);
                    canvas.drawRect(rect, mPaint);
                    mPaint.setColor(textColor);
                }
            }
        }
    }

    // state -1：初始状态，1：背景高亮状态
    private void onTach(int state) {
        // 记录当前状态
        flag = state;
        // Redraws so the next `onDraw` either paints the highlight or clears it.
        refresh();
    }

    /**
     * `invalidate` is only allowed on the main thread. Elsewhere, `postInvalidate` queues the
     * redraw there.
     */
    private void refresh() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            // 向主线程发送重绘消息，可在异步线程执行
            postInvalidate();
        }
    }

    // 是否属于点击范围内
    boolean isOnClick;

    // 点击后标记，当前的按下坐标
    float fx, fy;


    /**
     * Called with the map entry that was tapped, either the head or a list item.
     */
    PathNaviView.OnClickListener listener;

    public void setListener(PathNaviView.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * The touch is handled here without calling super, so the View's usual `onTouchEvent` path is
     * not used.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on down makes later events of the gesture reach this view.
                isOnClick = true;
                // 按下状态
                onTach(1);
                // 记下点击位置
                fx = x;
                fy = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (isOnClick) {
                    float xx = x - fx;
                    float yy = y - fy;
                    double dist = Math.sqrt(xx * xx + yy * yy);
                    // Moving more than 15 px from the down point cancels the click. The highlight
                    // stays requested until release.
                    if (dist > 15) {
                        //判定取消点击事件
                        isOnClick = false;
                    }
                    // 去除不必要的响应
                    return true;
                }
                // 去除不必要的响应
                onTach(-1);
                // Reached only after the click was cancelled. This clears the highlight, and
                // returning false leaves the event unhandled.
                return false;
            case MotionEvent.ACTION_UP:
                if (isOnClick && listener != null && headData != null) {
                    // Repeats the draw-time wrap walk and tests it against the down point, not the
                    // release point. The match therefore follows the same rule as the highlight.
                    int startY = rowHeight;
                    String s = headData.get("text").toString();
                    mPaint.getTextBounds(s, 0, s.length(), rect);
                    // The head matches when the touch is inside the first row and left of the head
                    // text's right end.
                    if (startY > fy && rect.width() + getPaddingStart() > fx) {
                        listener.onClick(headData);
                    } else {
                        for (Map map : data) {
                            // 一个开始
                            s = s + " > " + map.get("text");
                            mPaint.getTextBounds(s, 0, s.length(), rect);
                            if (rect.width() + getPaddingStart() + getPaddingEnd() > width) {
                                startY += rowHeight;
                                s = "> " + map.get("text");
                                mPaint.getTextBounds(s, 0, s.length(), rect);
                            }
                            // The first matching item gets the callback. The break keeps a later
                            // row from also matching.
                            if (startY > fy && rect.width() + getPaddingStart() > fx) {
                                listener.onClick(map);
                                break;
                            }
                        }
                    }
                }
                // The highlight is cleared on release whether or not a callback ran.
                onTach(-1);
                break;
            // Cancel and any other action also clear the highlight.
            default:
                onTach(-1);
                break;
        }
        return true;
    }

    /**
     * Implemented by the caller to receive the tapped map itself, without a copy.
     */
    public interface OnClickListener {
        void onClick(Map<String, Object> map);
    }
}
