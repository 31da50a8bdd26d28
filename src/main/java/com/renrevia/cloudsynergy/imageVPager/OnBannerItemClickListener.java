package com.renrevia.cloudsynergy.imageVPager;

import java.util.List;

/**
 * Tap on a page of LoopViewPagerLayout.
 */
public interface OnBannerItemClickListener<T> {
    /**
     * @param position 数据中的下标
     */
    void onBannerClick(int position, List<T> dataList);
}
