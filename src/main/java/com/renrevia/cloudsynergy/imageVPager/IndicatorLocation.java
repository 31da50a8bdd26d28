package com.renrevia.cloudsynergy.imageVPager;

import android.view.Gravity;

/**
 * Where LoopViewPagerLayout puts its indicator row.
 */
public enum IndicatorLocation {
    // 底部居中
    Center(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

    final int gravity;

    IndicatorLocation(int gravity) {
        this.gravity = gravity;
    }
}
