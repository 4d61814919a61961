/*
 * Extends the download row with the finished task's id, file path, version name and completion
 * time, all stored in the same ContentValues map under their own keys.
 */
package com.prirara.sdk.core.data.entity;

import android.content.ContentValues;

import com.prirara.sdk.core.model.DownloadInfo;

/**
 * 已完成的下载任务记录
 */

public class DownloadTaskRecord extends DownloadRecord {

    public DownloadTaskRecord(ContentValues values) {
        super(values);
    }

    /**
     * Unlike fromInfo, this sets completeTime but not createTime. filePath is also left unset here
     * and must be added through setFilePath.
     */
    public static DownloadTaskRecord fromTask(DownloadInfo info, int taskId) {
        DownloadTaskRecord record = new DownloadTaskRecord(new ContentValues());
        record.copyInfo(info);
        record.setVersionName(info.versionName);
        record.setTaskId(taskId);
        record.setCompleteTime(System.currentTimeMillis());
        return record;
    }

    public int getTaskId() {
        // Unboxing a missing taskId throws NullPointerException. The same holds for completeTime
        // below.
        return values.getAsInteger("taskId");
    }

    public void setTaskId(int taskId) {
        values.put("taskId", taskId);
    }

    public String getFilePath() {
        return values.getAsString("filePath");
    }

    public void setFilePath(String filePath) {
        values.put("filePath", filePath);
    }

    public String getVersionName() {
        return values.getAsString("versionName");
    }

    public void setVersionName(String versionName) {
        values.put("versionName", versionName);
    }

    public long getCompleteTime() {
        return values.getAsLong("completeTime");
    }

    public void setCompleteTime(long completeTime) {
        values.put("completeTime", completeTime);
    }
}
