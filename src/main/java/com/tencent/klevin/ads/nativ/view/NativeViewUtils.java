package com.tencent.klevin.ads.nativ.view;

/**
 * Hands a native video ad's player to the detail page and back: while the page has it, the views and settings are
 * kept here, and isInDetailPage tells that the player is there.
 */
public final class NativeViewUtils {
    /**
     * All state is static, so only one player can be handed over at a time. A second handover
     * overwrites the first.
     */
    private static NativeMediaView mediaView;
    private static CustomVideoView videoView;
    private static VideoControllerView controllerView;
    private static VideoControllerView.ControllerListener controllerListener;
    private static int videoWidth;
    private static int videoHeight;
    private static boolean mute;
    private static int autoPlayPolicy;

    private NativeViewUtils() {
    }

    /** The media view the player came from; null when no player is handed over. */
    public static NativeMediaView getMediaView() {
        return mediaView;
    }

    public static void setMediaView(NativeMediaView view) {
        mediaView = view;
    }

    public static CustomVideoView getVideoView() {
        return videoView;
    }

    public static void setVideoView(CustomVideoView view) {
        videoView = view;
    }

    public static VideoControllerView getControllerView() {
        return controllerView;
    }

    public static void setControllerView(VideoControllerView view) {
        controllerView = view;
    }

    public static VideoControllerView.ControllerListener getControllerListener() {
        return controllerListener;
    }

    public static void setControllerListener(VideoControllerView.ControllerListener listener) {
        controllerListener = listener;
    }

    public static int getVideoWidth() {
        return videoWidth;
    }

    public static void setVideoWidth(int width) {
        videoWidth = width;
    }

    public static int getVideoHeight() {
        return videoHeight;
    }

    public static void setVideoHeight(int height) {
        videoHeight = height;
    }

    public static boolean isMute() {
        return mute;
    }

    public static void setMute(boolean muted) {
        mute = muted;
    }

    public static int getAutoPlayPolicy() {
        return autoPlayPolicy;
    }

    public static void setAutoPlayPolicy(int policy) {
        autoPlayPolicy = policy;
    }

    /** Whether this player is the one handed to the detail page. */
    public static boolean isInDetailPage(CustomVideoView view) {
        // This is an identity test. A null view is never in the detail page, even when nothing is
        // handed over.
        return view != null && view == videoView;
    }

    /** The detail page gave the player back. */
    public static void clear() {
        // Size, mute and auto-play policy are left as they were. The next handover must set them
        // again.
        mediaView = null;
        videoView = null;
        controllerView = null;
        controllerListener = null;
    }
}
