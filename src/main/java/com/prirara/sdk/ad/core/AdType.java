/*
 * Ad kinds with explicit integer codes 1 to 6, read through getValue. The codes are fixed values
 * and are not ordinal(), which starts at 0.
 */
package com.prirara.sdk.ad.core;

public enum AdType {
    SPLASH(1), BANNER(2), INTERSTITIAL(3), NATIVE(4), EXIT(5), VIDEO(6);

    private final int value;

    AdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
