/*
 * Immutable settings handed to AdManager.init: the ad server address, the debug flag Logger
 * checks, and the app id.
 */
package com.prirara.sdk.ad;

/**
 * 应用配置：广告服务器地址、调试开关、应用id
 */

public class AppConfig {
    public final String serverUrl;
    public final boolean debug;
    public final String appId;

    public AppConfig(String serverUrl, boolean debug, String appId) {
        this.serverUrl = serverUrl;
        this.debug = debug;
        this.appId = appId;
    }
}
