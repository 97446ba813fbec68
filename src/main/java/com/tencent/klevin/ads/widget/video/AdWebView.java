package com.tencent.klevin.ads.widget.video;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.nativ.view.player.MediaPlayerListener;

/**
 * Web-based video ad player: controls playback, mute and visibility, pushes events to page scripts
 * and reports playback state through the listeners set on it.
 */
public interface AdWebView {
    /**
     * 设置可见性
     *
     * @param visibility GONE or VISIBLE
     */
    void setVisibility(int visibility);

    /**
     * 获取视图
     *
     * @return 视图
     */
    View getView();

    /**
     * 设置静音状态
     *
     * @param mute 是否静音
     */
    void setMuted(boolean mute);

    /**
     * 设置是否自动播放
     *
     * @param autoPlay 是否能够自动播放
     */
    void setAutoPlay(boolean autoPlay);

    /**
     * 加载url
     *
     * @param url url链接
     */
    void loadUrl(String url);

    /**
     * 通知js
     *
     * @param style 事件类型
     * @param msg   事件内容
     */
    void notifyJs(int style, String msg);

    /**
     * 是否资源加载完毕
     *
     * @return 是否加载完毕
     */
    boolean isLoaded();

    /**
     * 播放暂停
     */
    void pause();

    /**
     * 播放开始
     */
    void resume();

    /**
     * 重置
     */
    void reset();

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

    /**
     * 检查全屏播放中
     *
     * @return 是否全屏播放
     */
    boolean isFullScreen();

    /**
     * 获取视频播放的时长
     *
     * @return 时间长度
     */
    long getDuration();

    /**
     * 检查是否可以开始播放
     *
     * @return 是否就绪
     */
    boolean isReady();

    /**
     * 检查视图是否可见
     *
     * @return 视图是否可见
     */
    boolean isVisible();

    /**
     * Called when the page holding the player is hidden.
     */
    void onPageHide();

    /**
     * Called when the page holding the player becomes visible again.
     */
    void onPageShow();

    /**
     * Attaches the player to the given ad data and places it inside the container view.
     */
    void bind(Context context, AdInfo info, ViewGroup adContainerView);

    /**
     * Sets the player view's margins, in the order left, top, right, bottom.
     */
    void setMargins(int left, int top, int right, int bottom);

    void setMediaPlayerListener(MediaPlayerListener listener);

    void setPlayCallback(PlayCallback callback);

    void setProgressListener(ProgressListener listener);

    void setNativeListener(PlayStateListener listener);

    /**
     * Receives the current playback position and the total duration.
     */
    interface ProgressListener {
        void onProgress(long currentPosition, long duration);
    }

    /**
     * Reports the moment playback starts and the moment it ends.
     */
    interface PlayCallback {

        /**
         * 开始播放
         */
        void onStart();

        /**
         * 播放结束
         */
        void onEnd();
    }

    /**
     * Native-side playback state: readiness, mute changes and errors.
     */
    interface PlayStateListener {

        /**
         * 事件初始化就绪
         */
        void onReady();

        /**
         * 静音状态改变
         *
         * @param mute 是否静音
         */
        void onMuteChanged(boolean mute);


        void onError();
    }
}
