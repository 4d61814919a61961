/*
 * Carries one app's download details between components. It is Parcelable so it can travel inside
 * Intents, such as the one DownloadReceiver reads. fromRecord rebuilds it from a stored
 * DownloadRecord, with an icon supplied separately. The Parcel constructor and writeToParcel must
 * agree field for field.
 */
package com.prirara.sdk.core.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.prirara.sdk.core.data.entity.DownloadRecord;

/**
 * 待下载应用的信息
 */

public class DownloadInfo implements Parcelable {
    public String appId;
    public String appName;
    public String downloadUrl;
    public String packageName;
    public String description;
    // 图标的本地路径
    public String iconUrl;
    public String versionName;
    /**
     * Decoded icon, written into the Parcel along with the strings.
     */
    public Bitmap icon;

    public DownloadInfo() {
    }

    /**
     * versionName is not restored here and stays null, because DownloadRecord does not store it.
     */
    public static DownloadInfo fromRecord(DownloadRecord record, Bitmap icon) {
        DownloadInfo info = new DownloadInfo();
        info.appId = record.getAppId();
        info.appName = record.getAppName();
        info.downloadUrl = record.getDownloadUrl();
        info.packageName = record.getPackageName();
        info.description = record.getDescription();
        info.iconUrl = record.getIconUrl();
        info.icon = icon;
        return info;
    }

    /**
     * Reads must follow exactly the order writeToParcel writes: seven strings, then the Bitmap. A
     * new field has to be added at the same position in both methods.
     */
    protected DownloadInfo(Parcel in) {
        appId = in.readString();
        appName = in.readString();
        downloadUrl = in.readString();
        packageName = in.readString();
        description = in.readString();
        iconUrl = in.readString();
        versionName = in.readString();
        // Uses Bitmap's class loader so the nested Parcelable can be recreated. A null icon
        // round-trips as null.
        icon = in.readParcelable(Bitmap.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(appName);
        dest.writeString(downloadUrl);
        dest.writeString(packageName);
        dest.writeString(description);
        dest.writeString(iconUrl);
        dest.writeString(versionName);
        dest.writeParcelable(icon, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable mechanism looks up this public static field by the name CREATOR to rebuild
     * instances.
     */
    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel in) {
            return new DownloadInfo(in);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
}
