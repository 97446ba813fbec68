/*
 * Shows a downloaded video creative as a native ad and reports its playback and exposure events.
 * The creative path comes in through onCreativeReady or onLocalFileReady, and onAdReady then tells
 * the listener and plays the video or shows a play button. getAdView builds a media view that
 * holds a video view with a controller overlay, and its attach and visibility callbacks start and
 * stop polling. Four self-reposting runnables on HandlerUtils poll play state (500 ms), progress
 * (1 s), impression and then exposure loss (200 ms each); each has a scheduled flag, so a second
 * schedule call does not post it again. When the detail page opens, the views pass to
 * NativeViewUtils, and several methods then act differently or do nothing.
 */
package com.tencent.klevin.ads.nativ;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.ad.NativeAd;
import com.tencent.klevin.ads.ad.NativeAdRequest;
import com.tencent.klevin.ads.ad.NativeImage;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.bean.AdVideoInfo;
import com.tencent.klevin.ads.nativ.view.CustomVideoView;
import com.tencent.klevin.ads.nativ.view.NativeAdDetailActivity;
import com.tencent.klevin.ads.nativ.view.NativeMediaView;
import com.tencent.klevin.ads.nativ.view.NativeViewUtils;
import com.tencent.klevin.ads.nativ.view.VideoControllerView;
import com.tencent.klevin.ads.nativ.view.MediaPlayerEvents;
import com.tencent.klevin.ads.nativ.view.ViewStatusListener;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.StringUtils;
import com.tencent.klevin.utils.ViewVisibilityUtils;
import com.tencent.klevin.utils.AdUtils;
import com.tencent.klevin.utils.FileUtils;
import com.tencent.klevin.utils.HandlerUtils;
import com.tencent.klevin.utils.NetworkUtils;
import com.tencent.klevin.utils.ClickThrottle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeVideoAd extends NativeAdBase {
    /**
     * Created in buildView and released and set to null in destroy, so most methods check it for
     * null first.
     */
    private CustomVideoView videoView;
    private VideoControllerView controllerView;
    /**
     * Only buildView sets this, so null here means the views have not been built yet.
     */
    private NativeMediaView mediaView;
    private NativeAd.VideoAdListener videoAdListener;
    /**
     * Set only after the file is confirmed to exist; while empty, playVideo, notifyCached and
     * hideLoading do nothing.
     */
    private String videoPath;
    // 1: playing, 2: paused, 3: completed
    private int playState;
    private boolean attachedToWindow;
    private boolean impressed;
    private boolean playStartReported;
    /**
     * False until the first playVideo. After that, each playVideo reports a resume, and pauseVideo
     * may report a pause.
     */
    private boolean resumeReported;
    /**
     * Makes sure onVideoCached fires at most once, whichever of the listener or the file arrives
     * first.
     */
    private boolean cacheNotified;
    /**
     * This and the next three flags are true while their runnable is posted; only the matching
     * cancel method clears them.
     */
    private boolean updateScheduled;
    private boolean progressScheduled;
    private boolean visibilityScheduled;
    private boolean exposureScheduled;
    /**
     * Set by checkRequest; when false, buildView shows a download tip on the controller.
     */
    private boolean autoDownloadAllowed;
    /**
     * Set when the creative URL was empty, which lets loadCachedCreative try caching again on a
     * detail click.
     */
    private boolean urlMissing;
    private boolean loadFailed;
    private int videoWidth;
    private int videoHeight;
    private String coverUrl;
    private NativeImage coverImage;
    private long posId;
    // 1: always, 0: only when the network type is 1, otherwise never
    private int autoPlayPolicy;

    /**
     * The play and replay buttons both call performAdClick on the media view. A button press takes
     * the same path as tapping the ad instead of starting playback directly.
     */
    private final VideoControllerView.ControllerListener controllerListener;
    /**
     * Ignores taps that ClickThrottle reports as too fast. Any exception is reported to
     * KlevinManager and not thrown back to the view.
     */
    private final com.tencent.klevin.ads.nativ.view.ClickListener clickListener;
    /**
     * Acts only when not already playing: it plays or shows the play button per policy, then
     * starts the update loop.
     */
    private final com.tencent.klevin.ads.nativ.view.ClickListener extraClickListener;
    private final Runnable updateRunnable;
    private final Runnable progressRunnable;
    private final Runnable visibilityRunnable;
    private final Runnable exposureRunnable;


    public NativeVideoAd(NativeAdRequest request,  AdInfo adInfo) {
        super(request, adInfo);
        autoPlayPolicy = 1;
        controllerListener = new VideoControllerView.ControllerListener() {
            @Override
            public void onPlayClicked() {
                if (mediaView != null) {
                    mediaView.performAdClick(mediaView);
                }

            }

            @Override
            public void onReplayClick() {
                if (mediaView != null) {
                    mediaView.performAdClick(mediaView);
                }

            }
        };
        clickListener = new com.tencent.klevin.ads.nativ.view.ClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!ClickThrottle.isFastClick()) {
                        NativeVideoAd.this.handleDetailClick(NativeVideoAd.this, v);
                    }
                } catch (Throwable throwable) {
                    KlevinManager.reportException(throwable);
                }

            }
        };
        extraClickListener = new com.tencent.klevin.ads.nativ.view.ClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (playState != 1) {
                        playOrShowControls();
                        scheduleUpdate();
                    }
                } catch (Throwable throwable) {
                    KlevinManager.reportException(throwable);
                }

            }
        };
        // While playing (1), pauses once the view is not visible enough. While paused (2), tries
        // autoplay again. Any other state cancels the loop; cancelUpdate also clears the flag, so
        // a later scheduleUpdate can restart it.
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    switch(playState) {
                        default:
                            cancelUpdate();
                            break;
                        case 1:
                            pauseIfHidden();
                            HandlerUtils.postDelayed(updateRunnable, 500L);
                            break;
                        case 2:
                            retryAutoPlay();
                            HandlerUtils.postDelayed(updateRunnable, 500L);
                    }
                } catch (Throwable throwable) {
                    KlevinManager.reportException(throwable);
                }
            }
        };
        // Reposts itself every second until cancelProgress removes it.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    updateProgress();
                    HandlerUtils.postDelayed(progressRunnable, 1000L);
                } catch (Throwable throwable) {
                    KlevinManager.reportException(throwable);
                }
            }
        };
        visibilityRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The repost comes before the check so that cancelVisibilityCheck inside
                    // checkImpression removes this pending post; posting after the check would
                    // keep the loop alive.
                    HandlerUtils.postDelayed(visibilityRunnable, 200L);
                    checkImpression();
                } catch (Throwable throwable) {
                    KlevinManager.reportException(throwable);
                }
            }
        };
        exposureRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Reposted first for the same reason: checkExposureLost cancels the post just
                    // made.
                    HandlerUtils.postDelayed(exposureRunnable, 200L);
                    checkExposureLost();
                } catch (Throwable throwable) {
                    KlevinManager.reportException(throwable);
                }
            }
        };
        mediaMode = 1002;
        // Width and height stay 0 without video info, and the cover fields stay null without cover
        // info.
        AdVideoInfo videoInfo = adInfo.getVideoInfo();
        if (videoInfo != null) {
            videoWidth = videoInfo.getWidth();
            videoHeight = videoInfo.getHeight();
            if (videoInfo.getCoverInfo() != null) {
                coverUrl = videoInfo.getCoverInfo().getUrl();
                coverImage = new NativeImage(videoInfo.getCoverInfo().getWidth(), videoInfo.getCoverInfo().getHeight(), videoInfo.getCoverInfo().getUrl());
            }

            ARMLog.d("KLEVINSDK_nativeAd", "native video ad title=" + getTitle());
        }

    }

    @Override
    public boolean checkRequest(NativeAdRequest request) {
        // A null request allows auto-download. An out-of-range policy becomes 0; for example 5
        // becomes 0 and returns true. Policy 1 is allowed only when the network type is 1. The
        // field and the return value always match.
        if (request == null) {
            autoDownloadAllowed = true;
            return true;
        } else {
            int autoDownloadPolicy = request.getAutoDownloadPolicy();
            if (autoDownloadPolicy < 0 || autoDownloadPolicy > 1) {
                autoDownloadPolicy = 0;
            }

            autoDownloadAllowed = autoDownloadPolicy == 0 || NetworkUtils.getNetworkType(KlevinSdk.getInstance().getContext()) == 1;
            return autoDownloadAllowed;
        }
    }

    @Override
    public void onCreativeReady(String creativeUrl) {
        // An empty URL fails nothing at once; it only marks the URL as missing for a later retry.
        if (!StringUtils.isEmpty(creativeUrl)) {
            onLocalFileReady(creativeUrl);
        } else {
            urlMissing = true;
        }

    }

    @Override
    public void onLocalFileReady(String path) {
        // A path that does not exist goes down the same failure path as onLoadError.
        if (!FileUtils.exists(path)) {
            ARMLog.e("KLEVINSDK_nativeAd", "handleAdLoaded file not exist, url: " + path);
            loadFailed = true;
            onLoadFailed();
        } else {
            videoPath = path;
            onAdReady();
        }

    }

    @Override
    public void onLoadError(int code, String msg) {
        ARMLog.e("KLEVINSDK_nativeAd", "handleAdLoadError err:" + code + " msg:" + msg);
        // The flag must be set before the call because onLoadFailed checks it. If the controller
        // does not exist yet, buildView calls onLoadFailed again later to show the error.
        loadFailed = true;
        onLoadFailed();
    }

    @Override
    public void reportSkip() {
        // The position is clamped to at least 0, and it is 0 when no view exists. It goes out as a
        // tracking event of type 5 with the skip type and the play duration.
        int currentPosition = 0;
        if (videoView != null) {
            currentPosition = Math.max(videoView.getCurrentPosition(), 0);
        }

        Map<String, Object> params = new HashMap<>(3);
        params.put("{SKIP_EVENT_TYPE}", 1);
        params.put("{PLAY_DURATION}", currentPosition);
        adInfo.trackingEvent(5, params);
    }

    @Override
    public long getPlayDuration() {
        // Unlike reportSkip, this returns the raw current position without clamping.
        return videoView != null ? (long)videoView.getCurrentPosition() : 0L;
    }

    @Override
    public List<NativeImage> getImageList() {
        // A video ad has no image list, so callers get null.
        return null;
    }

    @Override
    public View getAdView() {
        // buildView runs only once, so repeated calls return the same view until destroy sets it
        // to null.
        buildView();
        return mediaView;
    }

    @Override
    public int getAdViewWidth() {
        return videoWidth;
    }

    @Override
    public int getAdViewHeight() {
        return videoHeight;
    }

    @Override
    public void setMute(boolean mute) {
        // Does nothing before buildView; buildView itself mutes the new view.
        if (videoView != null) {
            if (mute) {
                videoView.mute();
            } else {
                videoView.unmute();
            }
        }

    }

    @Override
    public boolean isMute() {
        // Reports muted before the view exists, which matches the default that buildView applies.
        return videoView == null ? true : videoView.isMute();
    }

    @Override
    public void setAutoPlayPolicy(int policy) {
        // Values outside 0..2 fall back to 1; for example -1 becomes 1, while 2 is kept.
        if (policy < 0 || policy > 2) {
            policy = 1;
        }

        autoPlayPolicy = policy;
    }

    @Override
    public void destroy() {
        // Skipped entirely while the video view is in the detail page, so the views handed over
        // there are not released.
        if (!NativeViewUtils.isInDetailPage(videoView)) {
            super.destroy();
            cancelUpdate();
            cancelProgress();
            cancelVisibilityCheck();
            videoAdListener = null;
            if (videoView != null) {
                // The progress is read from the player before release and before the field is set
                // to null below.
                progressReporter.reportProgressFrom(0L, (long)videoView.getCurrentPosition());
            } else {
                progressReporter.stopReporting();
            }

            if (videoView != null) {
                videoView.release();
                videoView = null;
            }

            if (mediaView != null) {
                mediaView.removeAllViews();
                mediaView = null;
            }

            videoPath = null;
            cancelExposureCheck();
        }

    }

    @Override
    public void setVideoAdListener(NativeAd.VideoAdListener listener) {
        // Checking right away lets a listener set after the download still get onVideoCached once.
        videoAdListener = listener;
        notifyCached();
    }

    @Override
    public void onBeforeDetailClick() {
        // Nothing happens when AdUtils intercepts the click.
        if (!AdUtils.interceptClick(KlevinSdk.getInstance().getContext(), adInfo)) {
            // A media view already held by NativeViewUtils means a detail page is treated as open,
            // so this click is ignored.
            if (NativeViewUtils.getMediaView() != null) {
                ARMLog.d("KLEVINSDK_nativeAd", "click video too quick");
            } else if (videoView != null && controllerView != null) {
                if (playState != 1) {
                    // Makes sure playback is running before the views move to the detail page.
                    playVideo();
                }

                loadCachedCreative();
                controllerView.hidePlayButton();
                // Both views are taken out of mediaView before they are handed over, because an
                // Android view can have only one parent.
                mediaView.removeView(videoView);
                mediaView.removeView(controllerView);
                NativeViewUtils.setMediaView(mediaView);
                NativeViewUtils.setVideoView(videoView);
                NativeViewUtils.setControllerView(controllerView);
                // The detail page gets the shared controller listener, size, mute state and policy
                // through NativeViewUtils, and the ad, path and posId through the intent.
                NativeViewUtils.setControllerListener(controllerListener);
                NativeViewUtils.setVideoWidth(getAdViewWidth());
                NativeViewUtils.setVideoHeight(getAdViewHeight());
                NativeViewUtils.setMute(isMute());
                NativeViewUtils.setAutoPlayPolicy(autoPlayPolicy);
                Intent intent = new Intent();
                intent.setClass(KlevinSdk.getInstance().getContext(), NativeAdDetailActivity.class);
                intent.addFlags(268435456);
                intent.putExtra("adInfo", this.adInfo);
                intent.putExtra("path", this.videoPath);
                intent.putExtra("posId", this.posId);
                KlevinSdk.getInstance().getContext().startActivity(intent);
            } else {
                ARMLog.d("KLEVINSDK_nativeAd", "click video no VideoView");
            }
        }

    }

    private void loadCachedCreative() {
        // Caches again only when no file path exists and the URL had been missing.
        if (StringUtils.isEmpty(this.videoPath) && urlMissing) {
            if (controllerView != null) {
                controllerView.showLoading();
            }

            cacheAd();
        }

    }

    private void onAdReady() {
        // notifyCached runs first so the listener hears about the cache before any playback
        // starts.
        notifyCached();
        if (!isCompleted()) {
            // State 2 lets the update loop's paused branch retry autoplay later; a completed video
            // stays completed.
            markPaused();
        }

        hideLoading();
        if (isVisibleEnough()) {
            ARMLog.d("KLEVINSDK_nativeAd", "native video ad visible after downloaded, title=" + getTitle());
            // In the detail page it plays, then sets the state back to 2. Outside it, playback
            // follows the autoplay policy and the update loop starts.
            if (NativeViewUtils.isInDetailPage(videoView)) {
                playVideo();
                markPaused();
            } else {
                playOrShowControls();
                scheduleUpdate();
            }

            scheduleVisibilityCheck();
        } else if (attachedToWindow) {
            ARMLog.d("KLEVINSDK_nativeAd", "native video ad attached after downloaded, title=" + getTitle());
            scheduleUpdate();
            scheduleVisibilityCheck();
        }

    }

    private void onLoadFailed() {
        // Called both on failure and from buildView, so the error shows whether the failure comes
        // before or after the views exist.
        if (loadFailed) {
            if (controllerView != null) {
                controllerView.hidePlayButton();
                controllerView.showError();
            }

        }
    }

    private void notifyCached() {
        // All three conditions are needed. It is called from setVideoAdListener and onAdReady, so
        // it works whichever of the two happens first.
        if (videoAdListener != null && !StringUtils.isEmpty(videoPath) && !cacheNotified) {
            cacheNotified = true;
            videoAdListener.onVideoCached(this);
        }

    }

    private void hideLoading() {
        // buildView also calls this, so a view built after the download does not show the loading
        // spinner it just set.
        if (!StringUtils.isEmpty(videoPath) && controllerView != null) {
            controllerView.hideLoading();
        }

    }

    private void updateDownloadHint() {
        if (!autoDownloadAllowed && controllerView != null) {
            controllerView.showDownloadTip();
        }

    }

    private void buildView() {
        // The check on mediaView makes this run once. updateDownloadHint, hideLoading and
        // onLoadFailed below catch up the new controller with events that happened before it
        // existed.
        if (mediaView == null) {
            videoView = new CustomVideoView(KlevinSdk.getInstance().getContext());
            videoView.setDisableChangeControllerVisibility(true);
            videoView.setKeepScreenOn(true);
            setMute(true);
            videoView.setMediaPlayerListener(new MediaPlayerEvents.MediaPlayerListener() {
                @Override
                public void onPrepared() {
                    // onPrepared may run again, for example on replay; the flag keeps the start
                    // event to one report.
                    if (!playStartReported) {
                        playStartReported = true;
                        trackPlayEvent("ad_apk_play_start");
                    }

                    if (videoAdListener != null) {
                        videoAdListener.onVideoLoad(NativeVideoAd.this);
                    }

                }

                @Override
                public void onStart() {
                    // In the detail page, markPlaying does not set state 1.
                    markPlaying();
                    scheduleProgress();
                    if (videoAdListener != null) {
                        videoAdListener.onVideoStartPlay(NativeVideoAd.this);
                    }

                }

                @Override
                public void onCompletion() {
                    // On completion, progress is forced to 100 and the cover and play button
                    // return, so replay goes through controllerListener.
                    markCompleted();
                    cancelProgress();
                    controllerView.setProgress(100);
                    controllerView.showCover();
                    controllerView.showPlayButton();
                    trackPlayEvent("ad_apk_play_complete");
                    if (videoAdListener != null) {
                        videoAdListener.onVideoComplete(NativeVideoAd.this);
                    }

                }

                @Override
                public void onPause() {
                    if (videoAdListener != null) {
                        videoAdListener.onVideoPaused(NativeVideoAd.this);
                    }

                }

                @Override
                public void onError(int what, int extra) {
                    // Playback errors are only logged and forwarded; the play state is not
                    // changed.
                    ARMLog.e("KLEVINSDK_nativeAd", "native video ad play error, title=" + getTitle() + " what=" + what + " extra=" + extra);
                    if (videoAdListener != null) {
                        videoAdListener.onVideoError(what, extra);
                    }

                }

                @Override
                public void onBufferingStart() {
                }

                @Override
                public void onBufferingEnd() {
                }
            });
            controllerView = new VideoControllerView(KlevinSdk.getInstance().getContext());
            controllerView.setControllerListener(controllerListener);
            controllerView.setControlMode(0);
            controllerView.setKeepScreenOn(true);
            controllerView.setCoverUrl(coverUrl);
            controllerView.showLoading();
            videoView.setVideoController(controllerView);
            updateDownloadHint();
            hideLoading();
            onLoadFailed();
            mediaView = new NativeMediaView(KlevinSdk.getInstance().getContext());
            mediaView.addView(videoView, -1, -1);
            mediaView.addView(controllerView, -1, -1);
            mediaView.setMediaSize(videoWidth, videoHeight);
            mediaView.setViewStatusListener(new ViewStatusListener() {
                @Override
                public void onAttachedToWindow() {
                    // Attaching alone starts both the update and impression loops; isVisibleEnough
                    // then decides whether anything plays.
                    attachedToWindow = true;
                    ARMLog.d("KLEVINSDK_nativeAd", "native video ad attach to window, title=" + getTitle());
                    scheduleUpdate();
                    scheduleVisibilityCheck();
                }

                @Override
                public void onDetachedFromWindow() {
                    // Detaching stops polling and pauses; pauseVideo only marks the state when the
                    // view is in the detail page.
                    attachedToWindow = false;
                    cancelUpdate();
                    cancelVisibilityCheck();
                    pauseVideo();
                }

                @Override
                public void onWindowFocusChanged(boolean hasWindowFocus) {
                }

                @Override
                public void onWindowVisibilityChanged(int visibility) {
                    // Value 0 restarts polling. Any other value stops the update loop and pauses,
                    // but it keeps the impression check going in the detail page so an impression
                    // can still be recorded there.
                    if (visibility == 0) {
                        scheduleUpdate();
                        scheduleVisibilityCheck();
                    } else {
                        cancelUpdate();
                        if (!NativeViewUtils.isInDetailPage(videoView)) {
                            cancelVisibilityCheck();
                        }

                        pauseVideo();
                    }

                }

                @Override
                public void onTouchEvent(MotionEvent ev) {
                }
            });
            mediaView.setOnClickListener(clickListener);
            mediaView.setExtraOnClickListener(extraClickListener);
        }
    }

    private void setPlayState(int state) {
        playState = state;
    }

    private boolean isPaused() {
        return playState == 2;
    }

    private boolean isCompleted() {
        return playState == 3;
    }

    private void playVideo() {
        // Needs both a view and a path; otherwise it does nothing and the state is left as it was.
        if (videoView != null) {
            if (!StringUtils.isEmpty(videoPath)) {
                if (isCompleted()) {
                    controllerView.setProgress(0);
                }

                setPlayState(1);
                // The source is set only when the path differs, so a resume after a pause keeps
                // the current position.
                if (!videoPath.equals(videoView.getVideoPath())) {
                    videoView.setDataSource(videoPath);
                }

                videoView.start();
                // Reports a resume on every start except the first.
                if (resumeReported) {
                    trackPlayEvent("ad_apk_play_resume");
                }

                resumeReported = true;
                scheduleProgress();
                // Cover and controls are hidden 500 ms after start instead of right away.
                HandlerUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            controllerView.hideCover();
                            controllerView.hideControls();
                        } catch (Throwable throwable) {
                            KlevinManager.reportException(throwable);
                        }

                    }
                }, 500L);
                controllerView.hidePlayButton();
                ARMLog.d("KLEVINSDK_nativeAd", "native video ad play video, title=" + getTitle());
            }
        }
    }

    private void pauseVideo() {
        // In the detail page only state 2 is recorded and the player keeps running.
        if (NativeViewUtils.isInDetailPage(videoView)) {
            markPaused();
        } else {
            cancelProgress();
            if (videoView != null) {
                // A completed video stays in state 3, so the update loop stops and retryAutoPlay
                // will not restart it.
                if (!isCompleted()) {
                    // A pause is reported only on a change from not paused, and only after the
                    // first start.
                    if (!isPaused() && resumeReported) {
                        trackPlayEvent("ad_apk_play_pause");
                    }

                    setPlayState(2);
                }

                videoView.pause();
                ARMLog.d("KLEVINSDK_nativeAd", "native video ad pause video, title=" + getTitle());
            }
        }
    }

    private void markPlaying() {
        // In the detail page the state only moves from completed to paused; outside it, the state
        // becomes playing.
        if (NativeViewUtils.isInDetailPage(videoView)) {
            if (isCompleted()) {
                markPaused();
            }

        } else {
            setPlayState(1);
        }
    }

    private void markCompleted() {
        setPlayState(3);
    }

    private void markPaused() {
        setPlayState(2);
    }

    private boolean isVisibleEnough() {
        // Used for autoplay and pausing; checkImpression calls the same helper with 0.9 in place
        // of 0.001.
        return ViewVisibilityUtils.isVisible(KlevinSdk.getInstance().getContext(), videoView, 50, 0.001, true);
    }

    private boolean shouldAutoPlay() {
        // Policy 1 always plays and policy 0 plays only on network type 1. Any other value, such
        // as 2, shows the play button instead.
        if (autoPlayPolicy == 1) {
            return true;
        } else {
            return autoPlayPolicy == 0 && NetworkUtils.getNetworkType(KlevinSdk.getInstance().getContext()) == 1;
        }
    }

    private void scheduleUpdate() {
        // Attach, visibility changes and clicks can all ask for the loop; the flag keeps it to one
        // pending post.
        if (!updateScheduled) {
            updateScheduled = true;
            HandlerUtils.postDelayed(updateRunnable, 500L);
        }

    }

    private void cancelUpdate() {
        HandlerUtils.removeCallbacks(updateRunnable);
        updateScheduled = false;
    }

    private void scheduleProgress() {
        if (!progressScheduled) {
            progressScheduled = true;
            HandlerUtils.postDelayed(progressRunnable, 1000L);
        }

    }

    private void cancelProgress() {
        HandlerUtils.removeCallbacks(progressRunnable);
        progressScheduled = false;
    }

    private void scheduleVisibilityCheck() {
        if (!visibilityScheduled) {
            visibilityScheduled = true;
            HandlerUtils.postDelayed(visibilityRunnable, 200L);
        }

    }

    private void cancelVisibilityCheck() {
        HandlerUtils.removeCallbacks(visibilityRunnable);
        visibilityScheduled = false;
    }

    private void retryAutoPlay() {
        // Used while paused. Depending on the policy, this may only show the play button.
        if (isVisibleEnough() && !isCompleted()) {
            playOrShowControls();
        }

    }

    private void pauseIfHidden() {
        if (!isVisibleEnough()) {
            pauseVideo();
        }

    }

    private void playOrShowControls() {
        if (shouldAutoPlay()) {
            // The play button is shown only when autoplay is not allowed and a controller exists.
            playVideo();
        } else if (controllerView != null) {
            controllerView.showPlayButton();
        }

    }

    private void updateProgress() {
        int position = videoView.getCurrentPosition();
        int duration = videoView.getDuration();
        // Negative positions and a zero duration are skipped. The result is an int percentage:
        // position 7500 with duration 30000 gives 750000 / 30000 = 25. The product stays within
        // int only while the position is below about 21,474,836 ms.
        if (position >= 0 && duration > 0) {
            int progress = position * 100 / duration;
            controllerView.setProgress(progress);
            reportQuarterProgress(position, duration);
            if (videoAdListener != null) {
                videoAdListener.onProgressUpdate(position, duration);
            }

        }
    }

    private void checkImpression() {
        // Reported at most once; after that, any call just stops this loop.
        if (impressed) {
            cancelVisibilityCheck();
        } else if (mediaView != null && videoView != null) {
            // Counts as an impression when the helper passes with 0.9 or when the view is in the
            // detail page. The loop then switches from impression polling to exposure-loss
            // polling.
            if (ViewVisibilityUtils.isVisible(KlevinSdk.getInstance().getContext(), videoView, 50, 0.9, true) || NativeViewUtils.isInDetailPage(videoView)) {
                reportExposure(videoView.getWidth(), videoView.getHeight());
                impressed = true;
                cancelVisibilityCheck();
                scheduleExposureCheck();
            }

        }
    }

    private void reportQuarterProgress(int position, int duration) {
        // a quarter of the duration (milliseconds) expressed in seconds
        int quarterSeconds = duration / 4000;
        int halfSeconds = quarterSeconds * 2;
        int threeQuarterSeconds = quarterSeconds * 3;
        int currentSeconds = position / 1000;
        if (currentSeconds == quarterSeconds) {
            trackPlayEvent("ad_apk_play_one_quarter");
        }

        if (currentSeconds == halfSeconds) {
            trackPlayEvent("ad_apk_play_one_half");
        }

        if (currentSeconds == threeQuarterSeconds) {
            trackPlayEvent("ad_apk_play_three_quarter");
        }

    }

    private void scheduleExposureCheck() {
        // Only checkImpression calls this, after the single impression, so exposure-loss polling
        // starts at most once per impression.
        if (!exposureScheduled) {
            exposureScheduled = true;
            HandlerUtils.postDelayed(exposureRunnable, 200L);
        }

    }

    private void cancelExposureCheck() {
        HandlerUtils.removeCallbacks(exposureRunnable);
        exposureScheduled = false;
    }

    private void checkExposureLost() {
        // Uses the same 0.9 check as the impression. When the view drops below it outside the
        // detail page, progress from 0 to the current position is reported and polling ends.
        if (!ViewVisibilityUtils.isVisible(KlevinSdk.getInstance().getContext(), videoView, 50, 0.9, true) && !NativeViewUtils.isInDetailPage(videoView)) {
            if (videoView != null) {
                progressReporter.reportProgressFrom(0L, (long)videoView.getCurrentPosition());
            } else {
                progressReporter.stopReporting();
            }

            cancelExposureCheck();
        }

    }

    private void trackPlayEvent(String playEventType) {
        // Play events go out as tracking event type 6, with the event name as the only parameter.
        Map<String, Object> params = new HashMap<>(1);
        params.put("{PLAY_EVENT_TYPE}", playEventType);
        adInfo.trackingEvent(6, params);
    }
}
