/*
 * Draws a header bar with a bold title on the left and an optional icon on the right, with a red
 * count badge near the icon. `init` reads the XML attributes, `onLayout` turns them into the title
 * baseline and icon bounds when layout changes, and `onDraw` only reads those values. `setTitle`
 * and `setBegNumber` store new values and request a redraw from any thread. A tap that starts in
 * the right-hand area and moves less than 15 px calls the listener on release.
 */
package com.renrevia.cloudsynergy.custom_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renrevia.cloudsynergy.R;

public class RootHeadView extends View {
    /**
     * One paint serves both title and badge. `drawBegNumber` restores the title settings after
     * use, because `onLayout` sets them only when layout changes.
     */
    private Paint mPaint = new Paint();
    /**
     * Scratch text bounds, refilled before each use.
     */
    Rect rect = new Rect();

    /**
     * When built from code with null attributes, every style field keeps its Java default: zero
     * sizes, color 0 and no icon.
     */
    public RootHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * `invalidate` must run on the main thread. From other threads, `postInvalidate` queues the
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

    /**
     * Badge count. It is drawn only when greater than 0 and an icon is set.
     */
    int cont;

    public void setBegNumber(int beg) {
        this.cont = beg;
        // 发出重绘的请求
        refresh();
    }

    /**
     * The baseline is derived from the title's bounds in `onLayout`. A new title keeps the
     * baseline computed for the old one until the next changed layout.
     */
    public void setTitle(String text) {
        leftString = text;
        // 发出重绘的请求
        refresh();
    }

    // 没有标题属性时为空串，等setTitle再给
    String leftString = "";
    // 图标大小
    float iconSize;
    // 默认字体大小
    float textSize;
    // 默认字体颜色
    int textColor;
    Drawable rightIcon;
    // 圆角半径
    int radius;

