/*
 * Adds letter headers to a contact list. getItemOffsets reserves a header-high gap above the first
 * row of each letter group, and onDraw paints the group's header into that gap. onDrawOver paints
 * the current group's header at the top, over the rows. All three read the same data through the
 * attached AddrAdapter and group by getFlag, so the list must be ordered by that letter for each
 * group to appear only once.
 */
package com.renrevia.cloudsynergy.custom_view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrevia.cloudsynergy.root_page.AddrAdapter;
import com.renrevia.cloudsynergy.work_box.PinYin;

import java.util.List;
import java.util.Map;

/**
 * Letter headers for the contact list of AddrAdapter: row 0 is the list head, row n shows
 * data2[n - 1]. A header sits above each row whose letter differs from the row before, and the
 * current letter stays pinned at the top until the next header pushes it up.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    private Paint mPaint = new Paint();
    /**
     * height is the header band in pixels; padding is the text's inset from the left.
     */
    float height, padding;

    public StickyHeaderDecoration(float height, float textSize, float padding) {
        this.height = height;
        this.padding = padding;
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(textSize);
    }

    /**
     * 分组字母：名字第一个字的拼音首字母（大写），不是字母的归入 '#'
     */
    public char getFlag(Map<String, Object> map) {
        String name = String.valueOf(map.get("name"));
        if (name.isEmpty()) {
            return '#';
        }
        String pinyin = new PinYin().convert(name.charAt(0));
        char c = pinyin.isEmpty() ? '#' : Character.toUpperCase(pinyin.charAt(0));
        // Anything outside A to Z, including a non-Latin result from the converter, falls into
        // '#'.
        return c >= 'A' && c <= 'Z' ? c : '#';
    }

    private List<Map<String, Object>> data(RecyclerView parent) {
        // Works only on a RecyclerView whose adapter is an AddrAdapter; any other adapter fails
        // the cast.
        return ((AddrAdapter) parent.getAdapter()).getFragment().getData2();
    }

    // 第position行是否是一组的第一行
    private boolean isGroupStart(List<Map<String, Object>> data, int position) {
        // Row 1 is the first contact and always starts a group; any later row n starts one when
        // data[n - 1] and data[n - 2] have different letters.
        return position == 1 || (position > 1 && getFlag(data.get(position - 1)) != getFlag(data.get(position - 2)));
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position >= 1 && isGroupStart(data(parent), position)) {
            // Pushes a group's first row down by the header height, leaving the gap that onDraw
            // fills.
            outRect.set(0, (int) height, 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        List<Map<String, Object>> data = data(parent);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position >= 1 && isGroupStart(data, position)) {
                // The header's bottom is the row's top, so the header fills the reserved gap
                // exactly.
                drawHeader(c, parent, getFlag(data.get(position - 1)), child.getTop());
            }
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (parent.getChildCount() == 0) {
            return;
        }
        View first = parent.getChildAt(0);
        int position = parent.getChildAdapterPosition(first);
        // 列表头还在顶部时不悬停
        if (position < 1) {
            return;
        }
        List<Map<String, Object>> data = data(parent);
        float bottom = height;
        // 下一组的标题把当前标题顶上去
        if (position < data.size() && getFlag(data.get(position)) != getFlag(data.get(position - 1))) {
            bottom = Math.min(height, first.getBottom());
        }
        drawHeader(c, parent, getFlag(data.get(position - 1)), bottom);
    }

    private void drawHeader(Canvas c, RecyclerView parent, char flag, float bottom) {
        mPaint.setColor(0xFFF2F2F2);
        // The band runs from bottom - height to bottom, within the RecyclerView's horizontal
        // padding.
        c.drawRect(parent.getPaddingLeft(), bottom - height, parent.getWidth() - parent.getPaddingRight(), bottom, mPaint);
        mPaint.setColor(0xFF666666);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Centres the text vertically in the band.
        c.drawText(String.valueOf(flag), parent.getPaddingLeft() + padding, bottom - (height + fm.ascent + fm.descent) / 2, mPaint);
    }
}
