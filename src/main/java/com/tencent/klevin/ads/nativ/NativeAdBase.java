/*
 * Shared base for native ads that connects an AdInfo to creative caching, click and exposure
 * tracking, and download status. The constructor registers a progress callback and fills the
 * request position. It then either caches the creative, which ends in onLocalFileReady or
 * onLoadError, or checks the existing cache, which ends in onCreativeReady; the subclass's
 * checkRequest decides which. Callers register click and dislike views, an interaction listener
 * and optionally a download listener; subclasses call reportExposure when the ad is seen, and
 * destroy detaches the listeners. Callbacks returning from caching or download code are posted
 * through HandlerUtils, and any Throwable inside them goes to KlevinManager.reportException.
 */
package com.tencent.klevin.ads.nativ;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import com.tencent.klevin.ComplianceInfo;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.R;
import com.tencent.klevin.download.DownloadStatusListener;
import com.tencent.klevin.download.DownloadManager;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.TaskInfo;
import com.tencent.klevin.ads.ad.AppDownloadListener;
import com.tencent.klevin.ads.ad.NativeAd;
import com.tencent.klevin.ads.ad.NativeAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.bean.ApkDownloadInfo;
import com.tencent.klevin.ads.nativ.view.ClickListener;
import com.tencent.klevin.ads.impl.AdConstants;
import com.tencent.klevin.ads.impl.BaseAd;
import com.tencent.klevin.base.config.AdStrategyConfig;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.utils.AppUtils;
import com.tencent.klevin.utils.StringUtils;
import com.tencent.klevin.utils.TaskExecutor;
import com.tencent.klevin.utils.ReportUtils;
import com.tencent.klevin.utils.ProgressReporter;
import com.tencent.klevin.utils.HandlerUtils;
import com.tencent.klevin.utils.ClickThrottle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class NativeAdBase extends NativeAd {
    protected AdInfo adInfo;
    protected ProgressReporter progressReporter;
    /**
     * Sent with the event reports; it stays a default instance when the request is null.
     */
    protected Sspservice.Position position = new Sspservice.Position();
    private final BaseAd adTracker;
    /**
     * Set by setDownloadListener and cleared by destroy; both the one-time status query and the
     * shared status listener read it.
     */
    private AppDownloadListener downloadListener;
    protected AdInteractionListener interactionListener;
    protected int mediaMode;
    /**
     * Set when a DELETE status arrives and cleared by CREATE, so a PAUSE that follows a delete,
     * before a new task is created, does not reach the listener.
     */
    private boolean deleted;
    /**
     * Holds a cache failure that arrived while no interaction listener was set; a zero code with
     * an empty message means nothing is stored.
     */
    private int errorCode;
    private String errorMessage;

    /**
     * Field initializers, including progressCallback and downloadStatusListener, have already run,
     * so register gets a non-null callback; adInfo must not be null because it is dereferenced at
     * once. checkRequest and the caching it picks run inside this constructor, before a subclass's
     * own fields are initialized, so overrides must not depend on them.
     */
    public NativeAdBase(NativeAdRequest request, AdInfo adInfo) {
        this.adTracker = new BaseAd(request, adInfo);
        this.adInfo = adInfo;
        ReportUtils.register(adInfo.getRequestId(), progressCallback);
        progressReporter = new ProgressReporter(adInfo);
        if (request != null) {
            position.adCount = request.getAdCount();
            position.posId = request.getPosId();
        }

        // True means fetch and cache the creative; false means only look for a creative that is
        // already cached.
        if (checkRequest
            (request)) {
            cacheAd();
        } else {
            // just load cached creative
            loadCachedCreative();
        }
    }

    /**
     * Play position sent with clicks and progress reports; image ads return 0.
     */
    public abstract long getPlayDuration();
    public abstract void onLocalFileReady(String localFile);
    public abstract void onLoadError(int code, String message);
    public abstract void onCreativeReady(String resource);
    public abstract boolean checkRequest(NativeAdRequest request);
    public abstract void reportSkip();

    @Override
    public Bitmap getAdLogo() {
        return BitmapFactory.decodeResource(
                KlevinSdk.getInstance().getContext().getResources(), R.mipmap.klevin_logo_nobg);
    }

    @Override
    public String getIcon() {
        // The four text getters all read the card info and return null when the ad or its card
        // info is missing.
        if (adInfo == null || adInfo.getICardInfo() == null) return null;
        return adInfo.getICardInfo().getIconUrl();
    }

    @Override
    public String getTitle() {
        if (adInfo == null || adInfo.getICardInfo() == null) return null;
        return adInfo.getICardInfo().getTitle();
    }

    @Override
    public String getDescription() {
        if (adInfo == null || adInfo.getICardInfo() == null) return null;
        return adInfo.getICardInfo().getDesc();
    }

    @Override
    public String getDownloadButtonLabel() {
        if (adInfo == null || adInfo.getICardInfo() == null) return null;
        return adInfo.getICardInfo().getBtnLabel();
    }

    @Override
    public int getMediaMode() {
        return mediaMode;
    }

    @Override
    public View getAdView() {
        return null;
    }


    @Override
    public void registerAdInteractionViews(final Activity activity, final View container,
                                           List<View> clickViews,
                                           final AdInteractionListener listener) {
        // Replaces any earlier listener; click handlers read the field when a click happens, so
        // they always use the current listener.
        interactionListener = listener;
        // A cache failure that happened before any listener was set is stored and delivered here,
        // once a listener is registered, even with no click views.
        if (interactionListener != null && (errorCode != 0 || !TextUtils.isEmpty(errorMessage))) {
            interactionListener.onAdError(this, errorCode, errorMessage);
        }
        if (clickViews == null || clickViews.isEmpty()) return;
        ARMLog.d("KLEVINSDK_nativeAd", "native ad register interaction, title=" + getTitle());
        for (final View view : clickViews) {
            if (view == null) continue;
            // Each click that passes the fast-click throttle runs these steps in order: a type-2
            // tracking event with the click type and play duration, a click_ad report, the APK
            // download, then onAdClick. An exception at any step skips the remaining steps and is
            // passed to reportException.
            view.setOnClickListener(new ClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(ClickThrottle.isFastClick()) return;
                        Map<String, Object> macro = new HashMap<>(3);
                        macro.put("{CLICK_EVENT_TYPE}", "ad_click");
                        macro.put("{PLAY_DURATION}", getPlayDuration());
                        adInfo.trackingEvent(2, macro);
                        EventReporter.report("NativeAD", adInfo.getRequestId(),
                                "click_ad", 0, "", "", 0, "",
                                "success", position, 0);
                        startApkDownload(activity);
                        if (interactionListener != null) {
                            interactionListener.onAdClick(NativeAdBase.this, v);
                        }
                    } catch (Throwable throwable) {
                        KlevinManager.reportException(throwable);
                    }
                }
            });
        }
    }

    @Override
    public void registerAdInteractionViews(final Activity activity, final View container,
                                           List<View> detailClickViews,
                                           List<View> downloadClickViews,
                                           final AdInteractionListener listener) {
        // Detail views get the detail handler here; download views are then set up as ordinary
        // click views, which start the download, by the list-based overload.
        if (detailClickViews != null && !detailClickViews.isEmpty()) {
            for (final View view : detailClickViews) {
                if (view == null) continue;
                view.setOnClickListener(new ClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if(ClickThrottle.isFastClick()) return;
                            handleDetailClick(NativeAdBase.this, v);
                        } catch (Throwable throwable) {
                            KlevinManager.reportException(throwable);
                        }
                    }
                });
            }
        }

        // Passing the listener here also stores it and delivers any stored cache error; if
        // downloadClickViews is empty or null, that call stops after those steps.
        registerAdInteractionViews(activity, container, downloadClickViews, listener);
    }

    @Override
    public void registerAdDislikeViews(List<View> dislikeViews, final AdDislikeListener dislikeListener) {
       if (dislikeViews == null || dislikeViews.isEmpty()) return;
       // As in the click lists, null entries are skipped.
       for (final View view : dislikeViews) {
           if (view == null) continue;
           view.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   // Dislike clicks have no fast-click throttle; reportSkip runs before the
                   // listener is notified.
                   try {
                       reportSkip();
                       if (dislikeListener != null) dislikeListener.onAdDislike(v);
                   } catch (Throwable throwable) {
                       KlevinManager.reportException(throwable);
                   }
               }
           });
       }
    }

    @Override
    public void setDownloadListener(AppDownloadListener listener) {
        // Registers the status listener for future changes, then queries the current task through
        // TaskExecutor and posts one callback for its present state, so a newly set listener
        // learns where an existing download stands.
        downloadListener = listener;
        DownloadManager.getInstance().addListener(downloadStatusListener);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // If destroy has cleared the listener before this task runs, no query is made.
                    if (adInfo == null || downloadListener == null) return;
                    final TaskInfo task = DownloadManager.getInstance()
                            .queryTask(adInfo.getDownloadUrl(), StringUtils.getFileName(adInfo.getDownloadUrl()));
                    HandlerUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // States are tested in order. COMPLETE counts only with a valid
                                // file, and INSTALLED only when AppUtils.isInstalled accepts
                                // task.savePath. Every other case, including no task, reports
                                // onIdle.
                                if (task != null && task.status == DownloadStatus.COMPLETE
                                        && task.isFileValid()) {
                                    downloadListener.onDownloadFinished(task.totalBytes, task.fileName, adInfo.getAppName());
                                } else if (task != null && task.status == DownloadStatus.PAUSE) {
                                    downloadListener.onDownloadPaused(task.totalBytes, task.currentBytes, task.fileName, adInfo.getAppName());
                                } else if (task != null && task.status == DownloadStatus.PROGRESS) {
                                    downloadListener.onDownloadActive(task.totalBytes, task.currentBytes, task.fileName, adInfo.getAppName());
                                } else if (task != null && task.status == DownloadStatus.FAILED) {
                                    downloadListener.onDownloadFailed(task.totalBytes, task.currentBytes, task.fileName, adInfo.getAppName());
                                } else if (task != null && task.status == DownloadStatus.INSTALLED &&
                                        AppUtils.isInstalled(KlevinSdk.getInstance().getContext(), task.savePath)) {
                                    downloadListener.onInstalled(task.fileName, adInfo.getAppName());
                                } else {
                                    downloadListener.onIdle();
                                }
                            } catch (Throwable throwable) {
                                KlevinManager.reportException(throwable);
                            }
                        }
                    });
                } catch (Throwable throwable) {
                    KlevinManager.reportException(throwable);
                }
            }
        });
    }

    @Override
    public void destroy() {
        // Drops both listeners and unregisters from download and report code. Click handlers stay
        // set on the views; they still track clicks and start downloads but no longer notify a
        // listener.
        interactionListener = null;
        DownloadManager.getInstance().removeListener(downloadStatusListener);
        ReportUtils.unregister(adInfo.getRequestId());
        downloadListener = null;
        ReportUtils.unregister(adInfo.getRequestId());
    }

    protected void cacheAd() {
        // On success the local file path goes to onLocalFileReady. On failure the error is an
        // image download error when image info exists and a video error otherwise; it goes to
        // onLoadError, then to the listener or the stored error fields.
        adInfo.cacheAd(new AdInfo.ICachedCallback() {
            @Override
            public void onCached(final AdInfo adInfo) {
                HandlerUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onLocalFileReady(adInfo.getCreativeLocalFile());
                        } catch (Throwable throwable) {
                            KlevinManager.reportException(throwable);
                        }
                    }
                });
            }

            @Override
            public void onFailed() {
                HandlerUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AdConstants error = adInfo.getImageInfo() != null ?
                                    AdConstants.AD_IMAGE_DOWNLOAD_ERROR : AdConstants.AD_VIDEO_DOWNLOAD_ERROR;
                            onLoadError(error.code, error.message);
                            if (interactionListener != null) {
                                interactionListener.onAdError(NativeAdBase.this, error.code, error.message);
                            } else {
                                // With no listener yet, the error is kept so
                                // registerAdInteractionViews can deliver it later.
                                errorCode = error.code;
                                errorMessage = error.message;
                            }
                        } catch (Throwable throwable) {
                            KlevinManager.reportException(throwable);
                        }
                    }
                });
            }
        });
    }

    protected boolean isExpired() {
        // Age is counted in whole seconds, truncated. A load 9,999 ms ago gives 9, so with an
        // expire time of 10 the ad is not yet expired; at 10,000 ms it is. A null adInfo counts as
        // not expired.
        return adInfo != null
                && (System.currentTimeMillis() - adInfo.getLoadTime()) / 1000L >= AdStrategyConfig.getInstance().getAdExpireTime();
    }

    protected void handleDetailClick(NativeAd nativeAd, View view) {
        // A subclass hook that runs before the listener; the base version does nothing.
        onBeforeDetailClick();
        if (interactionListener != null) {
            interactionListener.onDetailClick(nativeAd, view);
        }
    }

    protected void onBeforeDetailClick() {

    }

    /**
     * Download events are shared across ads, so each event is matched to this ad by comparing the
     * task's file name with the one derived from the ad's download URL. Matches are posted and
     * translated into calls on this ad's listener. While no listener is set, events change
     * nothing, including the deleted flag.
     */
    private final DownloadStatusListener downloadStatusListener = new DownloadStatusListener() {
        @Override
        public void onDownloadStatusChanged(final DownloadStatus status, final TaskInfo task) {
            if (task.fileName.equals(StringUtils.getFileName(adInfo.getDownloadUrl()))) {
                HandlerUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (downloadListener != null) {
                                if (status == DownloadStatus.PROGRESS) {
                                    downloadListener.onDownloadActive(task.totalBytes, task.currentBytes, task.fileName, adInfo.getAppName());
                                } else if (status == DownloadStatus.CREATE) {
                                    deleted = false;
                                } else if (status == DownloadStatus.COMPLETE) {
                                    downloadListener.onDownloadFinished(task.totalBytes, task.fileName, adInfo.getAppName());
                                } else if (status == DownloadStatus.PAUSE) {
                                    // A pause that follows a DELETE is hidden until a CREATE lets
                                    // pauses through again.
                                    if (!deleted) {
                                        downloadListener.onDownloadPaused(task.totalBytes, task.currentBytes, task.fileName, adInfo.getAppName());
                                    }
                                } else if (status == DownloadStatus.DELETE) {
                                    deleted = true;
                                    downloadListener.onIdle();
                                } else if (status == DownloadStatus.FAILED) {
                                    downloadListener.onDownloadFailed(task.totalBytes, task.currentBytes, task.fileName, adInfo.getAppName());
                                } else if (status == DownloadStatus.INSTALLED) {
                                    downloadListener.onInstalled(task.fileName, adInfo.getAppName());
                                } else if (status == DownloadStatus.START) {
                                    downloadListener.onDownloadStart(task.totalBytes, task.fileName, adInfo.getAppName());
                                }
                            }
                        } catch (Throwable throwable) {
                            KlevinManager.reportException(throwable);
                        }
                    }
                });
            }
        }
    };

    private final ReportUtils.Callback progressCallback = new ReportUtils.Callback() {
        @Override
        public void onStart() {
            // On start, progress is reported from zero up to the current play duration; onStop
            // needs no action here.
            progressReporter.reportProgressFrom(0L, getPlayDuration());
        }

        @Override
        public void onStop() {
        }
    };

    @Override
    public ComplianceInfo getComplianceInfo() {
        // A new object on each call whose getters read adInfo when they are called, not when the
        // object is made.
        return new ComplianceInfo() {
            @Override
            public String getDeveloperName() {
                return adInfo.getDeveloper();
            }

            @Override
            public String getAppVersion() {
                return adInfo.getAppVersion();
            }

            @Override
            public String getLastUpdateTime() {
                return adInfo.getAppUpdateTime();
            }

            @Override
            public String getPrivacyUrl() {
                return adInfo.getPrivacyPolicyUrl();
            }

            @Override
            public String getPermissionUrl() {
                return adInfo.getPermissionDescUrl();
            }
        };
    }

    protected void reportExposure(int width, int height) {
        // An expired ad reports nothing, not even onAdShow.
        if (isExpired()) {
            ARMLog.d("KLEVINSDK_nativeAd", "doReportExposureEvent, expire");
            return;
        }

        // Otherwise the steps run in order: a type-1 tracking event with the given size, progress
        // reporting whose callback sends the current play duration, the show_success report, and
        // onAdShow last.
        Map<String, Object> macro = new HashMap<>(4);
        macro.put("{IMP_EVENT_TYPE}", "ad_imp");
        macro.put("{AD_WIDTH}", width);
        macro.put("{AD_HEIGHT}", height);
        adInfo.trackingEvent(1, macro);
        progressReporter.startReporting(new ProgressReporter.ProgressCallback() {
            @Override
            public void onProgress() {
                progressReporter.reportProgress(getPlayDuration());
            }
        });
        EventReporter.report("NativeAD", adInfo.getRequestId(),
                "show_success", 0, "", "", 0, "",
                "success", position, 0);

        if (interactionListener != null) {
            interactionListener.onAdShow(this);
        }
    }

    @Override
    protected BaseAd getBaseAd() {
        return adTracker;
    }

    private void loadCachedCreative() {
        // A cache miss reaches onCreativeReady as an empty string, so subclasses must treat "" as
        // meaning there is no local file.
        adInfo.checkAdCache(new AdInfo.ICachedCallback() {
            @Override
            public void onCached(final AdInfo adInfo) {
                HandlerUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onCreativeReady(adInfo.getCreativeLocalFile());
                        } catch (Throwable throwable) {
                            KlevinManager.reportException(throwable);
                        }
                    }
                });
            }

            @Override
            public void onFailed() {
                HandlerUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onCreativeReady("");
                        } catch (Throwable throwable) {
                            KlevinManager.reportException(throwable);
                        }
                    }
                });
            }
        });
    }

    private void startApkDownload(Activity activity) {
        // The activity passed at registration, the download URL and the ad together build the
        // download info that ReportUtils.startDownload receives.
        ApkDownloadInfo apkDownloadInfo  = new ApkDownloadInfo.Builder(activity)
                .url(adInfo.getDownloadUrl())
                .adInfo(adInfo).build();
        ReportUtils.startDownload(apkDownloadInfo);
    }
}
