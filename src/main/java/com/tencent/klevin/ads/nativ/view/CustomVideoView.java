/*
 * Wraps one MediaPlayer at a time around a TextureView and passes the player's callbacks on to a
 * MediaPlayerListener. setDataSource releases any earlier player, builds a new one and prepares it
 * asynchronously. The prepared and startWhenPrepared flags let start(), pause(), volume and
 * position calls be made before preparation finishes. The surface is attached in setDataSource
 * when the texture already exists, or in the texture listener when it arrives later. Measuring
 * shrinks the texture to the video's aspect ratio, and a finger lift toggles the controller's
 * progress bar.
 */
package com.tencent.klevin.ads.nativ.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.tencent.klevin.base.log.ARMLog;

import java.io.IOException;

/**
 * Plays a local video file with the platform's MediaPlayer, on a TextureView, and tells its listener what the
 * player does. start() before the file is prepared starts it once prepared. A tap shows or hides the controller's
 * controls, unless that is turned off.
 */
public class CustomVideoView extends FrameLayout {
    private static final String TAG = "KLEVINSDK_videoView";

    private final TextureView textureView;
    private MediaPlayer mediaPlayer;
    private MediaPlayerEvents.MediaPlayerListener listener;
    private VideoControllerView controller;
    private String videoPath;
    private boolean prepared;
    /**
     * Set by start() before preparation finishes, and acted on by the prepared callback; pause()
     * and release() clear it.
     */
    private boolean startWhenPrepared;
    private boolean mute;
    private boolean disableChangeControllerVisibility;
    private int videoWidth;
    private int videoHeight;

    public CustomVideoView(Context context) {
        super(context);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Covers a texture that becomes available after setDataSource ran; if no player
                // exists yet, setDataSource attaches the surface itself.
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(new Surface(surface));
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMediaPlayerListener(MediaPlayerEvents.MediaPlayerListener listener) {
        this.listener = listener;
    }

    public void setVideoController(VideoControllerView controller) {
        this.controller = controller;
    }

    public void setDisableChangeControllerVisibility(boolean disable) {
        disableChangeControllerVisibility = disable;
    }

    /** The video's own size in pixels, whose ratio the view keeps. */
    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    public String getVideoPath() {
        return videoPath;
    }

    /** Opens the file; a file the player can't open is reported as an error. */
    public void setDataSource(String path) {
        // Frees any earlier player and resets both flags, so the new file starts unprepared with
        // no queued start.
        release();
        videoPath = path;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            // Volume is applied here because applyVolume does nothing before preparation, so a
            // mute() called earlier takes effect now.
            applyVolume();
            if (listener != null) {
                listener.onPrepared();
            }
            // Carries out a start() made during preparation; start() now sees prepared and plays.
            if (startWhenPrepared) {
                start();
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            if (listener != null) {
                listener.onCompletion();
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            if (listener != null) {
                listener.onError(what, extra);
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        });
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (listener != null && what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                listener.onBufferingStart();
            } else if (listener != null && what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                listener.onBufferingEnd();
            }
            return false;
        });
        try {
            mediaPlayer.setDataSource(path);
            if (textureView.isAvailable()) {
                mediaPlayer.setSurface(new Surface(textureView.getSurfaceTexture()));
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            ARMLog.e(TAG, "can't open " + path + ": " + e);
            if (listener != null) {
                listener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    public void start() {
        if (mediaPlayer == null) {
            return;
        }
        // Before preparation, a start is only remembered; the prepared callback calls start()
        // again.
        if (!prepared) {
            startWhenPrepared = true;
            return;
        }
        startWhenPrepared = false;
        mediaPlayer.start();
        if (listener != null) {
            listener.onStart();
        }
    }

    public void pause() {
        // Cleared first, so a pause during preparation cancels a queued start; onPause fires only
        // if the player was actually playing.
        startWhenPrepared = false;
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if (listener != null) {
                listener.onPause();
            }
        }
    }

    public int getCurrentPosition() {
        // Returns 0 when no player exists or it is not yet prepared.
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mediaPlayer != null && prepared ? mediaPlayer.getDuration() : 0;
    }

    public void mute() {
        mute = true;
        applyVolume();
    }

    public void unmute() {
        mute = false;
        applyVolume();
    }

    public boolean isMute() {
        return mute;
    }

    private void applyVolume() {
        if (mediaPlayer != null && prepared) {
            float volume = mute ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /** Whether the player plays on the detail page, which gives it the whole screen. */
    public boolean isFullScreen() {
        return NativeViewUtils.isInDetailPage(this);
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        startWhenPrepared = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lift toggles, and that event is consumed. Other actions, and taps with
        // no controller or with toggling disabled, fall through to FrameLayout.
        if (event.getAction() == MotionEvent.ACTION_UP && !disableChangeControllerVisibility && controller != null) {
            controller.toggleControls();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0 && getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            // Compares the two aspect ratios by cross-multiplying. A 1080x1080 view with a
            // 1920x1080 video gives 1166400 < 2073600, so height becomes 1080*1080/1920 = 607. A
            // 1080x400 view gives 1166400 > 768000, so width becomes 400*1920/1080 = 711.
            if (width * videoHeight > height * videoWidth) {
                width = height * videoWidth / videoHeight;
            } else {
                height = width * videoHeight / videoWidth;
            }
            // Remeasures only the texture, which super.onMeasure had sized to the whole view, so
            // the view keeps its size while the picture keeps the video's ratio.
            textureView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
