/*
 * Runs on a worker thread to fetch ads, keep the ones the filter condition selects, turn them into
 * display models and post the outcome to a Handler. run() takes the shared lock and starts a timer
 * whose task reports a timeout if no ad has been selected in time. It then requests and filters
 * ads and dispatches on config.adType to one of the send methods. Each send method reads images
 * through LocalImageResolver and BitmapCache, then posts either a model or a list with what 0, or
 * a data error. The volatile adLoaded and timedOut flags are shared between the worker thread and
 * the timer thread.
 */
package com.prirara.sdk.ad.loader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.prirara.sdk.ad.AdManager;
import com.prirara.sdk.ad.SdkContext;
import com.prirara.sdk.ad.core.AdConfig;
import com.prirara.sdk.ad.core.AdFilter;
import com.prirara.sdk.ad.core.AdType;
import com.prirara.sdk.ad.core.ImagePathHelper;
import com.prirara.sdk.ad.core.model.AdInfo;
import com.prirara.sdk.ad.core.model.BannerAd;
import com.prirara.sdk.ad.core.model.ExitAd;
import com.prirara.sdk.ad.core.model.InterstitialAd;
import com.prirara.sdk.ad.core.model.NativeAd;
import com.prirara.sdk.ad.core.model.SplashAd;
import com.prirara.sdk.image.cache.BitmapCache;
import com.prirara.sdk.data.AdRequester;
import com.prirara.sdk.data.storage.LocalImageResolver;
import com.prirara.sdk.entity.MagicEntity;
import com.prirara.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 广告加载任务类
 */

public class AdLoadTask implements Runnable {
    // log tag
    private static final String logTag = AdLoadTask.class.getName();
    // handler
    private Handler handler;
    // ad config
    private AdConfig config;
    // lock
    private ReentrantLock lock;
    // 广告是否加载完成标志
    private volatile boolean adLoaded = false;
    // 定时超时任务句柄
    private TimerTask timeoutTask;
    // 定时器句柄
    private Timer timer;
    // 是否定时超时标志
    private volatile boolean timedOut = false;
    // context
    private Context context;

    /**
     * Only the Android context is taken from sdkContext. The lock comes from the caller, so tasks
     * given the same lock run their request and filter steps one at a time.
     */
    public AdLoadTask(SdkContext sdkContext, AdConfig config, ReentrantLock lock, Handler handler) {
        this.config = config;
        this.lock = lock;
        this.handler = handler;
        this.context = sdkContext.environment.context;
    }

    @Override
    public void run() {
        Logger.debug(logTag, "load magic ad task run.");

        // The lock is taken before the timer starts, so time spent waiting for it does not count
        // toward the timeout. It is held across scheduling, request, filtering and sending.
        lock.lock();

        // 请求广告过程中收集异常信息，如果有则标识请求失败
        try {
            // 定时器调度广告超时任务
            scheduleTimeout();

            // 请求api get response
            List<MagicEntity.AdData> adDataList = AdRequester.requestAds(AdManager.getInstance().getAppConfig(), config);

            // 筛选广告，获得实际需要展示的广告
            List<MagicEntity.AdData> outputList = AdFilter.filter(context, adDataList, config.filterCondition);

            // adLoaded is set before timedOut is read, so a timer that fires after this point
            // posts nothing. If the timer already fired, the selected ads are dropped and only the
            // timeout error reaches the handler. A null or empty filter result goes to the else
            // branch and is posted as 60002 with the text "no ad.".
            if (outputList != null && outputList.size() > 0) {
                // 标记广告加载完成
                adLoaded = true;
                // 如果没有超时
                if (!timedOut) {
                    Logger.debug(logTag, "select ad size:" + outputList.size());

                    // Splash and native use only the first filtered ad, while banner, interstitial
                    // and exit build from the whole list. Any adType without a case here posts
                    // nothing.
                    switch (config.adType) {
                        case SPLASH:
                            sendSplashAd(outputList.get(0));
                            break;
                        case BANNER:
                            sendBannerAds(outputList);
                            break;
                        case INTERSTITIAL:
                            sendInterstitialAds(outputList);
                            break;
                        case NATIVE:
                            sendNativeAd(outputList.get(0));
                            break;
                        case EXIT:
                            sendExitAds(outputList);
                    }

                }
            } else {
                if (handler != null) {
                    Message message = Message.obtain();
                    message.what = 60002;
                    message.obj = "no ad.";
                    handler.sendMessage(message);
                }
            }

        } catch (Exception e) {
            // Any exception from the request, filter or send steps is reported as 60003, with the
            // exception message as obj, which can be null.
            Logger.error(logTag, "task exception:" + e.getMessage());
            if (handler != null) {
                Message message = Message.obtain();
                message.what = 60003;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }
        } finally {
            // Unlocking in finally releases the lock on both the normal and the exception path.
            lock.unlock();
        }

        // This runs after the lock is released and stops the timer thread. A timeout error that
        // was already posted stays posted.
        cancelTimeout();
    }