    /**
     * 初始化变量
     *
     * @param context
     * @param attrs
     */
    private void init(Context context, AttributeSet attrs) {
        // 如果调用要求没有xml文件（全变量），就没有attrs
        if (attrs != null) {
            // 首先找到R.styleable.RootHeadView所指代的字段(attr.xml)
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RootHeadView);
            // The fallback sizes are pixels.
            textColor = a.getColor(R.styleable.RootHeadView_rootHead_text_color, Color.BLACK);
            textSize = a.getDimension(R.styleable.RootHeadView_rootHead_text_size, 54);
            iconSize = a.getDimension(R.styleable.RootHeadView_rootHead_icon_size, 90);
            // Null when the attribute is absent, which leaves out the icon and the badge and
            // blocks the click callback.
            rightIcon = a.getDrawable(R.styleable.RootHeadView_rootHead_icon);
            // Also sizes the badge. Its text size, height and per-character width are all derived
            // from this radius.
            radius = (int) a.getDimension(R.styleable.RootHeadView_rootHead_radius, 16);
            // Checked first so a missing attribute keeps the empty-string default, which
            // `onLayout` measures.
            if (a.hasValue(R.styleable.RootHeadView_rootHead_left_string)) {
                leftString = a.getString(R.styleable.RootHeadView_rootHead_left_string);
            }
            //                         返还这个TypedArray
            a.recycle();
        }
    }

    /**
     * Taken from layout. `width` also sets the right-hand touch zone.
     */
    int width, height;
    /**
     * Title baseline used by `onDraw`.
     */
    float textBottom;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // 只在大小或位置变化时重新计算
        if (changed) {
            // 给定控件宽度
            width = getWidth();
            // Icon box example: height 150, iconSize 90 and width 1080 give top 30, bottom 120,
            // right 1044 and left 954. The 36 px right margin matches the title's left x.
            height = this.getHeight();
            mPaint.setAntiAlias(true);
            mPaint.setColor(textColor);
            mPaint.setTextSize(textSize);
            // 标题使用粗体
            mPaint.setTypeface(Typeface.DEFAULT_BOLD);

            // Baseline example: height 150 and a 40 px tall title give (150-6-40)/2+40 = 92. This
            // centers the text in the height less 6 px.
            mPaint.getTextBounds(leftString, 0, leftString.length(), rect);
            // 基线
            textBottom = (int) (((height - 6 - rect.height()) / 2f) + rect.height());
            // 图片的上边
            top_d = (int) ((height - iconSize) / 2);
            // 图片的下边
            bottom_d = height - top_d;
            // 图片的右边
            right_d = width - 3 * 12;
            // 图片的左边
            left_d = (int) (right_d - iconSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn at x 36, the same margin the icon keeps from the right edge.
        canvas.drawText(leftString, 3 * 12, textBottom, mPaint);
        if (rightIcon != null) {
            rightIcon.setBounds(left_d, top_d, right_d, bottom_d);
            rightIcon.draw(canvas);
            // The badge is drawn after the icon so it sits on top of it.
            drawBegNumber(canvas);
        }
    }

    /**
     * Scratch bounds of the badge, refilled on each draw.
     */
    RectF badgeRect = new RectF();
    int left_d, top_d, bottom_d, right_d;

    private void drawBegNumber(Canvas canvas) {
        // 如果大于0，就画
        if (cont > 0) {
            // With radius 16, the badge text size is 26.
            mPaint.setTextSize(radius + 10);
            mPaint.setTypeface(Typeface.DEFAULT);
            String s;
            // Counts above 99 become a single ellipsis character, which keeps the badge one
            // character wide.
            if (cont > 99) {
                s = "…";
            } else {
                s = "" + cont;
            }
            mPaint.getTextBounds(s, 0, s.length(), rect);
            //设置消息提醒红圆圈位置
            badgeRect.left = left_d + iconSize / 2f;
            // The badge starts at the icon's horizontal center. Its two vertical edges lie
            // `radius` above and below top_d + 10.
            badgeRect.top = top_d + radius + 10;
            // Width is radius plus radius per character. With radius 16, "7" gives 32 px and "42"
            // gives 48 px.
            badgeRect.right = badgeRect.left + radius + radius * s.length();
            badgeRect.bottom = top_d - radius + 10;
            // 设置背景
            mPaint.setColor(0xFFFC3E3E);
            // 画出背景
            canvas.drawRoundRect(badgeRect, radius, radius, mPaint);

            // 设置前景颜色
            mPaint.setColor(Color.WHITE);
            // 绘制前景文本数字
            canvas.drawText(s, badgeRect.left + (badgeRect.right - badgeRect.left - rect.width()) / 2f - 1, badgeRect.top + rect.height() + (badgeRect.bottom - badgeRect.top - rect.height()) / 2f, mPaint);

            // 恢复之前的状态
            mPaint.setTextSize(textSize);
            // The title is drawn with this paint on the next frame, so its size, bold face and
            // color are put back.
            mPaint.setTypeface(Typeface.DEFAULT_BOLD);
            mPaint.setColor(textColor);
        }
    }

    /**
     * Called with no arguments when the icon area is tapped.
     */
    RootHeadView.OnClickListener listener;

    public void setListener(RootHeadView.OnClickListener listener) {
        this.listener = listener;
    }

    public interface OnClickListener {
        void onClick();
    }

    /**
     * True while a press that began in the right zone has not moved more than 15 px.
     */
    boolean click;
    // 点击的位置
    float fx, fy;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            // Only a press within 120 px of the right edge is taken. Returning false on down means
            // no further events of that gesture arrive here.
            case MotionEvent.ACTION_DOWN:
                // 距离右边缘120个像素以内
                if (x > width - 60 * 2) {
                    // 做截留像素的处理，判定到再说
                    click = true;
                    // 记下坐标
                    fx = x;
                    // The down point is the reference for the 15 px movement check.
                    fy = y;
                    return true;
                }
                // 对于要分解父容器处理的事件，不做处理
                return false;
            // Moving more than 15 px cancels the click, but the view keeps consuming events until
            // release.
            case MotionEvent.ACTION_MOVE:
                if (click) {
                    float xx = x - fx;
                    float yy = y - fy;
                    double dist = Math.sqrt(xx * xx + yy * yy);
                    //判定取消点击事件
                    if (dist > 15) {
                        click = false;
                    }
                    // 去除不必要的响应 这是确定在范围内的情况中
                    return true;
                }
                // 去除不必要的响应
                return false;
            // Every action other than DOWN and MOVE lands here. The click fires only on the final
            // UP, not on a cancel or another finger, if the finger stayed within 15 px and an icon
            // is shown.
            default:
                // 处理释放的逻辑
                if (click && listener != null && rightIcon != null && event.getAction() == MotionEvent.ACTION_UP) {
                    listener.onClick();
                }
                // All remaining actions are consumed, including cancel and extra-pointer events.
                return true;
        }
    }
}
