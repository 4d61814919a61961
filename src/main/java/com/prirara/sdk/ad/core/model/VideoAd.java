/*
 * Video ad with no fields beyond those inherited from AdInfo.
 */
package com.prirara.sdk.ad.core.model;

public class VideoAd extends AdInfo {
}
