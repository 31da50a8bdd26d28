/*
 * Draws a vertical strip of 28 index symbols in equal cells and maps a finger's height to one of
 * them. touched is shared between touch handling and drawing: dispatchTouchEvent sets it and
 * redraws, and onDraw shades the bar and colours that letter while it is set.
 */
package com.renrevia.cloudsynergy.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Letter bar of the contact list: "@", A to Z and "#" from top to bottom. Touching or sliding over
 * a letter reports it once; the bar is shaded while touched.
 */
public class LetterIndexView extends View {
    private static final String[] LETTERS = {"@", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private Paint mPaint = new Paint();
    // 当前触摸的字母，-1 表示没有
    int touched = -1;
    float textSize;

    public LetterIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
    }

    private void refresh() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (touched != -1) {
            canvas.drawColor(0x22000000);
        }
        // Cells split the whole height evenly and text is capped at 80% of a cell; e.g. an
        // 840-pixel bar gives 30-pixel cells and text of at most 24 pixels.
        float cellHeight = getHeight() / (float) LETTERS.length;
        mPaint.setTextSize(Math.min(textSize, cellHeight * 0.8f));
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setColor(i == touched ? 0xFF5D88F2 : 0xFF666666);
            // x centres each letter in the bar's width, and the y term centres its glyphs
            // vertically in its cell.
            canvas.drawText(LETTERS[i], (getWidth() - mPaint.measureText(LETTERS[i])) / 2,
                    cellHeight * i + (cellHeight - fm.ascent - fm.descent) / 2, mPaint);
        }
    }

    ILetterIndexer indexer;

    public void setILetterIndexer(ILetterIndexer indexer) {
        this.indexer = indexer;
    }

    public interface ILetterIndexer {
        void getPositionForSection(String s);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Scales the finger's y to a cell index; sliding above or below the bar gives
                // indexes out of range, which are clamped to the first or last letter.
                int index = (int) (event.getY() / getHeight() * LETTERS.length);
                index = Math.max(0, Math.min(LETTERS.length - 1, index));
                // 只在换了字母时通知
                if (index != touched) {
                    touched = index;
                    refresh();
                    if (indexer != null) {
                        // Reports the letter itself, not a list position; with no indexer set the
                        // report is skipped.
                        indexer.getPositionForSection(LETTERS[index]);
                    }
                }
                break;
            default:
                // Up, cancel and any other action clear the selection and remove the shading.
                touched = -1;
                refresh();
                break;
        }
        // Always true, so move events keep arriving during a slide.
        return true;
    }
}
