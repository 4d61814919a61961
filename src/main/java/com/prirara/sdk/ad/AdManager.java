/*
 * Holds process-wide SDK state in one shared instance: init stores the application context and
 * config, and other code reads them back through the getters, which return null until init runs.
 * post hands work to the main thread.
 */
package com.prirara.sdk.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * SDK管理类：保存应用配置与context
 */

public class AdManager {
    private static final AdManager instance = new AdManager();
    // app config
    private AppConfig appConfig;
    // application context
    private Context context;

    public static AdManager getInstance() {
        return instance;
    }

    public void init(Context context, AppConfig appConfig) {
        // The application context is kept rather than the one passed in, so this long-lived
        // singleton never holds an Activity.
        this.context = context.getApplicationContext();
        this.appConfig = appConfig;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public Context getContext() {
        return context;
    }

    /**
     * 在主线程执行
     */

    public void post(Runnable runnable) {
        // Makes a new Handler on the main looper for every call.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
