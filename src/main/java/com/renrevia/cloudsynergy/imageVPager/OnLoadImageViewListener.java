package com.renrevia.cloudsynergy.imageVPager;

import android.content.Context;
import android.view.View;

/**
 * Makes and fills the pages of LoopViewPagerLayout.
 */
public interface OnLoadImageViewListener {
    /**
     * 创建一页
     */
    View createImageView(Context context);

    /**
     * 给一页加载数据。view 是页面里的图片控件（页面本身不是ImageView时取其中第一个ImageView）
     */
    void onLoadImageView(View view, Object data);
}
