/*
 * Hosts an ad's video in a media view and drives its playback from download, window and visibility
 * events. buildVideoView creates a CustomVideoView plus a VideoControllerView inside a
 * NativeMediaView; nothing plays until onVideoDownloaded supplies an existing local file path. Two
 * self-reposting handler loops share the playState field: a 500 ms visibility loop pauses playback
 * off screen and resumes it on screen, and a 1000 ms progress loop updates the controller bar, the
 * progress listener and the quartile tracking. init must run before buildVideoView, because view
 * creation reads videoInfo; openDetail hands the live views to NativeViewUtils and opens the
 * detail activity.
 */
package com.tencent.klevin.ads.widget.video;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.bean.AdVideoInfo;
import com.tencent.klevin.ads.nativ.view.ClickListener;
import com.tencent.klevin.ads.nativ.view.CustomVideoView;
import com.tencent.klevin.ads.nativ.view.MediaPlayerEvents;
import com.tencent.klevin.ads.nativ.view.NativeAdDetailActivity;
import com.tencent.klevin.ads.nativ.view.NativeMediaView;
import com.tencent.klevin.ads.nativ.view.NativeViewUtils;
import com.tencent.klevin.ads.nativ.view.VideoControllerView;
import com.tencent.klevin.ads.nativ.view.ViewStatusListener;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.AdUtils;
import com.tencent.klevin.utils.FileUtils;
import com.tencent.klevin.utils.HandlerUtils;
import com.tencent.klevin.utils.NetworkUtils;
import com.tencent.klevin.utils.StringUtils;
import com.tencent.klevin.utils.ViewVisibilityUtils;

import java.util.HashMap;
import java.util.Map;

public class NativeVideoPresenter implements AdWebView {

    private static final String TAG = "KLEVINSDK_webAd";

    private Context context;
    private AdInfo adInfo;
    private AdVideoInfo videoInfo;
    private String videoPath;

    private PlayCallback videoLifecycleListener;
    private MediaPlayerEvents.MediaPlayerListener mediaPlayerListener;
    private ProgressListener progressListener;
    private PlayStateListener clickListener;

    private NativeMediaView mediaView;
    private CustomVideoView videoView;
    private VideoControllerView controllerView;

    // 1: playing, 2 and 3: paused, 4: completed
    private int playState;
    // 1: always autoplay, 0: depends on network type, other: never
    private int playMode = 1;

    /**
     * Set when the download is reported failed or its file is missing; showDownloadError checks it
     * before replacing the controls with the error state.
     */
    private boolean downloadFailed;
    /**
     * Tracks whether the media view is in a window, so handleDownloaded can start the visibility
     * loop for an attached but off-screen view.
     */
    private boolean attached;
    /**
     * Guards against posting controlRunnable twice; cleared only by stopVisibilityCheck.
     */
    private boolean controlUpdateScheduled;
    /**
     * Guards against posting progressRunnable twice; cleared only by stopProgressUpdate.
     */
    private boolean progressUpdateScheduled;
    private boolean controllerEnabled = true;
    /**
     * Mute preference kept while no video view exists and applied when one is created; starts
     * muted.
     */
    private boolean muted = true;

    /**
     * Receives button events from the controller view and is also handed to NativeViewUtils in
     * openDetail.
     */
    private final VideoControllerView.ControllerListener controllerListener = new VideoControllerView.ControllerListener() {
        @Override
        public void onFullScreenClicked() {
            // startVisibilityCheck is a no-op if the loop is already scheduled, so this only
            // restarts a loop that had stopped.
            if (isVideoVisible()) {
                startVisibilityCheck();
            }
            notifyFullScreenClick();
        }

        @Override
        public void onPlayClicked() {
            // Handles only the case where the file is not yet downloaded: it shows the spinner and
            // tells the listener the video is not ready.
            if (StringUtils.isEmpty(videoPath)) {
                if (controllerView != null) {
                    controllerView.showLoading();
                }
                if (clickListener != null) {
                    clickListener.onVideoNotReady();
                }
            }
        }
    };

