/*
 * Derives the local cache file names for ad icons and images; an empty or null path yields null.
 */
package com.prirara.sdk.ad.core;

import android.content.res.Configuration;
import android.text.TextUtils;

/**
 * 广告图片的本地文件名
 */

public class ImagePathHelper {

    public static String getIconFileName(String iconPath) {
        return TextUtils.isEmpty(iconPath) ? null : "icon_" + iconPath;
    }

    public static String getImageFileName(String imagePath, int orientation) {
        // Only landscape gets its own prefix, so any other orientation, even undefined, maps to
        // portrait: orientation 1 and "a.png" give "portrait_a.png".
        return TextUtils.isEmpty(imagePath) ? null : (orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape_" : "portrait_") + imagePath;
    }
}
