/*
 * Shows a loading spinner of twelve grey spokes, with an optional hint below it, in a transparent
 * Dialog whose content is this view. The constructor fixes the centre at half the display width
 * and 40% of its height and precomputes the spokes. A Handler then redraws every 99 ms, rotating
 * the shades. start and stop are counted, so the dialog closes only once every start has a
 * matching stop, or when it is cancelled.
 */
package com.renrevia.cloudsynergy.custom_view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

public class DialogView extends View {

    public DialogView(Activity activity) {
        super(activity);
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        x = point.x / 2f;
        y = point.y * 0.4f;

        float sin30 = (float) Math.sin(Math.PI / 6);
        float cos30 = (float) Math.sin(Math.PI / 3);
        int s = start;
        float s_s = s * sin30;
        float s_c = s * cos30;
        int e = end;
        float e_s = e * sin30;
        float e_c = e * cos30;
        // Spokes step 30 degrees from the left through the bottom, right and top, each {startX,
        // startY, endX, endY} from radius 20 to 60; e.g. the second runs from (x - 17.3, y + 10)
        // to (x - 52, y + 30).
        spokes = new float[][]{
                {x - s, y, x - e, y},
                {x - s_c, y + s_s, x - e_c, y + e_s},
                {x - s_s, y + s_c, x - e_s, y + e_c},

                {x, y + s, x, y + e},

                {x + s_s, y + s_c, x + e_s, y + e_c},
                {x + s_c, y + s_s, x + e_c, y + e_s},
                {x + s, y, x + e, y},

                {x + s_c, y - s_s, x + e_c, y - e_s},
                {x + s_s, y - s_c, x + e_s, y - e_c},
                {x, y - s, x, y - e},
                {x - s_s, y - s_c, x - e_s, y - e_c},
                {x - s_c, y - s_s, x - e_c, y - e_s}
        };

        mPaint.setAntiAlias(true);//抗锯齿

        mPaint.setStrokeWidth(6f);

        mPaint.setTextSize(45f);

    }

    private Rect rect = new Rect();//提示文字的边界
    private Point point = new Point();
    private float x, y;
    private int startCount, skewing;
    private Handler handler = new Handler();
    private Runnable run = new Runnable() {
        @Override
        public void run() {
            invalidate();//强制绘制
            // onDraw adds twelve more, one per spoke, so with one draw per tick the shades move
            // one spoke every 99 ms.
            skewing++;
            handler.postDelayed(this, 99);
        }
    };
    private Paint mPaint = new Paint();
    private String hint;
    private int start = 20, end = 60;
    private int[] colors = new int[]{
            0xffffffff,
            0xffeeeeee,
            0xffdddddd,
            0xffcccccc,
            0xffbbbbbb,
            0xffaaaaaa,
            0xff999999,
            0xff888888,

            0xff777777,
            0xff666666,
            0xff555555,
            0xff444444
    };

    float[][] spokes;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(point.x, point.y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (hint != null) {
            mPaint.setColor(0xffffffff);
            canvas.drawText(hint, x - rect.width() / 2f, y + end + rect.height() + 20, mPaint);
        }
        for (float[] l : spokes) {
            // Spoke k gets shade (skewing + k) mod 12, which keeps one continuous light-to-dark
            // ramp around the circle.
            mPaint.setColor(colors[skewing++ % 12]);
            canvas.drawLine(l[0], l[1], l[2], l[3], mPaint);
        }
    }

    public void start(String s) {

        try {
            // Counted even if the dialog is already showing, so two starts need two stops.
            startCount++;
            if (s != null) {
                hint = s;
                mPaint.getTextBounds(s, 0, s.length(), rect);
            }
            // The dialog is built once; its cancel listener is where the animation stops and the
            // count resets, whether the cancel comes from stop or from the user.
            if (dialog_m == null) {
                dialog_m = new Dialog(getContext());
                dialog_m.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog_m.setContentView(this);
                //绑定cancel事件
                dialog_m.setOnCancelListener(dialog -> {
                    handler.removeCallbacks(run);
                    startCount = 0;
                });
            }
            if (!dialog_m.isShowing()) {
                dialog_m.show();
                handler.post(run);
            }
        } catch (Exception e) {
            if (dialog_m != null) {
                dialog_m.dismiss();
                handler.removeCallbacks(run);
                startCount = 0;
            }
        }
    }

    private Dialog dialog_m;

    public void stop() {
        if (startCount > 0) {
            startCount--;
        }
        if (dialog_m != null && startCount == 0) {
            // cancel, unlike dismiss, fires that listener and so removes the pending redraw.
            dialog_m.cancel();
        }
    }
}
