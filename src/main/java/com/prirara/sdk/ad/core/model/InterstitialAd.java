/*
 * Interstitial ad that adds a decoded image Bitmap held in memory, on top of the inherited AdInfo
 * fields.
 */
package com.prirara.sdk.ad.core.model;

import android.graphics.Bitmap;

public class InterstitialAd extends AdInfo {
    private Bitmap image;

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }
}
