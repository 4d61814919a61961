/*
 * Filters ads parsed from the server response. It copies the input list and drops entries whose
 * package is already installed on the device, but only when the FILTER_INSTALLED bit is set in the
 * condition mask.
 */
package com.prirara.sdk.ad.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.prirara.sdk.entity.MagicEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告筛选
 */

public class AdFilter {

    public static List<MagicEntity.AdData> filter(Context context, List<MagicEntity.AdData> adDataList, int filterCondition) {
        List<MagicEntity.AdData> outputList = new ArrayList<>();
        // A null list gives an empty list, never null.
        if (adDataList == null) {
            return outputList;
        }
        for (MagicEntity.AdData adData : adDataList) {
            // A bit test, so the check runs whenever the mask includes FILTER_INSTALLED among
            // other bits. If the bit is absent, every ad is kept.
            if ((filterCondition & AdConfig.FILTER_INSTALLED) != 0 && isInstalled(context, adData.getPackageName())) {
                continue;
            }
            outputList.add(adData);
        }
        return outputList;
    }

    private static boolean isInstalled(Context context, String packageName) {
        // A null or empty package name counts as not installed, so such ads are always kept.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
