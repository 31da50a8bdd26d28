/*
 * An EditText whose compound drawables can be given fixed sizes through attributes of the
 * DrawableTextView styleable. The two-argument constructor reads the four drawables and the
 * per-side widths and heights, then applies the drawables again. setCompoundDrawables sizes every
 * non-null drawable from those values before handing it to the platform. A downward focus search
 * stays on this view. The three-argument constructor reads none of these attributes, so views
 * built through it fall back to each drawable's own size.
 */
package com.renrevia.cloudsynergy.custom_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.renrevia.cloudsynergy.R;

public class DrawableEditTextView extends AppCompatEditText {
    public DrawableEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public View focusSearch(int direction) {
        // Returning this instead of a neighbour keeps focus here when the next view below is
        // requested.
        if (direction == FOCUS_DOWN) {
            return this;
        }
        return super.focusSearch(direction);
    }

    public DrawableEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // Iterating only the indices present visits just the attributes set in XML; a size not
            // given stays 0, which setCompoundDrawables treats as "use the drawable's own size".
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrawableTextView);
            int n = a.getIndexCount();
            for (int i = 0; i < n; i++) {
                int attr = a.getIndex(i);
                switch (attr) {
                    case R.styleable.DrawableTextView_android_drawableTop:
                        drawableTop = a.getDrawable(attr);
                        break;
                    case R.styleable.DrawableTextView_android_drawableBottom:
                        drawableBottom = a.getDrawable(attr);
                        break;
                    case R.styleable.DrawableTextView_android_drawableStart:
                        drawableStart = a.getDrawable(attr);
                        break;
                    case R.styleable.DrawableTextView_android_drawableEnd:
                        drawableEnd = a.getDrawable(attr);
                        break;
                    case R.styleable.DrawableTextView_drawableBottomHeight:
                        // getDimension yields pixels and the cast drops the fraction; e.g. 20.6 px
                        // becomes 20.
                        mBottomHeight = (int) a.getDimension(attr, 10);
                        break;
                    case R.styleable.DrawableTextView_drawableBottomWidth:
                        mBottomWith = (int) a.getDimension(attr, 10);
                        break;
                    case R.styleable.DrawableTextView_drawableLeftHeight:
                        mLeftHeight = (int) a.getDimension(attr, 10);
                        break;
                    case R.styleable.DrawableTextView_drawableLeftWidth:
                        mLeftWith = (int) a.getDimension(attr, 10);
                        break;
                    case R.styleable.DrawableTextView_drawableRightHeight:
                        mRightHeight = (int) a.getDimension(attr, 10);
                        break;
                    case R.styleable.DrawableTextView_drawableRightWidth:
                        mRightWith = (int) a.getDimension(attr, 10);
                        break;
                    case R.styleable.DrawableTextView_drawableTopHeight:
                        mTopHeight = (int) a.getDimension(attr, 10);
                        break;
                    case R.styleable.DrawableTextView_drawableTopWidth:
                        mTopWith = (int) a.getDimension(attr, 10);
                        break;
                }
            }
            a.recycle();
            // The sizes exist only after super returns, so the drawables are applied again now;
            // start goes into the left slot and end into the right.
            setCompoundDrawables(drawableStart, drawableTop, drawableEnd, drawableBottom);
        }

    }

    private Drawable drawableTop, drawableBottom, drawableStart, drawableEnd;
    private int mTopHeight, mBottomHeight, mLeftHeight, mRightHeight, mTopWith, mBottomWith, mLeftWith, mRightWith;

    @Override
    public void setCompoundDrawables(@Nullable Drawable left, @Nullable Drawable top, @Nullable Drawable right, @Nullable Drawable bottom) {
        // Each side uses its set width and height when positive, otherwise the intrinsic width and
        // minimum height; e.g. with drawableLeftWidth 24 px and no height, a drawable gets bounds
        // (0, 0, 24, getMinimumHeight()).
        if (left != null) {
            left.setBounds(0, 0, mLeftWith > 0 ? mLeftWith : left.getIntrinsicWidth(), mLeftHeight > 0 ? mLeftHeight : left.getMinimumHeight());
        }
        if (right != null) {
            right.setBounds(0, 0, mRightWith > 0 ? mRightWith : right.getIntrinsicWidth(), mRightHeight > 0 ? mRightHeight : right.getMinimumHeight());
        }
        if (top != null) {
            top.setBounds(0, 0, mTopWith > 0 ? mTopWith : top.getIntrinsicWidth(), mTopHeight > 0 ? mTopHeight : top.getMinimumHeight());
        }
        if (bottom != null) {
            bottom.setBounds(0, 0, mBottomWith > 0 ? mBottomWith : bottom.getIntrinsicWidth(), mBottomHeight > 0 ? mBottomHeight : bottom.getMinimumHeight());
        }
        // Bounds must be set first because the platform setCompoundDrawables draws each drawable
        // at the bounds it already has.
        super.setCompoundDrawables(left, top, right, bottom);
    }
}
