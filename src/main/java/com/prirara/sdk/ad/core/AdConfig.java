/*
 * Carries the options for one ad request, defaulting to installed-app filtering, a 5000 ms timeout
 * and portrait orientation.
 */
package com.prirara.sdk.ad.core;

import android.content.res.Configuration;

/**
 * 广告请求配置
 */

public class AdConfig {
    // 筛选条件：去掉设备上已安装应用的广告
    public static final int FILTER_INSTALLED = 1;

    public AdType adType;
    public int filterCondition = FILTER_INSTALLED;
    // 超时时间，毫秒
    public long timeout = 5000;
    // 2 横屏，其余竖屏
    public int orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Only the ad type is required; every other option keeps its default until a caller assigns
     * the public field.
     */
    public AdConfig(AdType adType) {
        this.adType = adType;
    }
}