    /**
     * 设置定时器，开启定时超时任务
     */

    private void scheduleTimeout() {

        // cancelTimeout nulls both fields, so the next run creates a new timer and task. This
        // matters because a TimerTask instance cannot be scheduled a second time.
        if (null == timer) {
            timer = new Timer();
        }

        if (null == timeoutTask) {
            timeoutTask = new AdTimeoutTask();
        }

        // config.timeout is a one-shot delay in milliseconds, counted from now. A negative value
        // makes schedule throw IllegalArgumentException, which run reports as 60003.
        timer.schedule(timeoutTask, this.config.timeout);
    }

    /**
     * 取消定时器，取消超时任务
     */

    private void cancelTimeout() {

        // Timer.cancel discards pending tasks and ends the timer thread, so the task cancel below
        // only marks the task as cancelled.
        if (null != timer) {
            timer.cancel();
            timer = null;
        }

        if (null != timeoutTask) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    /**
     * 向handler发送单一广告加载错误消息
     *
     * @param error 错误信息
     */

    private void sendErrorMessage(String error) {
        // Called only from the timeout task, so it runs on the timer thread. It posts 60001 with
        // the given text.
        if (handler != null) {
            Message message = Message.obtain();
            message.what = 60001;
            message.obj = error;
            handler.sendMessage(message);
        }
    }

    /**
     * SDK Ad加载超时任务
     */

    private class AdTimeoutTask extends TimerTask {

        @Override
        public void run() {

            // 如果超时，广告还未加载完成，标识超时，向handler发送超时通知
            if (!adLoaded) {
                // Setting timedOut here makes run discard a result that arrives later. The error
                // is posted only when no ad had been selected by this moment.
                timedOut = true;
                sendErrorMessage("load ad timeout.");
            }
        }
    }

    /**
     * 向handler发送单个广告
     */

    private void sendAd(AdInfo ad) {
        // This uses the same what code 0 as sendAds, so only the type of obj tells a single model
        // apart from a list.
        if (handler != null) {
            Message message = Message.obtain();
            message.what = 0;
            message.obj = ad;
            handler.sendMessage(message);
        }
    }

    /**
     * 向handler发送广告数据错误消息
     */

    private void sendDataError() {
        // Posted as 60007 when a selected ad lacks required text or images, or when a list type
        // ends up with no usable entries.
        if (handler != null) {
            Message message = Message.obtain();
            message.what = 60007;
            message.obj = "ad data error.";
            handler.sendMessage(message);
        }
    }

    /**
     * 向handler发送广告列表
     */

    private void sendAds(List<? extends AdInfo> ads) {
        if (handler != null) {
            Message message = Message.obtain();
            message.what = 0;
            message.obj = ads;
            handler.sendMessage(message);
        }
    }

    private void sendNativeAd(MagicEntity.AdData adData) {
        // The icon path comes from the icon file name. The cover path uses the landscape or
        // portrait image, depending on config.orientation.
        String adIconFilePath = LocalImageResolver.getLocalPath(context, ImagePathHelper.getIconFileName(adData.getIconPath()));
        Bitmap adIcon = BitmapCache.getInstance().getBitmap(adIconFilePath);
        String adCoverFilePath;
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adCoverFilePath = LocalImageResolver.getLocalPath(context, ImagePathHelper.getImageFileName(adData.getLandscapePath(), config.orientation));
        } else {
            adCoverFilePath = LocalImageResolver.getLocalPath(context, ImagePathHelper.getImageFileName(adData.getPortraitPath(), config.orientation));
        }

        String adName = adData.getAppName();
        String adPackageName = adData.getPackageName();
        String adDesc = adData.getAppDesc();

        // Only the path strings are checked here, not whether the files decoded, so adIcon may be
        // null and the ad is still sent. The cover is passed on as a path, not as a Bitmap.
        if (TextUtils.isEmpty(adIconFilePath) ||
                TextUtils.isEmpty(adCoverFilePath) ||
                TextUtils.isEmpty(adName) ||
                TextUtils.isEmpty(adDesc) ||
                TextUtils.isEmpty(adPackageName)) {
            sendDataError();
            return;
        }

        NativeAd nativeAd = new NativeAd();
        nativeAd.setAppName(adName);
        nativeAd.setPackageName(adPackageName);
        nativeAd.setAppDesc(adDesc);
        nativeAd.setIcon(adIcon);
        nativeAd.setIconPath(adIconFilePath);
        nativeAd.setImagePath(adCoverFilePath);

        nativeAd.setAdType(AdType.NATIVE.getValue());
        // 有下载地址则下载，否则有激活地址则深度链接，否则跳转应用市场
        nativeAd.setOperateType(!TextUtils.isEmpty(adData.getAddr()) ? "DownloadApk" :
                !TextUtils.isEmpty(adData.getActiveAddr()) ? "DeepLink" :
                        "AppMarket");

        // Both addresses are stored as given, whatever operate type was chosen. For example, an
        // empty download address with a non-empty activation address gives DeepLink, with
        // downloadUrl left empty.
        nativeAd.setDeepLink(adData.getActiveAddr());
        nativeAd.setDownloadUrl(adData.getAddr());

        sendAd(nativeAd);
    }

