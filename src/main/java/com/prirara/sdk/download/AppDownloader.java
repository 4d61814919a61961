/*
 * Downloads app APKs through the FileDownloader library, shows progress, pause and install
 * notifications, and opens the package installer once a file is complete. init must run first,
 * because it sets the static context, FileProvider authority, database and connectivity receiver
 * that every later path reads. startDownload picks a path from the network type, may check the
 * file cache or ask the user in a dialog, and then reaches startDownloadTask through
 * promptNotificationPermission. Each task gets its own DownloadNotificationListener, whose
 * completed callback stores the task and file-cache rows and posts the install notification.
 * Requests deferred from the mobile-data dialog wait in the database until NetworkChangeReceiver
 * sees network type 1.
 */
package com.prirara.sdk.download;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.prirara.sdk.ad.AdManager;
import com.prirara.sdk.core.db.DownloadDatabase;
import com.prirara.sdk.core.data.entity.DownloadRecord;
import com.prirara.sdk.core.data.entity.DownloadTaskRecord;
import com.prirara.sdk.core.data.entity.FileCacheRecord;
import com.prirara.sdk.core.ui.dialog.AlertDialogBuilder;
import com.prirara.sdk.core.task.BackgroundTaskRunner;
import com.prirara.sdk.core.model.DownloadInfo;
import com.prirara.sdk.image.cache.BitmapCache;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadMonitor;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.notification.BaseNotificationItem;
import com.liulishuo.filedownloader.notification.FileDownloadNotificationHelper;
import com.liulishuo.filedownloader.notification.FileDownloadNotificationListener;
import com.liulishuo.filedownloader.util.FileDownloadLog;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.prirara.sdk.util.Logger;
import com.prirara.sdk.util.NetworkUtils;
import com.prirara.sdk.util.PermissionUtils;
import com.prirara.sdk.util.ToastUtils;
import com.prirara.sdk.receiver.DownloadReceiver;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static state and methods, so every caller shares one downloader configuration; until
 * init has set appContext, the receiver and notification paths do nothing or cannot build
 * notifications.
 */
public class AppDownloader {

    /**
     * Becomes true once the notification-permission dialog has been shown and is reset only by
     * init, so later downloads skip the dialog even while notifications stay off.
     */
    private static boolean guideShown;
    /**
     * Built in init from the package name plus a fixed suffix; FileProvider.getUriForFile needs a
     * provider declared under exactly this authority, or the install paths throw.
     */
    private static String fileProviderAuthority;
    /**
     * Directory for APK files, recomputed by initSaveDir; buildApkPath and the DownloadReceiver
     * extras both read it, so initSaveDir has to run before a task is started.
     */
    private static String saveRootDir;
    private static Context appContext;
    /**
     * Non-null only while registered, which is how registerNetworkReceiver avoids a second
     * registration and unregisterNetworkReceiver avoids unregistering twice.
     */
    private static NetworkChangeReceiver networkReceiver;
    private static NoopDownloadListener downloadListener;
    private static final String TAG = AppDownloader.class.getName();
    /**
     * One helper shared by every DownloadNotificationListener, so all tasks' notification items
     * live in one map; init and stopAll clear it.
     */
    private static final FileDownloadNotificationHelper<MagicNotificationItem> notificationHelper = new FileDownloadNotificationHelper<>();

    /**
     * Returns null when storage permission is missing, so the caller keeps FileDownloader's
     * current default root. With permission it prefers the mounted external storage root, then the
     * external cache dir, then the internal files dir. The permission check uses appContext, while
     * the fallbacks use the context argument.
     */
    private static String resolveSaveRoot(Context context) {
        String rootPath = null;
        if (PermissionUtils.hasStoragePermission(appContext)) {
            rootPath = getExternalStoragePath();
            if (TextUtils.isEmpty(rootPath) && context != null) {
                File file = context.getExternalCacheDir();
                if (file != null) {
                    rootPath = file.getAbsolutePath();
                } else {
                    rootPath = context.getFilesDir().getAbsolutePath();
                }
            }
        }
        return rootPath;
    }

    /**
     * The file name is the MD5 of the URL, so a given URL always maps to the same file, for
     * example saveRootDir + "/" + 32 hex chars + ".apk"; the file-cache row stored on completion
     * points at this path.
     */
    private static String buildApkPath(String url) {
        return saveRootDir + File.separator + FileDownloadUtils.md5(url) + ".apk";
    }

