/*
 * Shows a short toast from any thread by posting the call to the main thread through
 * AdManager.post.
 */
package com.prirara.sdk.util;

import android.content.Context;
import android.widget.Toast;

import com.prirara.sdk.ad.AdManager;

public class ToastUtils {

    /**
     * 显示toast，可在任意线程调用
     */

    public static void show(final Context context, final String text) {
        AdManager.getInstance().post(new Runnable() {
            public void run() {
                // Uses the application context, so the queued runnable does not depend on an
                // Activity that may already be gone.
                Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
