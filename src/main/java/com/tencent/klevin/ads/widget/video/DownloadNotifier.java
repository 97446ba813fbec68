/*
 * Relays the state of one ad's app download to two receivers: a JavaScript page, through the
 * bridge handler "klevin_app_downloads_status" with an action string and a para object, and an
 * optional AppDownloadListener. Once register adds it to the DownloadManager,
 * onDownloadStatusChanged keeps only events for this ad's file and, on the UI thread, maps each
 * status to a notify method. refreshStatus instead queries the task once and replays its current
 * state the same way. The paused and deleted flags carry state between events, and unregister
 * removes the notifier from the manager.
 */
package com.tencent.klevin.ads.widget.video;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.download.DownloadManager;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadStatusListener;
import com.tencent.klevin.download.TaskInfo;
import com.tencent.klevin.ads.ad.AppDownloadListener;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.widget.webview.bridge.JsCallback;
import com.tencent.klevin.base.jsbridge.core.JsBridge;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.AppUtils;
import com.tencent.klevin.utils.HandlerUtils;
import com.tencent.klevin.utils.ReportParams;
import com.tencent.klevin.utils.StringUtils;
import com.tencent.klevin.utils.TaskExecutor;

import org.json.JSONObject;

public class DownloadNotifier implements DownloadStatusListener {
    private static final String TAG = "KLEVIN_JsWebView_webad";
    /**
     * Source of the download URL, whose derived file name identifies this notifier's task, and of
     * the app name and package name passed on with each notification.
     */
    private AdInfo adInfo;
    private AppDownloadListener listener;
    /**
     * When null, no page message is sent; listener calls still happen wherever a notify method
     * makes them.
     */
    private JsBridge jsCaller;
    /**
     * Wall-clock time in ms of the last throttled progress report; it starts at 0, so the first
     * throttled update passes at once.
     */
    private long lastProgressTime;
    /**
     * Set by DELETE and cleared by CREATE; while it is set, PAUSE events are not reported.
     */
    private boolean deleted;
    /**
     * Set by PAUSE and cleared by CREATE, RESTART and DELETE; it decides whether a START is
     * reported as a resume or as a fresh start.
     */
    private boolean paused;

    /**
     * jsCaller and listener may be null; each is checked before every use.
     */
    public DownloadNotifier(AdInfo adInfo, AppDownloadListener listener, JsBridge jsCaller) {
        this.adInfo = adInfo;
        this.listener = listener;
        this.jsCaller = jsCaller;
    }