    private void sendSplashAd(MagicEntity.AdData adData) {
        String appIconLocalPath = LocalImageResolver.getLocalPath(context, ImagePathHelper.getIconFileName(adData.getIconPath()));
        Bitmap appIconBitmap = BitmapCache.getInstance().getBitmap(appIconLocalPath);
        Bitmap adImage;

        // Unlike the native ad, the image itself is sent rather than its path, and it must decode
        // to a non-null bitmap.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adImage = BitmapCache.getInstance().getBitmap(LocalImageResolver.getLocalPath(context,
                    ImagePathHelper.getImageFileName(adData.getLandscapePath(), config.orientation)));
        } else {
            adImage = BitmapCache.getInstance().getBitmap(LocalImageResolver.getLocalPath(context,
                    ImagePathHelper.getImageFileName(adData.getPortraitPath(), config.orientation)));
        }

        String appName = adData.getAppName();
        String packageName = adData.getPackageName();

        String appDesc = adData.getAppDesc();

        // Both bitmaps and all three texts must be present. Otherwise the method falls through to
        // sendDataError, and the early return keeps a valid ad from also posting an error.
        if (null != appIconBitmap && null != adImage
                && !TextUtils.isEmpty(appName) && !TextUtils.isEmpty(appDesc)
                && !TextUtils.isEmpty(packageName)) {
            SplashAd splashAd = new SplashAd();
            splashAd.setAppName(appName);
            splashAd.setPackageName(packageName);
            splashAd.setAppDesc(appDesc);
            splashAd.setIcon(appIconBitmap);
            splashAd.setIconPath(appIconLocalPath);
            splashAd.setImage(adImage);
            splashAd.setAdType(AdType.SPLASH.getValue());

            // A non-empty download address wins even when an activation address is also set,
            // giving DownloadApk. When both are empty the result is AppMarket.
            splashAd.setOperateType(!TextUtils.isEmpty(adData.getAddr()) ? "DownloadApk" :
                    !TextUtils.isEmpty(adData.getActiveAddr()) ? "DeepLink" :
                            "AppMarket");

            splashAd.setDeepLink(adData.getActiveAddr());
            splashAd.setDownloadUrl(adData.getAddr());

            sendAd(splashAd);
            return;
        }

        sendDataError();
    }

    private void sendInterstitialAds(List<MagicEntity.AdData> adDatas) {
        // Entries that fail the checks are skipped rather than failing the whole batch. An error
        // is posted only when no entries remain.
        if (null == adDatas || adDatas.size() <= 0) {
            sendDataError();
            return;
        }
        List<InterstitialAd> adList = new ArrayList<>(adDatas.size());

        for (MagicEntity.AdData adData : adDatas) {
            String iconFilePath = LocalImageResolver.getLocalPath(context, ImagePathHelper.getIconFileName(adData.getIconPath()));
            Bitmap iconBitmap = BitmapCache.getInstance().getBitmap(iconFilePath);
            // The large image is resolved straight from the square path, without ImagePathHelper
            // or orientation.
            String bigImageFilePath = LocalImageResolver.getLocalPath(context, adData.getSquarePath());
            Bitmap bigImageBitmap = BitmapCache.getInstance().getBitmap(bigImageFilePath);
            String appName = adData.getAppName();
            String packageName = adData.getPackageName();
            String appDesc = adData.getAppDesc();

            // The icon is not checked, so an entry whose icon did not decode is still kept, with a
            // null icon.
            if (null == bigImageBitmap || TextUtils.isEmpty(appName) ||
                    TextUtils.isEmpty(appDesc) || TextUtils.isEmpty(packageName)) {
                continue;
            }

            InterstitialAd interstitialAd = new InterstitialAd();
            interstitialAd.setAppName(appName);
            interstitialAd.setPackageName(packageName);
            interstitialAd.setAppDesc(appDesc);
            interstitialAd.setIcon(iconBitmap);
            interstitialAd.setIconPath(iconFilePath);
            interstitialAd.setImage(bigImageBitmap);
            interstitialAd.setAdType(AdType.INTERSTITIAL.getValue());

            interstitialAd.setOperateType(!TextUtils.isEmpty(adData.getAddr()) ? "DownloadApk" :
                    !TextUtils.isEmpty(adData.getActiveAddr()) ? "DeepLink" :
                            "AppMarket");

            interstitialAd.setDeepLink(adData.getActiveAddr());
            interstitialAd.setDownloadUrl(adData.getAddr());

            adList.add(interstitialAd);
        }

        // For example, three inputs with one missing its square image post a list of two.
        if (adList.size() > 0) {
            sendAds(adList);
        } else {
            sendDataError();
        }
    }

    /**
     * Banner entries carry no large image, so the icon bitmap is required instead.
     */
    private void sendBannerAds(List<MagicEntity.AdData> adDatas) {
        if (null == adDatas || adDatas.size() <= 0) {
            sendDataError();
            return;
        }

        List<BannerAd> adList = new ArrayList<>(adDatas.size());

        for (MagicEntity.AdData adData : adDatas) {
            String appIconLocalPath = LocalImageResolver.getLocalPath(context, ImagePathHelper.getIconFileName(adData.getIconPath()));
            Bitmap appIconBitmap = BitmapCache.getInstance().getBitmap(appIconLocalPath);

            String appName = adData.getAppName();
            String packageName = adData.getPackageName();

            String appDesc = adData.getAppDesc();

            // Skips entries without an icon bitmap or with any of the three texts empty.
            if (null == appIconBitmap || TextUtils.isEmpty(appName) || TextUtils.isEmpty(appDesc)
                    || TextUtils.isEmpty(packageName)) {
                continue;
            }

            BannerAd bannerAd = new BannerAd();
            bannerAd.setAppName(appName);
            bannerAd.setPackageName(packageName);
            bannerAd.setAppDesc(appDesc);
            bannerAd.setIcon(appIconBitmap);
            bannerAd.setIconPath(appIconLocalPath);
            bannerAd.setAdType(AdType.BANNER.getValue());

            bannerAd.setOperateType(!TextUtils.isEmpty(adData.getAddr()) ? "DownloadApk" :
                    !TextUtils.isEmpty(adData.getActiveAddr()) ? "DeepLink" :
                            "AppMarket");

            bannerAd.setDeepLink(adData.getActiveAddr());
            bannerAd.setDownloadUrl(adData.getAddr());

            adList.add(bannerAd);
        }

        // If every entry was skipped, the result is posted as 60007 rather than as an empty list.
        if (adList.size() > 0) {
            sendAds(adList);
        } else {
            sendDataError();
        }
    }

    private void sendExitAds(List<MagicEntity.AdData> adDatas) {
        if (adDatas == null || adDatas.size() <= 0) {
            sendDataError();
            return;
        }

        List<ExitAd> adList = new ArrayList<>(adDatas.size());

        for (MagicEntity.AdData adData : adDatas) {
            Bitmap adImage;
            // The image follows config.orientation, as it does for splash and native ads.
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                adImage = BitmapCache.getInstance().getBitmap(LocalImageResolver.getLocalPath(context,
                        ImagePathHelper.getImageFileName(adData.getLandscapePath(), config.orientation)));
            } else {
                adImage = BitmapCache.getInstance().getBitmap(LocalImageResolver.getLocalPath(context,
                        ImagePathHelper.getImageFileName(adData.getPortraitPath(), config.orientation)));
            }

            String appIconLocalPath = LocalImageResolver.getLocalPath(context, ImagePathHelper.getIconFileName(adData.getIconPath()));
            Bitmap appIconBitmap = BitmapCache.getInstance().getBitmap(appIconLocalPath);

            String appName = adData.getAppName();
            String packageName = adData.getPackageName();

            // The app description is neither read nor required for exit ads, and the icon is
            // optional. Only the image, name and package name decide whether an entry is kept.
            if (null == adImage || TextUtils.isEmpty(appName) || TextUtils.isEmpty(packageName)) {
                continue;
            }

            ExitAd exitAd = new ExitAd();
            exitAd.setAppName(appName);
            exitAd.setPackageName(packageName);
            exitAd.setImage(adImage);
            exitAd.setIcon(appIconBitmap);
            exitAd.setIconPath(appIconLocalPath);
            exitAd.setAdType(AdType.EXIT.getValue());

            exitAd.setOperateType(!TextUtils.isEmpty(adData.getAddr()) ? "DownloadApk" :
                    !TextUtils.isEmpty(adData.getActiveAddr()) ? "DeepLink" :
                            "AppMarket");

            exitAd.setDeepLink(adData.getActiveAddr());
            exitAd.setDownloadUrl(adData.getAddr());

            adList.add(exitAd);
        }

        // As with banner and interstitial, a partial list is sent, and only an empty result
        // becomes an error.
        if (adList.size() > 0) {
            sendAds(adList);
        } else {
            sendDataError();
        }
    }
}
