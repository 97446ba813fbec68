package com.tencent.klevin.download;

/**
 * What a download is: an app to install, or any other file.
 */
public enum DownloadType {
    /**
     * NORMAL is the request builder's default.
     */
    NORMAL, APK
}
