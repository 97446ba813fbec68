package com.tencent.klevin.utils;

import android.app.Activity;
import android.content.Intent;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.bean.ApkDownloadInfo;
import com.tencent.klevin.ads.view.ComplianceDialogActivity;
import com.tencent.klevin.base.config.AdStrategyConfig;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.download.DownloadManager;
import com.tencent.klevin.download.DownloadEngine;
import com.tencent.klevin.download.DownloadRequest;
import com.tencent.klevin.download.DownloadType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * App downloads of ads: started at once, or through the compliance dialog when the strategy asks for it; and the
 * download events, recorded in the event log.
 */
public final class ReportUtils {
    private static final String TAG = "KLEVINSDK_download";

    /** What the ad whose request id it is registered under hears of its download. */
    public interface Callback {
        /** Its download started or resumed. */
        void onStart();

        void onStop();
    }

    private static final Map<String, Callback> CALLBACKS = new ConcurrentHashMap<>();

    private ReportUtils() {
    }

    public static void register(String requestId, Callback callback) {
        if (requestId != null && callback != null) {
            CALLBACKS.put(requestId, callback);
        }
    }

    public static void unregister(String requestId) {
        if (requestId != null) {
            CALLBACKS.remove(requestId);
        }
    }

    /**
     * Starts the ad's app download: through ComplianceDialogActivity when the strategy enables the dialog and the
     * caller did not ask to download directly, else at once.
     */
    public static void startDownload(ApkDownloadInfo info) {
        if (AdStrategyConfig.getInstance().isDownloadDialogEnabled() && !info.isDownloadDirectly()) {
            Activity activity = info.getContext();
            Intent intent = new Intent(activity, ComplianceDialogActivity.class);
            intent.putExtra("url", info.getUrl());
            intent.putExtra("adInfo", info.getAdInfo());
            intent.putExtra("downloadSceneType", info.getDownloadSceneType());
            intent.putExtra("isLandPage", info.isLandPage());
            activity.startActivity(intent);
        } else {
            downloadApk(info.getUrl(), info.getAdInfo(), info.getDownloadSceneType(), info.isLandPage());
        }
    }

    /** Starts the app download; the task is named by the URL's file name and carries the ad's request id. */
    public static int downloadApk(String url, AdInfo adInfo, String downloadSceneType, boolean landPage) {
        DownloadEngine manager = DownloadManager.getInstance();
        if (manager == null) {
            ARMLog.e(TAG, "download of " + url + " dropped, the SDK has not started");
            return -10026;
        }
        DownloadRequest request = new DownloadRequest.Builder(url)
                .setName(StringUtils.getFileName(url))
                .setDownloadType(DownloadType.APK)
                .setAutoStart(true)
                .putExtra("requestId", adInfo == null ? "" : adInfo.getRequestId())
                .putExtra("downloadSceneType", String.valueOf(downloadSceneType))
                .putExtra("isLandPage", String.valueOf(landPage))
                .build();
        int code = manager.startDownload(request);
        ARMLog.i(TAG, "download " + url + " (" + downloadSceneType + ", land page " + landPage + "): " + code);
        return code;
    }

    /** Records a download event of the ad with this request id; a start or resume reaches its callback. */
    public static void report(String requestId, String event) {
        EventReporter.report("AppDownload", requestId, event, 0, "", "", 0, "", "success", null, 0);
        Callback callback = requestId == null ? null : CALLBACKS.get(requestId);
        if (callback != null && ("download_start".equals(event) || "download_resume".equals(event))) {
            HandlerUtils.post(callback::onStart);
        }
    }

    public static void onComplianceDialogShow() {
        report("", "compliance_dialog_show");
    }

    public static void onComplianceDialogDestroy() {
        report("", "compliance_dialog_close");
    }
}
