/*
 * Wraps a Context in a nested Environment holder. The context is stored exactly as given and is
 * not converted to the application context.
 */
package com.prirara.sdk.ad;

import android.content.Context;

public class SdkContext {
    public final Environment environment;

    public SdkContext(Context context) {
        this.environment = new Environment(context);
    }

    public static class Environment {
        public final Context context;

        Environment(Context context) {
            this.context = context;
        }
    }
}
