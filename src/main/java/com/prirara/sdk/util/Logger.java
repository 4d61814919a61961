/*
 * Logging wrappers. Debug messages print only after AdManager.init with a config whose debug flag
 * is true. Warnings and errors always print.
 */
package com.prirara.sdk.util;

import android.util.Log;

import com.prirara.sdk.ad.AdManager;
import com.prirara.sdk.ad.AppConfig;

public class Logger {

    public static void debug(String tag, String msg) {
        AppConfig appConfig = AdManager.getInstance().getAppConfig();
        // Before init the config is null, so debug output is suppressed rather than failing.
        if (appConfig != null && appConfig.debug) {
            Log.d(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
