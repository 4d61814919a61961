/*
 * Decodes image files on demand and keeps them, keyed by file path, in one process-wide LRU cache.
 */
package com.prirara.sdk.image.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;

/**
 * 解码后的图片缓存
 */

public class BitmapCache {
    private static final BitmapCache instance = new BitmapCache();
    /**
     * With LruCache's default size of 1 per entry, this holds at most 32 bitmaps. The least
     * recently used one is evicted first.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(32);

    public static BitmapCache getInstance() {
        return instance;
    }

    public Bitmap getBitmap(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Bitmap bitmap = cache.get(path);
        // A failed decode is not cached, so the next call tries decoding that path again.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                cache.put(path, bitmap);
            }
        }
        return bitmap;
    }
}