    /**
     * Pauses all tasks before clearing the helper and unbinding, so unBindServiceIfIdle can find
     * the service with nothing running. cancelAll removes every notification the app has posted,
     * install notifications included.
     */
    public static void stopAll() {
        FileDownloader.getImpl().pauseAll();
        notificationHelper.clear();
        unregisterNetworkReceiver();
        if (appContext != null) {
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        }
        FileDownloader.getImpl().unBindServiceIfIdle();
        FileDownloadMonitor.releaseGlobalMonitor();
    }

    /**
     * Calling it again is mostly harmless: the receiver is registered only once, but guideShown is
     * reset, so the permission dialog can appear again.
     */
    public static void init(Context context, boolean debug) {
        FileDownloadLog.NEED_LOG = debug;
        // Both timeouts are in milliseconds, so connect and read each allow 120000 ms, which is
        // two minutes.
        FileDownloader.setupOnApplicationOnCreate((Application) context.getApplicationContext()).connectionCreator(new FileDownloadUrlConnection.Creator(new FileDownloadUrlConnection.Configuration()
                .connectTimeout(120000).readTimeout(120000))).commit();
        notificationHelper.clear();
        // appContext must be set before DownloadDatabase.init and registerNetworkReceiver, which
        // does nothing while it is null.
        appContext = context.getApplicationContext();
        DownloadDatabase.init(appContext);
        fileProviderAuthority = appContext.getPackageName() + ".magicfileprovider";
        guideShown = false;
        downloadListener = new NoopDownloadListener();
        registerNetworkReceiver();
    }

    /**
     * 根据网络类型开始下载：WiFi直接下载，移动网络下若已缓存安装包则直接安装，否则弹窗确认
     */
    public static void startDownload(final DownloadInfo info, final Activity activity) {
        // Recomputed on every request because the save root depends on the current storage
        // permission and mount state.
        initSaveDir();
        int networkType = NetworkUtils.getNetworkType(activity);
        Logger.debug(TAG, "networkType:" + networkType);
        switch (networkType) {
            // Type 0 only shows a toast; nothing is queued or stored.
            case 0:
                ToastUtils.show(activity, "未连接网络.");
                break;
            // Type 1 goes straight to the permission prompt and then the download, with no
            // confirmation dialog.
            case 1:
                promptNotificationPermission(info, activity);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                // The cache lookup is a database query, so it runs on the background runner. Only
                // an existing file at the cached path skips the confirmation dialog; a missing
                // row, an empty path or a deleted file all lead to showMobileDataDialog.
                BackgroundTaskRunner.getInstance().execute(new Runnable() {
                    public void run() {
                        FileCacheRecord cacheRecord = DownloadDatabase.queryFileCache(info.downloadUrl);
                        if (cacheRecord != null) {
                            String filePath = cacheRecord.getFilePath();
                            if (!TextUtils.isEmpty(filePath)) {
                                if (new File(filePath).exists()) {
                                    // Handed back through AdManager.post, as showMobileDataDialog
                                    // does, rather than showing a dialog from the background
                                    // runner's thread.
                                    AdManager.getInstance().post(new Runnable() {
                                        public void run() {
                                            AppDownloader.promptNotificationPermission(info, activity);
                                        }
                                    });
                                } else {
                                    AppDownloader.showMobileDataDialog(info, activity);
                                }
                            } else {
                                AppDownloader.showMobileDataDialog(info, activity);
                            }
                        } else {
                            AppDownloader.showMobileDataDialog(info, activity);
                        }
                    }
                });
                break;
            // Any type outside 0 to 5 is ignored without feedback.
            default:
                break;
        }
    }

    private static void installApk(Context context, File file) {
        if (context != null && file != null && file.exists() && !file.isDirectory()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                Uri contentUri = FileProvider.getUriForFile(context.getApplicationContext(), fileProviderAuthority, file);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            context.startActivity(intent);
        }
    }

