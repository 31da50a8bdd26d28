/*
 * Builds a pager and a dot row inside this frame and feeds the pager a repeating adapter.
 * initializeData must run first: it creates both children, reads indicatorLocation once, and
 * installs the listener that colours the dots and recentres the pager. setLoopData then copies the
 * list, builds the dots and installs an adapter whose pages come from OnLoadImageViewListener. It
 * then jumps to the middle copy and may schedule the main-thread runnable that advances one page
 * every INTERVAL. Detaching from the window cancels that runnable.
 */
package com.renrevia.cloudsynergy.imageVPager;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * A looping ViewPager with a row of dots. With more than one item the pager holds LOOP copies of
 * the data and is moved back to the middle copy whenever it settles near either end, or is shown
 * on a page of the first copy, so it can be swiped either way for ever. Page indexes of the
 * pager map to data index position % size.
 */
public class LoopViewPagerLayout extends FrameLayout {
    /**
     * Number of copies of the data in the adapter; with 5 items the pager has 1000 pages and
     * starts at 500.
     */
    private static final int LOOP = 200;
    // 自动轮播间隔
    private static final long INTERVAL = 3000;
    ViewPager loopViewPager;
    LinearLayout indicatorLayout;
    IndicatorLocation indicatorLocation = IndicatorLocation.Center;
    OnLoadImageViewListener onLoadImageViewListener;
    OnBannerItemClickListener<Object> onBannerItemClickListener;
    List<Object> data = new ArrayList<>();
    /**
     * Bound to the main looper, so loop runs on the UI thread where the pager is touched.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    float density;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // Animated step to the next page; reposting itself keeps it going until
            // removeCallbacks, and once it lands in the last copy the idle check sends it back to
            // the middle.
            loopViewPager.setCurrentItem(loopViewPager.getCurrentItem() + 1, true);
            handler.postDelayed(this, INTERVAL);
        }
    };

    public LoopViewPagerLayout(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
    }

    public void setIndicatorLocation(IndicatorLocation indicatorLocation) {
        this.indicatorLocation = indicatorLocation;
    }

    /**
     * 创建ViewPager和指示点的容器
     */
    public void initializeData(Context context) {
        loopViewPager = new ViewPager(context);
        addView(loopViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorLayout = new LinearLayout(context);
        indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The gravity is read only here, so setIndicatorLocation takes effect only when called
        // before initializeData.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, indicatorLocation.gravity);
        params.bottomMargin = (int) (16 * density);
        addView(indicatorLayout, params);
        loopViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Maps a pager page to its item; with 5 items, page 503 lights dot 3.
                showIndicator(position % data.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                int count = data.size();
                int current = loopViewPager.getCurrentItem();
                // 停在两端附近时悄悄回到中间同一张
                if (state == ViewPager.SCROLL_STATE_IDLE && count > 1 && (current < count || current >= count * (LOOP - 1))) {
                    // Example with 5 items: settling on page 3 (first copy) jumps to 500 + 3 =
                    // 503, and settling on 996 (at or past 995, the last copy) jumps to 501. The
                    // shown item stays the same and the jump is not animated.
                    loopViewPager.setCurrentItem(count * (LOOP / 2) + current % count, false);
                }
            }
        });
    }

    public ViewPager getLoopViewPager() {
        return loopViewPager;
    }

    public void setOnLoadImageViewListener(OnLoadImageViewListener onLoadImageViewListener) {
        this.onLoadImageViewListener = onLoadImageViewListener;
    }

    public void setOnBannerItemClickListener(OnBannerItemClickListener<Object> onBannerItemClickListener) {
        this.onBannerItemClickListener = onBannerItemClickListener;
    }

    /**
     * @param autoLoop 是否每3秒自动翻到下一页
     */
    public void setLoopData(List<?> list, boolean autoLoop) {
        // Copies the list so later changes by the caller do not reach the pager; count is fixed
        // for this adapter, while pages and clicks read the data field.
        data = new ArrayList<>(list);
        final int count = data.size();
        indicatorLayout.removeAllViews();
        if (count > 1) {
            int size = (int) (6 * density);
            for (int i = 0; i < count; i++) {
                View dot = new View(getContext());
                // Each dot gets its own drawable so showIndicator can recolour one alone; no dot
                // has a colour until showIndicator runs.
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                dot.setBackground(shape);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                // Half a dot on each side gives dots 6 dp wide spaced 6 dp apart.
                params.leftMargin = params.rightMargin = size / 2;
                indicatorLayout.addView(dot, params);
            }
        }
        loopViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // One item gives a single page and no looping; no items give no pages.
                return count > 1 ? count * LOOP : count;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                final int index = position % count;
                // onLoadImageViewListener must be set before setLoopData, since every page is
                // built through it.
                View page = onLoadImageViewListener.createImageView(getContext());
                onLoadImageViewListener.onLoadImageView(findImageView(page), data.get(index));
                page.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onBannerItemClickListener != null) {
                            // Reports the item's data index, not the pager page, together with the
                            // whole list.
                            onBannerItemClickListener.onBannerClick(index, data);
                        }
                    }
                });
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        if (count > 1) {
            // Starts at item 0 of the middle copy, leaving count * 100 pages to swipe in either
            // direction.
            loopViewPager.setCurrentItem(count * (LOOP / 2), false);
        }
        if (count > 0) {
            showIndicator(loopViewPager.getCurrentItem() % count);
        }
        // Cancels any earlier timer first, so repeated calls do not stack several advances per
        // interval.
        handler.removeCallbacks(loop);
        if (autoLoop && count > 1) {
            handler.postDelayed(loop, INTERVAL);
        }
    }

    // 页面本身或其中第一个ImageView
    private static View findImageView(View view) {
        // Depth-first, checking each view before its children, in child order.
        if (view instanceof ImageView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findImageView(group.getChildAt(i));
                // The recursive call returns the child itself when nothing inside it is an
                // ImageView, so the type is checked again here.
                if (found instanceof ImageView) {
                    return found;
                }
            }
        }
        return view;
    }

    /**
     * The cast relies on each dot's background being the GradientDrawable set in setLoopData.
     */
    private void showIndicator(int index) {
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            ((GradientDrawable) indicatorLayout.getChildAt(i).getBackground()).setColor(i == index ? 0xFF5D88F2 : 0x88888888);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Needs initializeData to have run before the view is attached.
        int count = data.size();
        int current = loopViewPager.getCurrentItem();
        // 显示前设到第一份里的页换到中间同一张，两边都能翻
        if (count > 1 && current < count) {
            loopViewPager.setCurrentItem(count * (LOOP / 2) + current, false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Auto-advance stops here and resumes only through another setLoopData call with autoLoop
        // true.
        handler.removeCallbacks(loop);
    }
}
