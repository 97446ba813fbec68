package com.tencent.klevin.ads.widget.video;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.nativ.view.MediaPlayerEvents.MediaPlayerListener;

/**
 * Web-based video ad player: controls playback, mute and visibility, and reports playback state through the
 * listeners set on it.
 */
public interface AdWebView {
    /**
     * Attaches the player to the given ad data and places it inside the container view.
     */
    void init(Context context, AdInfo info, ViewGroup adContainerView);

    /**
     * Builds the player view at this place and size in the container, in pixels.
     */
    void buildVideoView(int x, int y, int width, int height);

    /**
     * 获取视图
     *
     * @return 视图
     */
    View getView();

    void setPlayerListener(MediaPlayerListener listener);

    void setPlayCallback(PlayCallback callback);

    void setProgressListener(ProgressListener listener);

    void setPlayStateListener(PlayStateListener listener);

    /**
     * 设置是否自动播放
     *
     * @param playMode 1: plays by itself, 0: by itself on Wi-Fi only, any other: on a tap only
     */
    void setPlayMode(int playMode);

    /**
     * 播放开始
     */
    void play();

    /**
     * Plays when the play mode and the video's state allow it.
     */
    void tryPlay();

    /**
     * 播放暂停
     *
     * @param userPaused whether the user paused it, rather than the player being hidden
     */
    void pause(boolean userPaused);

    /**
     * 设置静音状态
     *
     * @param mute 是否静音
     */
    void setMute(boolean mute);

    boolean isMute();

    /**
     * 回收
     */
    void release();

    /**
     * 检查播放中
     *
     * @return 是否正在播放
     */
    boolean isPlaying();

    boolean isPaused();

    boolean isCompleted();

    /**
     * 检查视图是否可见
     *
     * @return 视图是否可见
     */
    boolean isVideoVisible();

    /**
     * 获取视频播放的时长
     *
     * @return 时间长度
     */
    long getPlayPosition();

    void showPlayControl();

    /**
     * 打开详情页
     */
    void openDetail();

    void onVideoDownloaded(String path);

    void onVideoDownloading();

    void onVideoDownloadFailed(int errorCode, String message);

    /**
     * Receives the current playback position and the total duration.
     */
    interface ProgressListener {
        void onProgress(long currentPosition, long duration);
    }

    /**
     * Reports the moment the player is shown and the moment it is hidden.
     */
    interface PlayCallback {
        void onShow();

        void onHide();
    }

    /**
     * What the player's user asks for: a play before the video is there, a click on the ad, full screen.
     */
    interface PlayStateListener {
        void onVideoNotReady();

        void onAdClick();

        void onFullScreenClick(boolean fullScreen);
    }
}
