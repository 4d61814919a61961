/*
 * Parses the ad server's JSON response. The constructor reads the data array eagerly and wraps
 * each element in an AdData. AdData's getters read fields lazily from the wrapped JSONObject. A
 * malformed string, a missing data key or a non-object element makes the constructor throw
 * JSONException.
 */
package com.prirara.sdk.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告服务器返回的数据：{"data": [广告, ...]}
 */

public class MagicEntity {
    private final List<AdData> data = new ArrayList<>();

    public MagicEntity(String json) throws JSONException {
        JSONArray ads = new JSONObject(json).getJSONArray("data");
        for (int i = 0; i < ads.length(); i++) {
            data.add(new AdData(ads.getJSONObject(i)));
        }
    }

    public List<AdData> getData() {
        // Returns the internal list itself, so changes by a caller show up here.
        return data;
    }

    public static class AdData {
        private final JSONObject json;

        AdData(JSONObject json) {
            this.json = json;
        }

        private String get(String name) {
            // isNull is true both for an absent key and for JSON null, and both give null. Other
            // values go through optString, so a number 5 comes back as "5".
            return json.isNull(name) ? null : json.optString(name);
        }

        public String getAppName() {
            return get("appName");
        }

        public String getPackageName() {
            return get("packageName");
        }

        public String getAppDesc() {
            return get("appDesc");
        }

        public String getIconPath() {
            return get("iconPath");
        }

        public String getLandscapePath() {
            return get("landscapePath");
        }

        public String getPortraitPath() {
            return get("portraitPath");
        }

        public String getSquarePath() {
            return get("squarePath");
        }

        // 下载地址
        public String getAddr() {
            return get("addr");
        }

        // 激活（深度链接）地址
        public String getActiveAddr() {
            return get("activeAddr");
        }
    }
}
