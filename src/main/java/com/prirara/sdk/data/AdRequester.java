/*
 * Fetches ads from the server for one app and ad type, parses the UTF-8 reply into a MagicEntity,
 * and, when given a context, copies each ad's icon and images into local files named by
 * ImagePathHelper. requestAds uses AdManager's context and returns only the ad list; fetchAds lets
 * a caller pass null to skip image caching. Failures of the ad request itself are thrown to the
 * caller. A failed image download is only logged and leaves no file behind.
 */
package com.prirara.sdk.data;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.prirara.sdk.ad.AdManager;
import com.prirara.sdk.ad.AppConfig;
import com.prirara.sdk.ad.core.AdConfig;
import com.prirara.sdk.ad.core.ImagePathHelper;
import com.prirara.sdk.data.storage.LocalImageResolver;
import com.prirara.sdk.entity.MagicEntity;
import com.prirara.sdk.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 向广告服务器请求广告
 */

public class AdRequester {
    private static final String logTag = AdRequester.class.getName();

    public static List<MagicEntity.AdData> requestAds(AppConfig appConfig, AdConfig config) throws Exception {
        return fetchAds(appConfig, config, AdManager.getInstance().getContext()).getData();
    }

    /**
     * 请求广告；context不为空时把广告图片缓存到本地
     */

    public static MagicEntity fetchAds(AppConfig appConfig, AdConfig config, Context context) throws Exception {
        // The appId is URL-encoded but the adType value is appended as is; with serverUrl S and
        // appId "test-app" the request is S?appId=test-app&adType= followed by the type's value.
        URL url = new URL(appConfig.serverUrl + "?appId=" + URLEncoder.encode(appConfig.appId, "UTF-8")
                + "&adType=" + config.adType.getValue());
        // read collects the whole body before parsing, and its exceptions reach the caller.
        MagicEntity entity = new MagicEntity(new String(read(url), "UTF-8"));
        if (context != null) {
            // 多个广告共用的图片只下载一次
            Set<String> stored = new HashSet<>();
            for (MagicEntity.AdData adData : entity.getData()) {
                storeImage(context, url, adData.getIconPath(), ImagePathHelper.getIconFileName(adData.getIconPath()), stored);
                storeImage(context, url, adData.getLandscapePath(), ImagePathHelper.getImageFileName(adData.getLandscapePath(), Configuration.ORIENTATION_LANDSCAPE), stored);
                storeImage(context, url, adData.getPortraitPath(), ImagePathHelper.getImageFileName(adData.getPortraitPath(), Configuration.ORIENTATION_PORTRAIT), stored);
                // Square images are stored under their own path, with no prefix.
                storeImage(context, url, adData.getSquarePath(), adData.getSquarePath(), stored);
            }
        }
        return entity;
    }

    private static void storeImage(Context context, URL base, String path, String name, Set<String> stored) {
        // Skips empty paths and any name already stored in this call; Set.add returns false on a
        // repeat, so two ads sharing "icon_a.png" fetch it once.
        if (TextUtils.isEmpty(path) || !stored.add(name)) {
            return;
        }
        File file = LocalImageResolver.getFile(context, name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Image paths resolve against the ad request URL, so "img/a.png" replaces the last
            // segment /ads and "/a.png" starts at the server root.
            out.write(read(new URL(base, path)));
        } catch (IOException e) {
            // Removes the partly written file so a failed download leaves no empty or truncated
            // image.
            file.delete();
            Logger.warn(logTag, "image not stored:" + path + " " + e);
        }
    }

    private static byte[] read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Connect and read may each wait up to 10 seconds; AdConfig.timeout is not consulted here.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // The connection is released even if reading fails.
            connection.disconnect();
        }
    }
}
