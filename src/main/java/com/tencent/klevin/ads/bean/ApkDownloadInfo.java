/*
 * Holds the parameters of one APK download request, with no setters. The values are filled only
 * through the nested Builder, whose build() passes all six to the private constructor. The scene
 * type starts as "ad_download" and changes only if the Builder's downloadSceneType is called.
 * toString reports the url, the flags and the scene type, but not the Activity or the ad info.
 */
package com.tencent.klevin.ads.bean;

import android.app.Activity;

/**
 * apk下载参数实体类
 */
public class ApkDownloadInfo {

    /**
     * 上下文 Activity
     */
    private Activity context;
    /**
     * 下载地址
     */
    private String url;
    /**
     * 广告信息类
     */
    private AdInfo adInfo;
    /**
     * 是否直接下载
     */
    private boolean downloadDirectly;
    /**
     * 下载场景类型 不传默认值：ad_download
     */
    private String downloadSceneType = "ad_download";
    /**
     * 是否是落地页下载 默认false
     */
    private boolean isLandPage;

    /**
     * 私有构造，仅允许Builder调用
     */
    private ApkDownloadInfo(Activity context, String url, AdInfo adInfo, boolean downloadDirectly,
                            String downloadSceneType, boolean isLandPage) {
        // Every field is assigned from the Builder here, so the outer field initializer for
        // downloadSceneType is always overwritten by whatever value the Builder held.
        this.context = context;
        this.url = url;
        this.adInfo = adInfo;
        this.downloadDirectly = downloadDirectly;
        this.downloadSceneType = downloadSceneType;
        this.isLandPage = isLandPage;
    }

    public Activity getContext() {
        return context;
    }

    public String getUrl() {
        return url;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public boolean isDownloadDirectly() {
        return downloadDirectly;
    }

    public String getDownloadSceneType() {
        return downloadSceneType;
    }

    public boolean isLandPage() {
        return isLandPage;
    }

    @Override
    public String toString() {
        // Leaves out context and adInfo, so logging this object does not print the Activity or the
        // ad data.
        return "DownloadInfo=[" +
                "url=" + url +
                ", downloadDirectly=" + downloadDirectly +
                ", downloadSceneType=" + downloadSceneType +
                ", isLandPage=" + isLandPage +
                ']';
    }

    public static final class Builder {
        /**
         * 下载地址
         */
        private String url;
        /**
         * 广告信息类
         */
        private AdInfo adInfo;
        /**
         * 是否直接下载
         */
        private boolean downloadDirectly;
        /**
         * 下载场景类型 不传默认值：ad_download
         */
        private String downloadSceneType = "ad_download";
        /**
         * 上下文 Activity
         */
        private Activity context;
        /**
         * 是否是落地页下载 默认false
         */
        private boolean isLandPage;

        /**
         * The Activity is the only value required up front; url and adInfo stay null and both
         * flags stay false unless their setters are called.
         */
        public Builder(Activity context) {
            this.context = context;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder adInfo(AdInfo adInfo) {
            this.adInfo = adInfo;
            return this;
        }

        public Builder downloadDirectly(boolean downloadDirectly) {
            this.downloadDirectly = downloadDirectly;
            return this;
        }

        /**
         * No check is made, so passing null here replaces the "ad_download" default with null.
         */
        public Builder downloadSceneType(String downloadSceneType) {
            this.downloadSceneType = downloadSceneType;
            return this;
        }

        public Builder isLandPage(boolean isLandPage) {
            this.isLandPage = isLandPage;
            return this;
        }

        /**
         * No field is validated, so a null url is carried through unchanged. Each call creates a
         * new instance from the Builder's current values, so one Builder can produce several
         * objects.
         */
        public ApkDownloadInfo build() {
            return new ApkDownloadInfo(context, url, adInfo, downloadDirectly,
                    downloadSceneType, isLandPage);
        }
    }
}
