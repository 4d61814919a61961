/*
 * Maps a downloaded URL to its local file path in a ContentValues row. updateTime records, in
 * epoch milliseconds, when create built the row.
 */
package com.prirara.sdk.core.data.entity;

import android.content.ContentValues;

/**
 * 已下载文件的缓存记录
 */

public class FileCacheRecord {
    public final ContentValues values;

    public FileCacheRecord(ContentValues values) {
        this.values = values;
    }

    /**
     * Stamps updateTime from System.currentTimeMillis at creation. It changes later only through
     * setUpdateTime.
     */
    public static FileCacheRecord create(String url, String filePath) {
        FileCacheRecord record = new FileCacheRecord(new ContentValues());
        record.setUrl(url);
        record.setFilePath(filePath);
        record.setUpdateTime(System.currentTimeMillis());
        return record;
    }

    public String getUrl() {
        return values.getAsString("url");
    }

    public void setUrl(String url) {
        values.put("url", url);
    }

    public String getFilePath() {
        return values.getAsString("filePath");
    }

    public void setFilePath(String filePath) {
        values.put("filePath", filePath);
    }

    public long getUpdateTime() {
        // Throws NullPointerException when unboxing if the row has no updateTime key.
        return values.getAsLong("updateTime");
    }

    public void setUpdateTime(long updateTime) {
        values.put("updateTime", updateTime);
    }
}