    /**
     * Reposts itself every 1000 ms until stopProgressUpdate removes it; the repost sits inside the
     * try, so an exception ends the loop after reporting.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
                try {
                    updateProgress();
                    HandlerUtils.postDelayed(NativeVideoPresenter.this.progressRunnable, 1000);
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
        }
    };

    /**
     * Visibility loop, polled every 500 ms. Only states 1 and 2 repost. States 3 (user pause), 4
     * (completed) and the initial 0 stop the loop, so a user pause is not undone by coming back on
     * screen.
     */
    private final Runnable controlRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                switch (playState) {
                    case 1:
                        // playing
                        pauseIfInvisible();
                        HandlerUtils.postDelayed(NativeVideoPresenter.this.controlRunnable, 500);
                        break;
                    case 2:
                        // paused
                        resumeIfVisible();
                        HandlerUtils.postDelayed(NativeVideoPresenter.this.controlRunnable, 500);
                        break;
                    case 3:
                    case 4:
                    default:
                        stopVisibilityCheck();
                        break;
                }
            } catch (Throwable e) {
                KlevinManager.reportException(e);
            }
        }
    };

    /**
     * Only stores its inputs; the parent view is not used here.
     */
    @Override
    public void init(Context context, AdInfo adInfo, ViewGroup parent) {
        this.context = context;
        this.adInfo = adInfo;
        if (this.adInfo != null) {
            this.videoInfo = this.adInfo.getVideoInfo();
        }
    }

    @Override
    public void setPlayCallback(PlayCallback videoLifecycleListener) {
        this.videoLifecycleListener = videoLifecycleListener;
    }

    @Override
    public void setPlayerListener(MediaPlayerEvents.MediaPlayerListener mediaPlayerListener) {
        this.mediaPlayerListener = mediaPlayerListener;
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void setPlayStateListener(PlayStateListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * x and y are only logged; the view size comes from videoInfo instead.
     */
    @Override
    public void buildVideoView(int x, int y, int width, int height) {
        ARMLog.d(TAG, "buildVideoView x: " + x + ", y: " + y + ", width: " + width + ", height: " + height);
        createVideoView();
        updateVideoSize();
        setVideoSource();
    }

    /**
     * Idempotent: a second buildVideoView reuses the existing views and only reapplies size and
     * source.
     */
    private void createVideoView() {
        // the video view is created already
        if (this.mediaView != null) {
            return;
        }

        this.videoView = new CustomVideoView(this.context);
        this.videoView.setDisableChangeControllerVisibility(true);
        this.videoView.setKeepScreenOn(true);
        // Applies the stored preference now that videoView exists; setMute returns early while it
        // is null.
        setMute(this.muted);
        this.videoView.setMediaPlayerListener(new MediaPlayerEvents.MediaPlayerListener() {
            @Override
            public void onPrepared() {
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onPrepared();
                }
            }

            @Override
            public void onStart() {
                onPlayStarted();
                startProgressUpdate();
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onStart();
                }
            }

            @Override
            public void onCompletion() {
                onPlayCompleted();
                stopProgressUpdate();
                if (controllerView != null) {
                    controllerView.setProgress(100);
                    controllerView.showCover();
                    controllerView.showPlayButton();
                }
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onCompletion();
                }
            }

            @Override
            public void onError(int what, int extra) {
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onError(what, extra);
                }
            }

            @Override
            public void onPause() {
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onPause();
                }
            }

            @Override
            public void onBufferingStart() {
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onBufferingStart();
                }
            }

            @Override
            public void onBufferingEnd() {
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onBufferingEnd();
                }
            }
        });

        this.controllerView = new VideoControllerView(this.context);
        this.controllerView.setControllerListener(this.controllerListener);
        this.controllerView.setControlMode(0);
        this.controllerView.setKeepScreenOn(true);
        // videoInfo is read without a null check here, so init must have set it.
        AdVideoInfo.CoverInfo coverInfo = videoInfo.getCoverInfo();
        if (coverInfo != null) {
            this.controllerView.setCoverUrl(coverInfo.getUrl());
        }
        this.controllerView.showLoading();
        this.videoView.setVideoController(this.controllerView);
        this.controllerView.initViews();
        // Run back to back, these leave the spinner shown when no path exists and hidden when one
        // does, and controllerEnabled ends false. showDownloadError then shows the error only if a
        // failure was already recorded.
        showWaiting();
        hideWaiting();
        showDownloadError();

        this.mediaView = new NativeMediaView(context);
        // The controller is added after the video so it is drawn above it; -1 is MATCH_PARENT for
        // both.
        this.mediaView.addView(this.videoView, -1, -1);
        this.mediaView.addView(this.controllerView, -1, -1);
        this.mediaView.setMediaSize(videoInfo.getWidth(), videoInfo.getHeight());
        this.mediaView.setViewStatusListener(new ViewStatusListener() {
            @Override
            public void onAttachedToWindow() {
                attached = true;
                ARMLog.d(TAG, "native video ad attach to window");
                // Before the download finishes, attaching does nothing more; handleDownloaded
                // later starts the loop through the attached flag.
                if (!StringUtils.isEmpty(videoPath)) {
                    startVisibilityCheck();
                    notifyShow();
                }
            }

            @Override
            public void onDetachedFromWindow() {
                attached = false;
                stopVisibilityCheck();
                notifyHide();
                // Passing false stores state 2 rather than 3, so the visibility loop can resume
                // playback after a later reattach.
                pause(false);
            }

            @Override
            public void onWindowFocusChanged(boolean windowVisibility) {

            }

            @Override
            public void onWindowVisibilityChanged(int visibility) {
                // Any other case, including visible but not yet downloaded, stops the loop and
                // pauses.
                if (visibility == View.VISIBLE && !StringUtils.isEmpty(videoPath)) {
                    startVisibilityCheck();
                    notifyShow();
                } else {
                    stopVisibilityCheck();
                    notifyHide();
                    pause(false);
                }
            }

            @Override
            public void onTouchEvent(MotionEvent event) {

            }
        });
        this.mediaView.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    notifyAdClick();
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }

    /**
     * Hides the spinner only once a local path exists; the flag is cleared either way.
     */
    private void hideWaiting() {
        if (!StringUtils.isEmpty(videoPath)) {
            if (controllerView != null) {
                controllerView.hideLoading();
            }
        }
        controllerEnabled = false;
    }

    private void showWaiting() {
        if (StringUtils.isEmpty(videoPath)) {
            if (controllerView != null) {
                controllerView.showLoading();
            }
        }
        controllerEnabled = true;
    }

    private void showDownloadError() {
        // Only acts after onVideoDownloaded saw a missing file or onVideoDownloadFailed was called.
        if (!downloadFailed) {
            return;
        }

        if (controllerView != null) {
            controllerView.hidePlayButton();
            controllerView.showError();
        }
    }

    @Override
    public View getView() {
        return this.mediaView;
    }

    public int getVideoWidth() {
        if (this.videoView != null) {
            return this.videoView.getWidth();
        }
        return 0;
    }

    public int getVideoHeight() {
        if (this.videoView != null) {
            return this.videoView.getHeight();
        }
        return 0;
    }

    @Override
    public long getPlayPosition() {
        if (this.videoView != null) {
            return this.videoView.getCurrentPosition();
        }
        return 0;
    }

    private void updateVideoSize() {
        if (this.videoView != null && videoInfo != null) {
            this.videoView.setVideoSize(videoInfo.getWidth(), videoInfo.getHeight());
        }
    }

    /**
     * Points the player at the remote URL; play() swaps in the local file once one is known.
     */
    private void setVideoSource() {
        if (this.videoView != null && videoInfo != null) {
            this.videoView.setDataSource(videoInfo.getUrl());
        }
    }

    /**
     * Returns early until a downloaded path exists, so calls before the download have no effect.
     */
    @Override
    public void play() {
        if (this.videoView == null || StringUtils.isEmpty(this.videoPath)) {
            return;
        }
        // Resetting the bar after completion makes a replay start from 0 instead of 100.
        if (isCompleted()) {
            if (this.controllerView != null) {
                this.controllerView.setProgress(0);
            }
        }
        // State is set before start() so isPlaying already holds when player callbacks fire.
        setPlayState(1);
        // Comparing paths avoids resetting the source, and so restarting, while the same file is
        // loaded.
        if (!this.videoPath.equals(this.videoView.getVideoPath())) {
            this.videoView.setDataSource(this.videoPath);
        }
        this.videoView.start();
        startProgressUpdate();
        ARMLog.d(TAG, "native video ad play video, url: " + videoInfo.getUrl());
        // Cover and spinner are hidden 500 ms later rather than at once, keeping them over the
        // view while the player begins rendering.
        HandlerUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (NativeVideoPresenter.this.controllerView != null) {
                        NativeVideoPresenter.this.controllerView.hideCover();
                        NativeVideoPresenter.this.controllerView.hideLoading();
                    }
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        }, 500);
        if (this.controllerView != null) {
            this.controllerView.hidePlayButton();
        }
    }

    @Override
    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    /**
     * In the detail page this only records state 2 and returns, leaving the player and the
     * progress loop running. Elsewhere a completed video keeps state 4, so isCompleted stays true
     * and the visibility loop stops.
     */
    @Override
    public void pause(boolean userPaused) {
        if (NativeViewUtils.isInDetailPage(this.videoView)) {
            setPaused();
            return;
        }
        stopProgressUpdate();
        if (this.videoView == null) {
            return;
        }

        if (!isCompleted()) {
            setPlayState(userPaused ? 3 : 2);
        }
        this.videoView.pause();
        ARMLog.d(TAG, "native video ad pause video");
    }

    @Override
    public void setMute(boolean muted) {
        this.muted = muted;
        if (this.videoView == null) {
            return;
        }
        if (muted) {
            this.videoView.mute();
        } else {
            this.videoView.unmute();
        }
    }

    @Override
    public boolean isMute() {
        if (this.videoView == null) {
            return this.muted;
        }
        // Once the view exists its own mute state is reported, not the stored field.
        return this.videoView.isMute();
    }

    /**
     * Clearing videoPath makes later play() calls return early. notifyHide is posted, so onHide
     * runs after release has returned.
     */
    @Override
    public void release() {
        stopVisibilityCheck();
        stopProgressUpdate();
        notifyHide();
        if (this.videoView != null) {
            this.videoView.release();
            this.videoView = null;
        }
        if (this.mediaView != null) {
            this.mediaView.removeAllViews();
            this.mediaView = null;
        }
        this.videoPath = null;
    }

    private void setPlayState(int playState) {
        this.playState = playState;
    }

    /**
     * In the detail page a start after completion is recorded as paused (4 becomes 2); otherwise
     * the current state is kept. Outside it every start becomes state 1.
     */
    private void onPlayStarted() {
        if (NativeViewUtils.isInDetailPage(this.videoView)) {
            if (isCompleted()) {
                setPaused();
            }
        } else {
            setPlayState(1);
        }
    }

    private void onPlayCompleted() {
        setPlayState(4);
    }

    private void setPaused() {
        setPlayState(2);
    }

    @Override
    public boolean isPlaying() {
        return this.playState == 1;
    }

    /**
     * Both user pauses (3) and automatic pauses (2) count as paused.
     */
    @Override
    public boolean isPaused() {
        return this.playState == 2 || this.playState == 3;
    }

    @Override
    public boolean isCompleted() {
        return this.playState == 4;
    }

    @Override
    public boolean isVideoVisible() {
        return ViewVisibilityUtils.isVisible(KlevinSdk.getInstance().getContext(), this.videoView, 50, 0.001, true);
    }

    @Override
    public void showPlayControl() {
        if (controllerView != null) {
            controllerView.showPlayButton();
        }
    }

    /**
     * Mode 1 always allows autoplay, mode 0 only when NetworkUtils reports type 1, and any other
     * value never does.
     */
    public boolean canAutoPlay() {
        if (this.playMode == 1) {
            return true;
        }
        if (this.playMode == 0) {
            return NetworkUtils.getNetworkType(KlevinSdk.getInstance().getContext()) == 1;
        }
        return false;
    }

    private void startVisibilityCheck() {
        if (this.controlUpdateScheduled) {
            return;
        }
        this.controlUpdateScheduled = true;
        // The first check runs 500 ms after the start, not immediately.
        HandlerUtils.postDelayed(this.controlRunnable, 500);
    }

    private void stopVisibilityCheck() {
        HandlerUtils.removeCallbacks(this.controlRunnable);
        this.controlUpdateScheduled = false;
    }

    private void startProgressUpdate() {
        if (this.progressUpdateScheduled) {
            return;
        }
        this.progressUpdateScheduled = true;
        HandlerUtils.postDelayed(this.progressRunnable, 1000);
    }

    private void stopProgressUpdate() {
        HandlerUtils.removeCallbacks(this.progressRunnable);
        this.progressUpdateScheduled = false;
    }

    /**
     * A completed video is not restarted by coming back into view.
     */
    private void resumeIfVisible() {
        if (isVideoVisible() && !isCompleted()) {
            tryPlay();
        }
    }

    private void pauseIfInvisible() {
        if (!isVideoVisible()) {
            pause(false);
        }
    }

    /**
     * When autoplay is not allowed, the play button is shown so the user can start it.
     */
    @Override
    public void tryPlay() {
        if (canAutoPlay()) {
            play();
        } else {
            if (controllerView != null) {
                controllerView.showPlayButton();
            }
        }
    }

    /**
     * For example, position 7500 ms of 30000 ms gives 7500 * 100 / 30000 = 25. A negative position
     * or a zero duration skips the whole update, listener included.
     */
    private void updateProgress() {
        if (this.videoView == null || this.controllerView == null) {
            return;
        }
        int currentPosition = this.videoView.getCurrentPosition();
        int totalDuration = this.videoView.getDuration();
        if (currentPosition >= 0 && totalDuration > 0) {
            int progress = currentPosition * 100 / totalDuration;
            this.controllerView.setProgress(progress);
            trackPlayProgress(currentPosition, totalDuration);
            if (this.progressListener != null) {
                this.progressListener.onProgress(currentPosition, totalDuration);
            }
        }
    }

    /**
     * Marks are whole seconds: with 30000 ms they are 30000 / 4000 = 7, then 14 and 21, and
     * position 7500 ms gives second 7, which sends the quarter event. Matching is on the exact
     * second with no record of events already sent, and under 4000 ms all three marks are 0.
     */
    private void trackPlayProgress(int currentPosition, int totalDuration) {
        int firstQuart = totalDuration / (1000 * 4);
        int half = firstQuart * 2;
        int quart = firstQuart * 3;
        int seconds = currentPosition / 1000;
        if (seconds == firstQuart) {
            trackPlayEvent("ad_apk_play_one_quarter");
        }
        if (seconds == half) {
            trackPlayEvent("ad_apk_play_one_half");
        }
        if (seconds == quart) {
            trackPlayEvent("ad_apk_play_three_quarter");
        }
    }

    /**
     * Only an existing file is accepted; a missing one is handled like a failed download.
     */
    @Override
    public void onVideoDownloaded(String path) {
        if (!FileUtils.exists(path)) {
            ARMLog.e(TAG, "handle video download failed, file not exist, url: " + path);
            downloadFailed = true;
            showDownloadError();
        } else {
            this.videoPath = path;
            handleDownloaded();
        }
    }

    private void handleDownloaded() {
        // Marking the video paused lets the visibility loop's state-2 branch resume it; a
        // completed video keeps state 4.
        if (!isCompleted()) {
            setPaused();
        }
        hideWaiting();
        if (isVideoVisible()) {
            ARMLog.d(TAG, "native video ad visible after downloaded, title=" + getTitle());
            // In the detail page it plays and is then only marked paused, so the detail page's own
            // pause handling applies.
            if (NativeViewUtils.isInDetailPage(this.videoView)) {
                play();
                setPaused();
            } else {
                tryPlay();
                startVisibilityCheck();
            }
            notifyShow();
        } else if (this.attached) {
            ARMLog.d(TAG, "native video ad attached after downloaded, title=" + getTitle());
            startVisibilityCheck();
            notifyShow();
        }
    }

    private String getTitle() {
        if (adInfo != null && adInfo.getICardInfo() != null) {
            return adInfo.getICardInfo().getTitle();
        }
        return null;
    }

    @Override
    public void onVideoDownloading() {
        if (this.controllerView != null) {
            this.controllerView.showLoading();
        }
    }

    @Override
    public void onVideoDownloadFailed(int errorCode, String message) {
        downloadFailed = true;
        showDownloadError();
    }

    /**
     * Queued through HandlerUtils.post rather than called inline; exceptions from the listener are
     * reported, not thrown.
     */
    private void notifyShow() {
        HandlerUtils.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (NativeVideoPresenter.this.videoLifecycleListener != null) {
                        NativeVideoPresenter.this.videoLifecycleListener.onShow();
                    }
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }

    private void notifyHide() {
        HandlerUtils.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (NativeVideoPresenter.this.videoLifecycleListener != null) {
                        NativeVideoPresenter.this.videoLifecycleListener.onHide();
                    }
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }

    private void notifyAdClick() {
        if (this.clickListener != null) {
            this.clickListener.onAdClick();
        }
    }

    /**
     * Reports the view's current full-screen state, or false when there is no video view.
     */
    private void notifyFullScreenClick() {
        boolean isFullScreen = this.videoView != null && this.videoView.isFullScreen();
        if (this.clickListener != null) {
            this.clickListener.onFullScreenClick(isFullScreen);
        }
    }

    /**
     * Stops if AdUtils.interceptClick handles the click. Otherwise it makes sure playback runs,
     * detaches the video and controller views from mediaView and passes them, with size, mute and
     * play mode, through NativeViewUtils setters before starting NativeAdDetailActivity.
     */
    @Override
    public void openDetail() {
        if (AdUtils.interceptClick(KlevinSdk.getInstance().getContext(), this.adInfo)) {
            return;
        }

        if (this.playState != 1) {
            play();
        }
        if (this.controllerView != null) {
            this.controllerView.hidePlayButton();
        }
        // transfer to detail activity
        if (this.mediaView != null) {
            // The views are removed so they can be given a new parent; a view can have only one
            // parent.
            this.mediaView.removeView(this.videoView);
            this.mediaView.removeView(this.controllerView);
        }
        NativeViewUtils.setMediaView(this.mediaView);
        NativeViewUtils.setVideoView(this.videoView);
        NativeViewUtils.setControllerView(this.controllerView);
        NativeViewUtils.setControllerListener(this.controllerListener);

        NativeViewUtils.setVideoWidth(getVideoWidth());
        NativeViewUtils.setVideoHeight(getVideoHeight());
        NativeViewUtils.setMute(isMute());
        NativeViewUtils.setAutoPlayPolicy(playMode);

        Intent intent = new Intent();
        intent.setClass(KlevinSdk.getInstance().getContext(), NativeAdDetailActivity.class);
        // NEW_TASK lets startActivity work when the SDK context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("adInfo", this.adInfo);
        // The path stays null until a download succeeds, so the detail activity may receive null.
        intent.putExtra("path", this.videoPath);

        KlevinSdk.getInstance().getContext().startActivity(intent);
    }

    /**
     * Only the {PLAY_EVENT_TYPE} macro is filled in; adInfo must be non-null here.
     */
    private void trackPlayEvent(String eventType) {
        Map<String, Object> macroReplace = new HashMap<>(1);
        macroReplace.put("{PLAY_EVENT_TYPE}", eventType);
        this.adInfo.trackingEvent(6, macroReplace);
    }
}
