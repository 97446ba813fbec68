/*
 * Callbacks that follow an ad's app download from idle through start, progress, pause or failure
 * and finish to install; total and current give the progress, and every call names the file and
 * the app.
 */
package com.tencent.klevin.ads.ad;

/**
 * The progress of an ad's app download; sizes in bytes.
 */
public interface AppDownloadListener {
    void onIdle();

    void onDownloadStart(long total, String fileName, String appName);

    void onDownloadActive(long total, long current, String fileName, String appName);

    void onDownloadPaused(long total, long current, String fileName, String appName);

    void onDownloadFailed(long total, long current, String fileName, String appName);

    void onDownloadFinished(long total, String fileName, String appName);

    void onInstalled(String fileName, String appName);
}