    /**
     * Each call builds a fresh listener, so each task gets its own notification item. setPath's
     * false marks the path as a file rather than a directory. The library retries the task up to 3
     * times before reporting an error.
     */
    private static void startDownloadTask(DownloadInfo info) {
        ToastUtils.show(appContext, "正在下载：" + info.appName);
        FileDownloader.getImpl().create(info.downloadUrl).setAutoRetryTimes(3).setPath(buildApkPath(info.downloadUrl), false).setListener(new DownloadNotificationListener(info)).start();
    }

    /**
     * Runs its body through AdManager.post because it is also called from the background runner.
     * The back key cannot cancel the dialog, but a touch outside can, and then neither button
     * runs, so nothing is downloaded or stored.
     */
    private static void showMobileDataDialog(final DownloadInfo info, final Activity activity) {
        AdManager.getInstance().post(new Runnable() {
            public void run() {
                new AlertDialogBuilder(activity).setTitle("温馨提示")
                        .setTitleColor(Color.BLACK).setMessage("当前连接为移动网络，开始下载应用？")
                        .setCancelable(false).setCanceledOnTouchOutside(true).setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        AppDownloader.promptNotificationPermission(info, activity);
                    }
                }).setNegativeButton("wlan自动下载", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // The second button only stores the request; NetworkChangeReceiver starts
                        // it later.
                        BackgroundTaskRunner.getInstance().execute(new Runnable() {
                            public void run() {
                                DownloadRecord record = DownloadRecord.fromInfo(info);
                                // Upserts by appId so one app keeps a single pending row. The
                                // existing row is updated field by field, and appId is not copied
                                // because it is the lookup key.
                                DownloadRecord oldRecord = DownloadDatabase.queryPendingDownload(info.appId);
                                if (oldRecord != null) {
                                    oldRecord.setAppName(record.getAppName());
                                    oldRecord.setDownloadUrl(record.getDownloadUrl());
                                    oldRecord.setPackageName(record.getPackageName());
                                    oldRecord.setDescription(record.getDescription());
                                    oldRecord.setIconUrl(record.getIconUrl());
                                    oldRecord.setCreateTime(record.getCreateTime());
                                    DownloadDatabase.updatePendingDownload(oldRecord);
                                } else {
                                    DownloadDatabase.insertPendingDownload(record);
                                }
                            }
                        });
                    }
                }).create().show();
            }
        });
    }


    /**
     * 提示打开系统通知权限
     */
    private static void promptNotificationPermission(final DownloadInfo info, final Activity activity) {
        // However the user answers, the download starts. The dialog appears at most once per init,
        // and it is skipped whenever notifications are already enabled.
        if (PermissionUtils.isNotificationEnabled(appContext) || guideShown) {
            startDownloadTask(info);
            return;
        }
        // Set before the dialog is shown, so a second request made while it is open starts its
        // download directly instead of opening another dialog.
        guideShown = true;
        new AlertDialogBuilder(activity).setTitle("推送没打开").setTitleColor(-2405011)
                .setMessage("我们会不定期推送超多福利给您，请打开系统通知权限，不要让福利溜走哦。").setCancelable(false).setPositiveButton("前往开启", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                PermissionUtils.openNotificationSettings(appContext);
                // Waits 3000 ms, which is 3 seconds, after the settings screen is opened before
                // starting the task, instead of starting it at once.
                BackgroundTaskRunner.getInstance().executeDelayed(new Runnable() {
                    public void run() {
                        startDownloadTask(info);
                    }
                }, 3000L);
            }
        }).setNegativeButton("不要福利", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                startDownloadTask(info);
            }
        }).create().show();
    }

    /**
     * On each connectivity broadcast that finds the device connected with network type 1, starts
     * every pending download stored by the mobile-data dialog.
     */
    static class NetworkChangeReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && NetworkUtils.isConnected(context)) {
                int networkType = NetworkUtils.getNetworkType(context);
                if (networkType == 1) {
                    // Runs on the background runner because it queries and deletes database rows.
                    // initSaveDir is called here because no startDownload call has prepared the
                    // directory on this path.
                    BackgroundTaskRunner.getInstance().execute(new Runnable() {
                        public void run() {
                            List<DownloadRecord> records = DownloadDatabase.queryPendingDownloads();
                            if (records != null && records.size() > 0) {
                                initSaveDir();
                                for (DownloadRecord record : records) {
                                    // Only a record whose icon is already in BitmapCache is
                                    // started; the others stay pending and are retried on a later
                                    // broadcast.
                                    Bitmap bitmap = BitmapCache.getInstance().getBitmap(record.getIconUrl());
                                    if (bitmap != null) {
                                        DownloadInfo info = DownloadInfo.fromRecord(record, bitmap);
                                        if (info != null) {
                                            startDownloadTask(info);
                                            // The pending row is deleted only after
                                            // startDownloadTask returns, so a record whose
                                            // DownloadInfo cannot be built stays queued.
                                            DownloadDatabase.deletePendingDownload(record.getAppId());
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }

        }
    }

    /**
     * 注册网络状态广播
     */
    private static void registerNetworkReceiver() {
        // Does nothing before init has set appContext, or while a receiver is already registered.
        if (appContext != null && networkReceiver == null) {
            networkReceiver = new NetworkChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            appContext.registerReceiver(networkReceiver, filter);
            Logger.debug(TAG, "NetworkState register");
        }
    }

    private static void unregisterNetworkReceiver() {
        if (appContext != null && networkReceiver != null) {
            appContext.unregisterReceiver(networkReceiver);
            // Cleared so a later init can register a new receiver.
            networkReceiver = null;
            Logger.debug(TAG, "NetworkState unregister");
        }
    }

    /**
     * When resolveSaveRoot gives null or empty, FileDownloader's existing default root is reused.
     * For a root of /storage/emulated/0 the result is /storage/emulated/0/magic_download/apk.
     */
    private static void initSaveDir() {
        String rootDir = resolveSaveRoot(appContext);
        if (!TextUtils.isEmpty(rootDir)) {
            FileDownloadUtils.setDefaultSaveRootPath(rootDir);
        }
        saveRootDir = FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "magic_download" + File.separator + "apk";
        File file = new File(saveRootDir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Returns null unless external storage is mounted, which makes resolveSaveRoot fall back to
     * the cache or files directory.
     */
    private static String getExternalStoragePath() {
        String path = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        return path;
    }


    /**
     * Progress notification for one task, posted under the task id. It is ongoing and minimum
     * priority, on a minimum-importance channel that is re-created here; creating a channel with
     * an existing id does not change it.
     */
    private static class MagicNotificationItem extends BaseNotificationItem {

        /**
         * Set on completion so that later show calls from the helper cannot overwrite the install
         * notification, which is posted under the same task id.
         */
        private boolean suppressUpdates = false;
        private final NotificationManager notificationManager;
        private final NotificationCompat.Builder notificationBuilder;
        private DownloadInfo info;
        /**
         * Total size text, formatted once at the first progress event and reused after that.
         */
        private String totalSizeText;

        private MagicNotificationItem(int id, String title, String desc, DownloadInfo info) {
            super(id, title, desc);
            this.info = info;
            this.notificationManager = this.getManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("magic_downloader", "MagicDownloader", NotificationManager.IMPORTANCE_MIN);
                this.notificationManager.createNotificationChannel(channel);
            }
            this.notificationBuilder = new NotificationCompat.Builder(appContext, "magic_downloader");
            // The small icon is looked up by drawable name at runtime; getIdentifier returns 0
            // when the app has no such drawable.
            this.notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS).setOngoing(true).setPriority(NotificationCompat.PRIORITY_MIN).setContentTitle(title).setContentText(desc)
                    .setSmallIcon(appContext.getResources().getIdentifier("magic_download", "drawable", appContext.getPackageName()))
                    .setLargeIcon(this.info.icon);
        }

        /**
         * Reuses the builder from the constructor, so the notification stays ongoing; the ticker
         * is set only for updates.
         */
        private void updateProgressNotification(boolean isUpdate, String content, boolean ongoing) {
            this.notificationBuilder.setContentTitle(this.getTitle()).setContentText(content);
            if (isUpdate) {
                this.notificationBuilder.setTicker(content);
            }
            this.notificationBuilder.setProgress(this.getTotal(), this.getSofar(), false);
            this.notificationManager.notify(this.getId(), this.notificationBuilder.build());
        }

        /**
         * Replaces the ongoing progress notification with a fresh, dismissable one under the same
         * id. Tapping it broadcasts to DownloadReceiver with the id, the DownloadInfo and the save
         * directory.
         */
        private void showReceiverNotification(boolean isUpdate, String content, boolean ongoing) {
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel("magic_downloader", "MagicDownloader", NotificationManager.IMPORTANCE_MIN);
                    notificationManager.createNotificationChannel(channel);
                }
                Intent intent = new Intent(appContext, DownloadReceiver.class);
                intent.putExtra("download_notification_id", this.getId());
                intent.putExtra("download_notification_param", this.info);
                intent.putExtra("download_save_dir", saveRootDir);
                // Using the task id as request code keeps each task's PendingIntent separate, and
                // FLAG_UPDATE_CURRENT refreshes its extras.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, this.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "magic_downloader");
                builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS).setOngoing(false).setPriority(NotificationCompat.PRIORITY_MIN).setContentTitle(this.getTitle()).setContentText(content)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(appContext.getResources().getIdentifier("magic_download", "drawable", appContext.getPackageName()))
                        .setLargeIcon(this.info.icon)
                        .setProgress(this.getTotal(), this.getSofar(), false);
                Notification notification = builder.build();
                notificationManager.notify(this.getId(), notification);
            }
        }

        public void suppressUpdates() {
            this.suppressUpdates = true;
        }

        /**
         * Paused and error become tap-to-resume notifications, progress updates the ongoing one,
         * and retry is only logged; any other status changes nothing.
         */
        public void show(boolean isUpdate, int status, boolean ongoing) {
            if (suppressUpdates) {
                return;
            }
            switch (status) {
                case FileDownloadStatus.paused:
                    showReceiverNotification(isUpdate, "下载暂停，点击继续", ongoing);
                    break;
                case FileDownloadStatus.error:
                    showReceiverNotification(isUpdate, "下载异常，点击继续", ongoing);
                    break;
                case FileDownloadStatus.progress:
                    if (TextUtils.isEmpty(totalSizeText)) {
                        // Bytes to megabytes: a total of 5242880 gives 5.00, and 1572864 done
                        // gives 1.50, shown as 1.50M of 5.00M. The default locale may use a comma
                        // as the decimal mark.
                        double totalSize = this.getTotal() / 1024D / 1024D;
                        totalSizeText = String.format(Locale.getDefault(), "%.2f", totalSize);
                    }
                    double sofarSize = this.getSofar() / 1024D / 1024D;
                    String sofarText = String.format(Locale.getDefault(), "%.2f", sofarSize);
                    updateProgressNotification(isUpdate, String.format(Locale.getDefault(), "已完成：%sM，总大小：%sM", sofarText, totalSizeText), ongoing);
                    break;
                case FileDownloadStatus.retry:
                    Logger.warn(TAG, "retry");
                    break;
            }

        }

    }

    private static class NoopDownloadListener extends FileDownloadListener {

        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        protected void completed(BaseDownloadTask task) {
        }

        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        protected void error(BaseDownloadTask task, Throwable e) {
        }

        protected void warn(BaseDownloadTask task) {
        }
    }

    /**
     * One instance per task, tied to the shared helper. It keeps the item it creates, so
     * completion can silence that item before replacing its notification.
     */
    public static class DownloadNotificationListener extends FileDownloadNotificationListener {

        /**
         * Assigned in create; the null check in completed covers the case where no item was built.
         */
        private MagicNotificationItem notificationItem;
        private String notificationTitle;
        private DownloadInfo downloadInfo;

        public DownloadNotificationListener(DownloadInfo info) {
            super(notificationHelper);
            downloadInfo = info;
            notificationTitle = "正在下载：" + downloadInfo.appName;
        }

        /**
         * Posts under task.getId(), the same id as the progress item, so the finished notification
         * replaces it, and then opens the installer straight away. The request code is 0 for every
         * task, but each file's intent differs in data, so PendingIntents for different files stay
         * distinct.
         */
        private void showInstallNotification(BaseDownloadTask task) {
            Logger.debug(TAG, "downloadComplete:" + task.getTargetFilePath());
            File file = new File(task.getTargetFilePath());
            if (file.exists()) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    Uri contentUri = FileProvider.getUriForFile(appContext, fileProviderAuthority, file);
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                }
                PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel("magic_downloader", "MagicDownloader", NotificationManager.IMPORTANCE_MIN);
                        notificationManager.createNotificationChannel(channel);
                    }
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "magic_downloader");
                    builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS).setOngoing(false).setPriority(NotificationCompat.PRIORITY_MIN).setContentTitle(notificationTitle).setContentText("下载完成，点击安装")
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(appContext.getResources().getIdentifier("magic_download", "drawable", appContext.getPackageName()))
                            .setLargeIcon(downloadInfo.icon)
                            .setProgress(task.getSmallFileTotalBytes(), task.getSmallFileTotalBytes(), false);
                    Notification notification = builder.build();
                    notificationManager.notify(task.getId(), notification);

                }
                installApk(appContext, file);
            }
        }

        @Override
        public void addNotificationItem(BaseDownloadTask task) {
            super.addNotificationItem(task);
        }

        @Override
        protected void completed(final BaseDownloadTask task) {
            // The item is silenced right after the base class handles completion, so late progress
            // calls cannot redraw the progress notification.
            super.completed(task);
            if (notificationItem != null) {
                notificationItem.suppressUpdates();
            }
            // Any exception while building records or the install notification is only printed; if
            // one occurs before showInstallNotification, no install notification is shown for this
            // task.
            try {
                // Upserts the completed-task row by appId on the background runner; a fresh
                // record's fields are copied onto an existing row.
                final DownloadTaskRecord taskRecord = DownloadTaskRecord.fromTask(downloadInfo, task.getId());
                if (taskRecord != null) {
                    BackgroundTaskRunner.getInstance().execute(new Runnable() {
                        public void run() {
                            DownloadTaskRecord record = DownloadDatabase.queryDownloadTask(downloadInfo.appId);
                            if (record != null) {
                                record.setTaskId(taskRecord.getTaskId());
                                record.setFilePath(taskRecord.getFilePath());
                                record.setVersionName(taskRecord.getVersionName());
                                record.setDescription(taskRecord.getDescription());
                                record.setPackageName(taskRecord.getPackageName());
                                record.setAppId(taskRecord.getAppId());
                                record.setDownloadUrl(taskRecord.getDownloadUrl());
                                record.setIconUrl(taskRecord.getIconUrl());
                                record.setAppName(taskRecord.getAppName());
                                record.setCompleteTime(taskRecord.getCompleteTime());
                                DownloadDatabase.updateDownloadTask(record);
                            } else {
                                DownloadDatabase.insertDownloadTask(taskRecord);
                            }
                        }
                    });
                }
                // Upserts the URL-to-path row that startDownload reads to decide whether to skip
                // the mobile-data dialog.
                final FileCacheRecord fileRecord = FileCacheRecord.create(task.getUrl(), task.getTargetFilePath());
                if (fileRecord != null) {
                    BackgroundTaskRunner.getInstance().execute(new Runnable() {
                        public void run() {
                            FileCacheRecord oldRecord = DownloadDatabase.queryFileCache(task.getUrl());
                            if (oldRecord != null) {
                                oldRecord.setUrl(fileRecord.getUrl());
                                oldRecord.setFilePath(fileRecord.getFilePath());
                                oldRecord.setUpdateTime(fileRecord.getUpdateTime());
                                DownloadDatabase.updateFileCache(oldRecord);
                            } else {
                                DownloadDatabase.insertFileCache(fileRecord);
                            }
                        }
                    });
                }
                // Runs on the callback thread and does not wait for the two database writes queued
                // above.
                showInstallNotification(task);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected BaseNotificationItem create(BaseDownloadTask task) {
            // The initial text shows zero for both sizes until the first progress event formats
            // real values.
            notificationItem = new MagicNotificationItem(task.getId(), notificationTitle, "已完成：0M，总大小：0M", downloadInfo);
            return notificationItem;
        }

        @Override
        public void destroyNotification(BaseDownloadTask task) {
            super.destroyNotification(task);
        }

        @Override
        protected boolean disableNotification(BaseDownloadTask task) {
            // Never disables notifications, so every task gets an item from create.
            return false;
        }

        @Override
        protected boolean interceptCancel(BaseDownloadTask task, BaseNotificationItem notificationItem) {
            // Returning true tells the library's base listener to intercept its cancel of the
            // item's notification, so the last notification posted for the task stays in place.
            return true;
        }

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            super.pending(task, soFarBytes, totalBytes);
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            super.progress(task, soFarBytes, totalBytes);
        }

    }

}
