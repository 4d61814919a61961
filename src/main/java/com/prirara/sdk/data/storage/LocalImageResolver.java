/*
 * Resolves an image name to a file named by the MD5 of that name, inside the magic_images folder
 * of the app's cache directory. It reports a path only when that file already exists.
 */
package com.prirara.sdk.data.storage;

import android.content.Context;
import android.text.TextUtils;

import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;

/**
 * 广告图片的本地缓存位置
 */

public class LocalImageResolver {

    public static File getFile(Context context, String name) {
        // A null or empty name gives null, so callers must handle a null File.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        // The hash gives a fixed-length file name free of path separators, whatever the name
        // contains.
        return new File(new File(context.getCacheDir(), "magic_images"), FileDownloadUtils.md5(name));
    }

    /**
     * 已缓存图片的本地路径，未缓存返回null
     */

    public static String getLocalPath(Context context, String name) {
        File file = getFile(context, name);
        // isFile is false both for a missing file and for a directory.
        return file != null && file.isFile() ? file.getAbsolutePath() : null;
    }
}
