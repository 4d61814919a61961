/*
 * Banner ad carrying only the fields inherited from AdInfo.
 */
package com.prirara.sdk.ad.core.model;

public class BannerAd extends AdInfo {
}
