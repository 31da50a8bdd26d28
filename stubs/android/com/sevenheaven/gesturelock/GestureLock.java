package com.sevenheaven.gesturelock;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A stand-in for GestureLock's GestureLock view, written from this app's calls: a square grid of
 * depth x depth GestureLockView cells from the adapter, getBlockGapSize px apart, on which a finger
 * draws a gesture (the line in the colours and width of the GestureLock attrs).
 * Mode 1: each finished gesture goes to onInPutPasswod (cell indexes in order, -1 in the unused
 * slots). Mode 0: it is compared with setPasswod; a match reports onMoreCount(getUnmatchedBoundary()),
 * a miss shows the error state and reports the tries left, and with none left
 * onUnmatchedExceedBoundary follows.
 */
public class GestureLock extends ViewGroup {
    public static abstract class GestureLockAdapter {
        public abstract int getDepth();

        public abstract int getBlockGapSize();

        public abstract int getUnmatchedBoundary();

        public abstract GestureLockView getGestureLockViewInstance(Context context, int position);
    }

    public interface OnGestureEventListener {
        void onUnmatchedExceedBoundary();

        void onMoreCount(int count);

        void onInPutPasswod(int[] in_passwods);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int normalColor;
    private final int errorColor;
    private GestureLockAdapter adapter;
    private OnGestureEventListener listener;
    private int depth;
    private int gap;
    private int mode;
    private int[] password;
    // 已连续输错的次数
    private int misses;
    // 当前手势依次选中的格子
    private final List<Integer> chosen = new ArrayList<>();
    private boolean touching;
    private boolean error;
    private float touchX;
    private float touchY;

    public GestureLock(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GestureLock);
        normalColor = a.getColor(R.styleable.GestureLock_line_normal_color, 0xff0099cc);
        errorColor = a.getColor(R.styleable.GestureLock_line_error_color, Color.RED);
        paint.setStrokeWidth(a.getDimension(R.styleable.GestureLock_line_width, 10));
        a.recycle();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setAdapter(GestureLockAdapter adapter) {
        this.adapter = adapter;
        depth = adapter.getDepth();
        gap = adapter.getBlockGapSize();
        misses = 0;
        chosen.clear();
        removeAllViews();
        for (int i = 0; i < depth * depth; i++) {
            addView(adapter.getGestureLockViewInstance(getContext(), i));
        }
    }

    /** 0: check against the password; 1: report each gesture as input. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPasswod(int[] password) {
        this.password = password;
    }

    public void setOnGestureEventListener(OnGestureEventListener listener) {
        this.listener = listener;
    }

    /** Resets the cells and the drawn line. */
    public void clear() {
        chosen.clear();
        error = false;
        for (int i = 0; i < getChildCount(); i++) {
            GestureLockView cell = (GestureLockView) getChildAt(i);
            cell.setLockerState(GestureLockView.LockerState.LOCKER_STATE_NORMAL);
            cell.setArrowAngle(Float.NaN);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // 高度未定时取正方形
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(width, height) : width;
        }
        setMeasuredDimension(width, height);
        int spec = MeasureSpec.makeMeasureSpec(cellSize(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(spec, spec);
        }
    }

    private int cellSize() {
        if (depth == 0) return 0;
        int side = Math.min(getMeasuredWidth(), getMeasuredHeight());
        return Math.max(0, (side - gap * (depth + 1)) / depth);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = cellSize();
        int side = cell * depth + gap * (depth + 1);
        int left = (getWidth() - side) / 2 + gap;
        int top = (getHeight() - side) / 2 + gap;
        for (int i = 0; i < getChildCount(); i++) {
            int x = left + (i % depth) * (cell + gap);
            int y = top + (i / depth) * (cell + gap);
            getChildAt(i).layout(x, y, x + cell, y + cell);
        }
    }

    /** The cell whose circle holds the point, or -1. */
    private int cellAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View cell = getChildAt(i);
            float dx = x - (cell.getLeft() + cell.getRight()) / 2f;
            float dy = y - (cell.getTop() + cell.getBottom()) / 2f;
            float r = cell.getWidth() / 2f;
            if (dx * dx + dy * dy <= r * r) return i;
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clear();
                touching = true;
                // fall through
            case MotionEvent.ACTION_MOVE:
                touchX = event.getX();
                touchY = event.getY();
                int index = cellAt(touchX, touchY);
                if (index >= 0 && !chosen.contains(index)) {
                    if (!chosen.isEmpty()) pointArrow(chosen.get(chosen.size() - 1), index);
                    chosen.add(index);
                    ((GestureLockView) getChildAt(index)).setLockerState(GestureLockView.LockerState.LOCKER_STATE_SELECTED);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                invalidate();
                if (!chosen.isEmpty()) finishGesture();
                return true;
        }
        return true;
    }

    /** Turns the arrow of cell from towards cell to (0 degrees is up, clockwise). */
    private void pointArrow(int from, int to) {
        View a = getChildAt(from);
        View b = getChildAt(to);
        double dx = b.getLeft() - a.getLeft();
        double dy = b.getTop() - a.getTop();
        ((GestureLockView) a).setArrowAngle((float) Math.toDegrees(Math.atan2(dx, -dy)));
    }

    private void finishGesture() {
        int[] input = new int[depth * depth];
        Arrays.fill(input, -1);
        for (int i = 0; i < chosen.size(); i++) input[i] = chosen.get(i);
        if (mode == 1) {
            listener.onInPutPasswod(input);
            return;
        }
        int[] drawn = Arrays.copyOf(input, chosen.size());
        int boundary = adapter.getUnmatchedBoundary();
        if (Arrays.equals(drawn, password)) {
            misses = 0;
            listener.onMoreCount(boundary);
            return;
        }
        misses++;
        error = true;
        for (int index : chosen) {
            ((GestureLockView) getChildAt(index)).setLockerState(GestureLockView.LockerState.LOCKER_STATE_ERROR);
        }
        listener.onMoreCount(boundary - misses);
        if (misses >= boundary) listener.onUnmatchedExceedBoundary();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (chosen.isEmpty()) return;
        Path path = new Path();
        for (int i = 0; i < chosen.size(); i++) {
            View cell = getChildAt(chosen.get(i));
            float x = (cell.getLeft() + cell.getRight()) / 2f;
            float y = (cell.getTop() + cell.getBottom()) / 2f;
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        if (touching) path.lineTo(touchX, touchY);
        paint.setColor(error ? errorColor : normalColor);
        canvas.drawPath(path, paint);
    }
}
