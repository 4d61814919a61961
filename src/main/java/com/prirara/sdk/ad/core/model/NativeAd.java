/*
 * Native ad that adds a local image path, kept as a string rather than a decoded Bitmap.
 */
package com.prirara.sdk.ad.core.model;

public class NativeAd extends AdInfo {
    private String imagePath;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
