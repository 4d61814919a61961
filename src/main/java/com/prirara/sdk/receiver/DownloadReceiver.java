/*
 * Resumes a paused or failed app download when its notification is tapped. It reads the
 * DownloadInfo, save directory and notification id from the broadcast Intent. It then cancels that
 * notification and starts a FileDownloader task whose listener reports progress.
 */
package com.prirara.sdk.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.prirara.sdk.core.model.DownloadInfo;
import com.prirara.sdk.download.AppDownloader;

import java.io.File;

/**
 * 点击暂停或异常的下载通知：继续下载
 */

public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Requires the extra to be present: a null info throws at info.downloadUrl below.
        DownloadInfo info = intent.getParcelableExtra("download_notification_param");
        String saveDir = intent.getStringExtra("download_save_dir");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the id extra is missing, id 0 is cancelled.
        notificationManager.cancel(intent.getIntExtra("download_notification_id", 0));
        // The path is saveDir/md5(url).apk, so the same URL always maps to the same file. false
        // marks the path as a file, not a directory. A failed transfer is retried up to 3 times.
        FileDownloader.getImpl().create(info.downloadUrl).setAutoRetryTimes(3)
                .setPath(saveDir + File.separator + FileDownloadUtils.md5(info.downloadUrl) + ".apk", false)
                .setListener(new AppDownloader.DownloadNotificationListener(info)).start();
    }
}
