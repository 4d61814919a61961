/*
 * Mutable holder for one ad's display and action data, filled through setters. Banner,
 * interstitial, native and video subclasses extend it, and only interstitial and native add
 * fields. Unset fields stay null, or 0 for adType.
 */
package com.prirara.sdk.ad.core.model;

import android.graphics.Bitmap;

/**
 * 广告信息
 */

public class AdInfo {
    private String appName;
    private String packageName;
    private String appDesc;
    /**
     * A decoded image held in memory, kept apart from iconPath, which is a string path. Either can
     * be set without the other.
     */
    private Bitmap icon;
    private String iconPath;
    /**
     * A plain int, so nothing limits it to the AdType codes.
     */
    private int adType;
    // DownloadApk、DeepLink 或 AppMarket
    private String operateType;
    /**
     * Only meaningful when operateType selects the deep-link action.
     */
    private String deepLink;
    /**
     * Address used when operateType selects the APK download action.
     */
    private String downloadUrl;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppDesc() {
        return appDesc;
    }

    public void setAppDesc(String appDesc) {
        this.appDesc = appDesc;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
