/*
 * Drives AppDownloader end to end under Robolectric: a local AdServer serves a small APK from a
 * temporary folder, and FileDownloader's download service runs in this process. Robolectric
 * shadows supply the network state, notifications, dialogs and toasts. Most tests start a download
 * for DownloadInfo app-1 and answer any dialog. They then check that an install activity was
 * started for the saved APK, and what DownloadDatabase recorded. waitFor alternates idling the
 * main looper with short real sleeps, because downloads progress on background threads while
 * dialogs, toasts and callbacks run on the main looper.
 */
package com.prirara.sdk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;

import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.prirara.sdk.ad.AdManager;
import com.prirara.sdk.core.data.entity.DownloadRecord;
import com.prirara.sdk.core.db.DownloadDatabase;
import com.prirara.sdk.core.model.DownloadInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AppDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application application = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    private Activity activity;
    private AdServer server;
    private DownloadInfo info;

    @Before
    public void setUp() throws Exception {
        // The temporary folder is what the server serves, so app.apk is reachable beside /ads.
        Files.write(folder.getRoot().toPath().resolve("app.apk"), new byte[]{'P', 'K', 3, 4, 0, 0, 7});
        server = new AdServer(folder.getRoot());
        info = new DownloadInfo();
        info.appId = "app-1";
        info.appName = "Game One";
        // Replacing /ads with /app.apk gives the served file's URL on the same port.
        info.downloadUrl = server.getUrl().replace("/ads", "/app.apk");
        // The icon is given as a local file path, not a URL.
        info.iconUrl = new File("src/test/resources/ads/img/icon.png").getAbsolutePath();

        Intent intent = new Intent(application, FileDownloadService.SeparateProcessService.class);
        // bindService to the separate-process download service is answered with the binder of a
        // service built in this process, so FileDownloader connects without a second process.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, FileDownloadService.SeparateProcessService.class),
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent).create().get().onBind(intent));
        // one process holds both sides: the service's snapshots go to the app side's gate, as FileDownloader's first launch sets it
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        // FileProvider keeps the roots of the first test's app directories; each test has its own
        Field pathStrategies = FileProvider.class.getDeclaredField("sCache");
        pathStrategies.setAccessible(true);
        ((Map<?, ?>) pathStrategies.get(null)).clear();
        AppDownloader.init(application, true);
        // The dialogs under test are shown from this started Activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppDownloader.stopAll();
        // FileDownloader's static message station must not keep messages that the next test's looper drops
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        server.stop();
    }

    private void network(int type, int subtype) {
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network at all; otherwise a connected network of that
        // type and subtype, e.g. TYPE_MOBILE with NETWORK_TYPE_EDGE.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds, each advancing the main looper 100 ms and sleeping 20 ms of real time
        // for background threads, so a condition gets about 4 s of real time and 20 s of looper
        // time before the final assert fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private File apk() {
        // The APK is expected under magic_download/apk in FileDownloader's default save root,
        // named by the MD5 of the download URL, so the path follows info.downloadUrl when a test
        // changes it.
        return new File(FileDownloadUtils.getDefaultSaveRootPath(), "magic_download/apk/" + FileDownloadUtils.md5(info.downloadUrl) + ".apk");
    }

    private void installed() throws InterruptedException {
        waitFor(() -> shadowOf(application).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so a later call waits for a new install.
        Intent install = shadowOf(application).getNextStartedActivity();
        // The APK must be handed over as a content URI from the SDK's FileProvider authority, not
        // as a file path.
        assertTrue(install.getData().toString().startsWith("content://com.prirara.sdk.magicfileprovider/"));
        assertTrue(apk().isFile());
    }

    private AlertDialog dialog(String title) throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        // Clearing the latest dialog lets later assertNull checks and waits see only dialogs shown
        // afterwards.
        ShadowAlertDialog.reset();
        return dialog;
    }

    @Test
    public void wifiDownloadPromptsOnceThenInstallsAndStoresRecords() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, 0);
        // With notifications disabled the first start shows a dialog titled 推送没打开, and its
        // negative button still lets the download go on.
        shadowOf(notifications).setNotificationsEnabled(false);
        AppDownloader.startDownload(info, activity);
        dialog("推送没打开").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        installed();
        assertEquals("下载完成，点击安装", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // These records may appear after the install starts, so they are waited for rather than
        // read at once.
        waitFor(() -> DownloadDatabase.queryDownloadTask("app-1") != null && DownloadDatabase.queryFileCache(info.downloadUrl) != null);
        assertEquals(apk().getPath(), DownloadDatabase.queryFileCache(info.downloadUrl).getFilePath());

        // A second start of the same app, with notifications still disabled, shows no dialog, only
        // a toast, and installs again.
        AppDownloader.startDownload(info, activity);
        // idle runs the toast and any dialog posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("正在下载：Game One", ShadowToast.getTextOfLatestToast());
        installed();
    }

    @Test
    public void noNetworkOnlyToasts() {
        // With no active network a start only toasts; no dialog appears and no file is written.
        network(-1, 0);
        AppDownloader.startDownload(info, activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未连接网络.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(apk().exists());
    }

    @Test
    public void mobileDataAsksThenDownloadsAndSkipsTheDialogOnceCached() throws Exception {
        // On LTE mobile data a 温馨提示 dialog appears, and its positive button downloads at once.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        AppDownloader.startDownload(info, activity);
        dialog("温馨提示").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        installed();
        waitFor(() -> DownloadDatabase.queryFileCache(info.downloadUrl) != null);

        // Reset so the wait below only sees a toast from the second start.
        ShadowToast.reset();
        // Once the file cache record exists, a second start skips the mobile-data dialog.
        AppDownloader.startDownload(info, activity);
        waitFor(() -> "正在下载：Game One".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        installed();
    }

    @Test
    public void wlanChoiceWaitsForWifi() throws Exception {
        // On EDGE the same dialog appears, and its negative button queues the app until Wi-Fi
        // instead of downloading.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        AppDownloader.startDownload(info, activity);
        dialog("温馨提示").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> DownloadDatabase.queryPendingDownload("app-1") != null);
        // Queuing app-1 again with a new name must update its pending row and still leave a single
        // row.
        info.appName = "Game One HD";
        AppDownloader.startDownload(info, activity);
        dialog("温馨提示").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> "Game One HD".equals(DownloadDatabase.queryPendingDownload("app-1").getAppName()));
        assertEquals(1, DownloadDatabase.queryPendingDownloads().size());
        assertFalse(apk().exists());

        // the app restarts before Wi-Fi is back; a second queued app has no icon
        Field saveRootDir = AppDownloader.class.getDeclaredField("saveRootDir");
        // Clearing the private static saveRootDir and calling init again re-runs start-up as after
        // a restart.
        saveRootDir.setAccessible(true);
        saveRootDir.set(null, null);
        AppDownloader.init(application, true);
        DownloadInfo noIcon = new DownloadInfo();
        noIcon.appId = "app-2";
        noIcon.downloadUrl = info.downloadUrl;
        // app-2 is queued directly in the database, with the same URL and no icon.
        DownloadDatabase.insertPendingDownload(DownloadRecord.fromInfo(noIcon));

        network(ConnectivityManager.TYPE_WIFI, 0);
        // The connectivity broadcast on Wi-Fi must install app-1 and take it off the queue, while
        // app-2 stays queued.
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        installed();
        assertEquals(1, DownloadDatabase.queryPendingDownloads().size());
        assertEquals("app-2", DownloadDatabase.queryPendingDownloads().get(0).getAppId());
    }

    @Test
    public void failedDownloadNotificationResumesThroughTheReceiver() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, 0);
        // late.apk is not in the folder yet, so the server answers 404 and the download fails.
        info.downloadUrl = info.downloadUrl.replace("app.apk", "late.apk");
        AppDownloader.startDownload(info, activity);
        waitFor(() -> failed("Game One") != null);
        // a second download fails after it: each notification resumes its own download
        DownloadInfo other = new DownloadInfo();
        other.appId = "app-2";
        other.appName = "Game Two";
        // later.apk is never written, so Game Two stays failed.
        other.downloadUrl = info.downloadUrl.replace("late.apk", "later.apk");
        AppDownloader.startDownload(other, activity);
        waitFor(() -> failed("Game Two") != null);
        // Writing late.apk now lets Game One's resumed download succeed; apk() follows the
        // late.apk URL.
        Files.write(folder.getRoot().toPath().resolve("late.apk"), new byte[]{'P', 'K', 3, 4, 1});
        // Sending Game One's content intent must restart that download, not Game Two's.
        failed("Game One").contentIntent.send();
        installed();
    }

    private Notification failed(String appName) {
        // Finds a notification by its title and its failure text; String.valueOf turns a missing
        // extra into "null" instead of throwing.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (("正在下载：" + appName).equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    && "下载异常，点击继续".equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return notification;
            }
        }
        return null;
    }

    @Test
    public void stopAllCancelsNotificationsAndUnregisters() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, 0);
        AppDownloader.startDownload(info, activity);
        installed();
        // Exactly one connectivity receiver is registered after a download.
        assertEquals(1, shadowOf(application).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
        AppDownloader.stopAll();
        // stopAll must cancel every notification and unregister that receiver.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(shadowOf(application).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }
}
