/*
 * Wraps one ContentValues row for an app waiting to be downloaded. Each getter and setter reads or
 * writes one named key, so the key strings here must match the database column names. fromInfo
 * builds a fresh row from a DownloadInfo and stamps createTime with the current time.
 * DownloadInfo.fromRecord reads the same keys back, except createTime.
 */
package com.prirara.sdk.core.data.entity;

import android.content.ContentValues;

import com.prirara.sdk.core.model.DownloadInfo;

/**
 * 等待WLAN下载的应用记录，字段即数据库列
 */

public class DownloadRecord {
    /**
     * Public and final, yet mutable: every setter writes into this same map, and anyone holding
     * the record can change it.
     */
    public final ContentValues values;

    public DownloadRecord(ContentValues values) {
        this.values = values;
    }

    public static DownloadRecord fromInfo(DownloadInfo info) {
        DownloadRecord record = new DownloadRecord(new ContentValues());
        record.copyInfo(info);
        record.setCreateTime(System.currentTimeMillis());
        return record;
    }

    /**
     * Package-private so DownloadTaskRecord can reuse it. It copies six fields, but not
     * versionName or the icon Bitmap.
     */
    void copyInfo(DownloadInfo info) {
        setAppId(info.appId);
        setAppName(info.appName);
        setDownloadUrl(info.downloadUrl);
        setPackageName(info.packageName);
        setDescription(info.description);
        setIconUrl(info.iconUrl);
    }

    public String getAppId() {
        return values.getAsString("appId");
    }

    public void setAppId(String appId) {
        values.put("appId", appId);
    }

    public String getAppName() {
        return values.getAsString("appName");
    }

    public void setAppName(String appName) {
        values.put("appName", appName);
    }

    public String getDownloadUrl() {
        return values.getAsString("downloadUrl");
    }

    public void setDownloadUrl(String downloadUrl) {
        values.put("downloadUrl", downloadUrl);
    }

    public String getPackageName() {
        return values.getAsString("packageName");
    }

    public void setPackageName(String packageName) {
        values.put("packageName", packageName);
    }

    public String getDescription() {
        return values.getAsString("description");
    }

    public void setDescription(String description) {
        values.put("description", description);
    }

    public String getIconUrl() {
        return values.getAsString("iconUrl");
    }

    public void setIconUrl(String iconUrl) {
        values.put("iconUrl", iconUrl);
    }

    public long getCreateTime() {
        // getAsLong returns null for a missing key, and unboxing that to long throws
        // NullPointerException. The row must therefore contain createTime before this is called.
        return values.getAsLong("createTime");
    }

    public void setCreateTime(long createTime) {
        values.put("createTime", createTime);
    }
}
