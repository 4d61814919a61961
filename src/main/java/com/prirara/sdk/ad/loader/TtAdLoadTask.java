/*
 * Requests ads through AdRequester.fetchAds under the shared lock, then tells the Handler which
 * model type the load was for. No ad data is read back here. On success the Handler receives a
 * new, unfilled model of the configured type with what 0. On failure it receives 60003 with the
 * exception message.
 */
package com.prirara.sdk.ad.loader;

import android.os.Handler;
import android.os.Message;

import com.prirara.sdk.ad.AdManager;
import com.prirara.sdk.ad.SdkContext;
import com.prirara.sdk.ad.core.AdConfig;
import com.prirara.sdk.ad.core.model.BannerAd;
import com.prirara.sdk.ad.core.model.AdInfo;
import com.prirara.sdk.ad.core.model.InterstitialAd;
import com.prirara.sdk.ad.core.model.SplashAd;
import com.prirara.sdk.ad.core.model.VideoAd;
import com.prirara.sdk.data.AdRequester;
import com.prirara.sdk.util.Logger;

import java.util.concurrent.locks.ReentrantLock;

/**
 * TTAd广告加载任务类
 */

public class TtAdLoadTask implements Runnable {
    // log tag
    private static final String logTag = TtAdLoadTask.class.getName();
    // handler
    private Handler handler;
    // ad config
    private AdConfig config;
    // lock
    private ReentrantLock lock;

    public TtAdLoadTask(SdkContext sdkContext, AdConfig config,
                        ReentrantLock lock, Handler handler) {
        this.config = config;
        this.lock = lock;
        this.handler = handler;
    }

    @Override
    public void run() {
        Logger.debug(logTag, "load tt ad task run.");

        lock.lock();

        try {
            AdRequester.fetchAds(AdManager.getInstance().getAppConfig(), config, null);
        } catch (Exception e) {
            Logger.error(logTag, "task exception:" + e.getMessage());
            if (handler != null) {
                Message message = Message.obtain();
                message.what = 60003;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }
            // The return inside catch still runs finally first, so the lock is released and no
            // model is posted after a failure.
            return;
        } finally {
            lock.unlock();
        }

        // This runs after the lock has been released. Ad types other than the four listed post
        // nothing.
        switch (config.adType) {
            case SPLASH:
                sendAd(new SplashAd());
                break;
            case BANNER:
                sendAd(new BannerAd());
                break;
            case INTERSTITIAL:
                sendAd(new InterstitialAd());
                break;
            case VIDEO:
                sendAd(new VideoAd());
                break;
        }
    }

    /**
     * 向handler发送单个广告
     */

    private void sendAd(AdInfo ad) {
        // what 0 marks success, the same code that AdLoadTask uses for its models.
        if (handler != null) {
            Message message = Message.obtain();
            message.what = 0;
            message.obj = ad;
            handler.sendMessage(message);
        }
    }

}
