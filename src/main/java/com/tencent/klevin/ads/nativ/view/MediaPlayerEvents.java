package com.tencent.klevin.ads.nativ.view;

/**
 * The events of a video player.
 */
public final class MediaPlayerEvents {
    private MediaPlayerEvents() {
    }

    /** What the player tells: prepared, started, paused, completed, buffering, an error (the player's codes). */
    public interface MediaPlayerListener {
        void onPrepared();

        void onStart();

        void onPause();

        void onCompletion();

        /**
         * what and extra are MediaPlayer's codes. A file the player can't open arrives as
         * MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO.
         */
        void onError(int what, int extra);

        void onBufferingStart();

        void onBufferingEnd();
    }
}