    /**
     * A null listener stops listener calls, while page messages continue as long as jsCaller is
     * set.
     */
    public void setListener(AppDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Until this is called, no status changes reach onDownloadStatusChanged.
     */
    public void register() {
        DownloadManager.getInstance().addListener(this);
    }

    /**
     * Looks the task up off the UI thread, then posts the result to the UI thread so notifications
     * go out there, as with live events. The checks run in a fixed order and the first match wins;
     * a null task, a COMPLETE task with an invalid file, an INSTALLED task whose package is not on
     * the device, or any other status ends in notifyDownloadIdle(false), which tells only the
     * listener.
     */
    public void refreshStatus() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adInfo != null) {
                        // The task is keyed by the download URL and the file name derived from it,
                        // the same name that onDownloadStatusChanged filters on.
                        final TaskInfo task = DownloadManager.getInstance().queryTask(adInfo.getDownloadUrl(), StringUtils.getFileName(adInfo.getDownloadUrl()));
                        HandlerUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (task != null && task.status == DownloadStatus.COMPLETE && task.isFileValid()) {
                                        notifyDownloadComplete(task.totalBytes, task.fileName, adInfo.getAppName());
                                    } else if (task != null && task.status == DownloadStatus.PAUSE) {
                                        notifyDownloadPaused(task.totalBytes, task.currentBytes, task.fileName, adInfo.getAppName());
                                    } else if (task != null && task.status == DownloadStatus.PROGRESS) {
                                        notifyDownloadProgress(task.totalBytes, task.currentBytes, task.progress, task.fileName, adInfo.getAppName());
                                    } else if (task != null && task.status == DownloadStatus.FAILED) {
                                        notifyDownloadFailed(task.totalBytes, task.currentBytes, task.fileName, adInfo.getAppName());
                                    } else if (task != null && task.status == DownloadStatus.INSTALLED && AppUtils.isPackageInstalled(KlevinSdk.getInstance().getContext(), adInfo.getAppPackageName())) {
                                        notifyAppInstalled(task.fileName, adInfo.getAppName());
                                    } else {
                                        notifyDownloadIdle(false);
                                    }
                                } catch (Throwable throwable) {
                                    // Failures while mapping the state are reported and swallowed,
                                    // so they do not propagate out of the posted runnable.
                                    KlevinManager.reportException(throwable);
                                }
                            }
                        });
                    }
                } catch (Throwable throwable) {
                    // Failures during the lookup are reported and swallowed, and in that case no
                    // notification is posted.
                    KlevinManager.reportException(throwable);
                }
            }
        });

    }

    /**
     * After this the manager stops delivering events here; refreshStatus still works because it
     * queries the manager directly.
     */
    public void unregister() {
        DownloadManager.getInstance().removeListener(this);
    }

    /**
     * Every notify method has this shape: build {action, para}, send it to the page handler with a
     * callback that only logs the outcome, then call the matching listener method. Here para is
     * empty.
     */
    public void notifyDownloadStart(long total, String url, String name) {
        if (jsCaller != null) {
            JSONObject jsonObject = ReportParams.create()
                    .put("action", "download_start")
                    .put("para", new JSONObject())
                    .build();
            jsCaller.callHandler("klevin_app_downloads_status", jsonObject, new JsCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    ARMLog.d(TAG, "notifyDownloadStart success");
                }

                @Override
                public void onFailure(String errorMsg) {
                    ARMLog.e(TAG, "notifyDownloadStart failed");
                }
            });
        }
        if (listener != null) {
            listener.onDownloadStart(total, url, name);
        }
    }

    public void notifyDownloadPaused(long total, long current, String url, String name) {
        if (jsCaller != null) {
            JSONObject jsonObject = ReportParams.create()
                    .put("action", "download_paused")
                    .put("para", new JSONObject())
                    .build();
            jsCaller.callHandler("klevin_app_downloads_status", jsonObject, new JsCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    ARMLog.d(TAG, "notifyDownloadPaused success");
                }

                @Override
                public void onFailure(String errorMsg) {
                    ARMLog.e(TAG, "notifyDownloadPaused failed");
                }
            });
        }
        if (listener != null) {
            listener.onDownloadPaused(total, current, url, name);
        }
    }

    /**
     * Only the page is told of a resume; this method makes no listener call.
     */
    public void notifyDownloadResumed(long total, long current, String url, String name) {
        if (jsCaller != null) {
            JSONObject jsonObject = ReportParams.create()
                    .put("action", "download_resume")
                    .put("para", new JSONObject())
                    .build();
            jsCaller.callHandler("klevin_app_downloads_status", jsonObject, new JsCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    ARMLog.d(TAG, "notifyDownloadResumed success");
                }

                @Override
                public void onFailure(String errorMsg) {
                    ARMLog.e(TAG, "notifyDownloadResumed failed");
                }
            });
        }
    }

    public void notifyDownloadComplete(long total, String url, String name) {
        if (jsCaller != null) {
            JSONObject jsonObject = ReportParams.create()
                    .put("action", "download_complete")
                    .put("para", new JSONObject())
                    .build();
            jsCaller.callHandler("klevin_app_downloads_status", jsonObject, new JsCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    ARMLog.d(TAG, "notifyDownloadComplete success");
                }

                @Override
                public void onFailure(String errorMsg) {
                    ARMLog.e(TAG, "notifyDownloadComplete failed");
                }
            });
        }
        if (listener != null) {
            listener.onDownloadFinished(total, url, name);
        }
    }

    /**
     * progress goes to the page inside para, while the listener receives total and current bytes
     * instead of the progress value.
     */
    public void notifyDownloadProgress(long total, long current, int progress, String url, String name) {
        if (jsCaller != null) {
            JSONObject progressPara = ReportParams.create()
                    .put("progress", progress)
                    .build();
            JSONObject jsonObject = ReportParams.create()
                    .put("action", "download_progress")
                    .put("para", progressPara)
                    .build();
            jsCaller.callHandler("klevin_app_downloads_status", jsonObject, new JsCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    ARMLog.d(TAG, "notifyDownloadProgress success");
                }

                @Override
                public void onFailure(String errorMsg) {
                    ARMLog.e(TAG, "notifyDownloadProgress failed");
                }
            });
        }
        if (listener != null) {
            listener.onDownloadActive(total, current, url, name);
        }
    }

    public void notifyDownloadFailed(long total, long current, String url, String name) {
        if (jsCaller != null) {
            JSONObject jsonObject = ReportParams.create()
                    .put("action", "download_failed")
                    .put("para", new JSONObject())
                    .build();
            jsCaller.callHandler("klevin_app_downloads_status", jsonObject, new JsCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    ARMLog.d(TAG, "notifyDownloadFailed success");
                }

                @Override
                public void onFailure(String errorMsg) {
                    ARMLog.e(TAG, "notifyDownloadFailed failed");
                }
            });
        }
        if (listener != null) {
            listener.onDownloadFailed(total, current, url, name);
        }
    }

    public void notifyAppInstalled(String url, String name) {
        if (jsCaller != null) {
            JSONObject jsonObject = ReportParams.create()
                    .put("action", "download_installed")
                    .put("para", new JSONObject())
                    .build();
            jsCaller.callHandler("klevin_app_downloads_status", jsonObject, new JsCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    ARMLog.d(TAG, "notifyAppInstalled success");
                }

                @Override
                public void onFailure(String errorMsg) {
                    ARMLog.e(TAG, "notifyAppInstalled failed");
                }
            });
        }
        if (listener != null) {
            listener.onInstalled(url, name);
        }
    }

    /**
     * notify decides only whether the page is told; the listener's onIdle is called either way.
     * DELETE passes true and refreshStatus passes false.
     */
    public void notifyDownloadIdle(boolean notify) {
        if (notify && jsCaller != null) {
            JSONObject jsonObject = ReportParams.create()
                    .put("action", "download_idle")
                    .put("para", new JSONObject())
                    .build();
            jsCaller.callHandler("klevin_app_downloads_status", jsonObject, new JsCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    ARMLog.d(TAG, "notifyDownloadIdle success");
                }

                @Override
                public void onFailure(String errorMsg) {
                    ARMLog.e(TAG, "notifyDownloadIdle failed");
                }
            });
        }
        if (listener != null) {
            listener.onIdle();
        }
    }

    @Override
    public void onDownloadStatusChanged(final DownloadStatus status, final TaskInfo task) {
        // Events for other downloads are dropped here, before the post to the UI thread, by
        // comparing against the file name derived from the ad's download URL.
        if (!task.fileName.equals(StringUtils.getFileName(adInfo.getDownloadUrl()))) {
            return;
        }
        // Handling is posted to the UI thread, so the flags and lastProgressTime are read and
        // written only there.
        HandlerUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (status) {
                        case START:
                            // A START that follows a PAUSE counts as a resume. paused is not
                            // cleared here, so a later START is again reported as a resume until
                            // CREATE, RESTART or DELETE clears it.
                            if (paused) {
                                notifyDownloadResumed(task.totalBytes, task.currentBytes, task.fileName, adInfo.getAppName());
                            } else {
                                notifyDownloadStart(task.totalBytes, task.fileName, adInfo.getAppName());
                            }
                            break;
                        case CREATE:
                            // A newly created task starts with neither flag set.
                            deleted = paused = false;
                            break;
                        case PAUSE:
                            // A pause after a delete is not reported, but paused is still set.
                            if (!deleted) {
                                notifyDownloadPaused(task.totalBytes, task.currentBytes, task.fileName, adInfo.getAppName());
                            }
                            paused = true;
                            break;
                        case INSTALLED:
                            notifyAppInstalled(task.fileName, adInfo.getAppName());
                            break;
                        case RESTART:
                            notifyDownloadStart(task.totalBytes, task.fileName, adInfo.getAppName());
                            paused = false;
                            break;
                        case COMPLETE:
                            notifyDownloadComplete(task.totalBytes, task.fileName, adInfo.getAppName());
                            break;
                        case FAILED:
                            notifyDownloadFailed(task.totalBytes, task.currentBytes, task.fileName, adInfo.getAppName());
                            break;
                        case DELETE:
                            // Unlike refreshStatus, DELETE sends download_idle to the page as well
                            // as calling onIdle on the listener.
                            deleted = true;
                            paused = false;
                            notifyDownloadIdle(true);
                            break;
                        case PROGRESS:
                            // throttle progress updates: 200ms for early progress, 1s afterwards
                            if (task.progress < 5) {
                                // Values 2 to 4 go out only when more than 200 ms have passed
                                // since the last report: after a report at t=0, progress 3
                                // arriving at 150 ms is dropped and at 250 ms is sent.
                                if (task.progress > 1 && System.currentTimeMillis() - lastProgressTime > 200) {
                                    notifyDownloadProgress(task.totalBytes, task.currentBytes, task.progress, task.fileName, adInfo.getAppName());
                                    lastProgressTime = System.currentTimeMillis();
                                } else if (task.progress <= 1) {
                                    // Values of 1 or less are always sent, raised to 1, and do not
                                    // move lastProgressTime, so the next throttled update is still
                                    // timed from the report before.
                                    notifyDownloadProgress(task.totalBytes, task.currentBytes, 1, task.fileName, adInfo.getAppName());
                                }
                            } else {
                                // From 5 up the gap must exceed 1000 ms: after a report at t=0,
                                // updates at 600 ms and 1000 ms are dropped, and one at 1001 ms is
                                // sent and becomes the new reference.
                                if (System.currentTimeMillis() - lastProgressTime > 1000) {
                                    notifyDownloadProgress(task.totalBytes, task.currentBytes, task.progress, task.fileName, adInfo.getAppName());
                                    lastProgressTime = System.currentTimeMillis();
                                }
                            }
                            break;
                    }
                } catch (Throwable throwable) {
                    // Failures in any branch are reported and swallowed, as in refreshStatus.
                    KlevinManager.reportException(throwable);
                }
            }
        });
    }
}
