/*
 * Stand-in for the Mintegral ad SDK (an ad service that can't be had here): the media view of a native ad.
 * It shows its campaign, reports the video's start when first on screen and a click on the video. No video plays
 * here, so the player settings change nothing but the sound. destory() ends it.
 */
package com.mbridge.msdk.nativex.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.MBridgeService;
import com.mbridge.msdk.out.OnMBMediaViewListener;

public class MBMediaView extends FrameLayout {
    private OnMBMediaViewListener listener;
    private boolean soundOn;

    public MBMediaView(Context context) {
        super(context);
    }

    /**
     * These player settings do nothing here, while the SDK's media view plays the video and
     * honours them.
     */
    public void setProgressVisibility(boolean visible) {
    }

    public void setSoundIndicatorVisibility(boolean visible) {
    }

    public void setIsAllowFullScreen(boolean allow) {
    }

    public void setAllowVideoRefresh(boolean allow) {
    }

    public void setAllowLoopPlay(boolean allow) {
    }

    public void setVideoSoundOnOff(boolean on) {
        soundOn = on;
    }

    public void setOnMediaViewListener(OnMBMediaViewListener listener) {
        this.listener = listener;
    }

    public void setNativeAd(Campaign campaign) {
        removeAllViews();
        TextView video = new TextView(getContext());
        video.setText("Video: " + campaign.getAppName() + (soundOn ? "" : " (muted)"));
        video.setOnClickListener(v -> {
            if (listener != null) {
                listener.onVideoAdClicked(campaign);
            }
        });
        addView(video);
        MBridgeService.whenShown(this, () -> {
            if (listener != null) {
                listener.onVideoStart();
            }
        });
    }

    public void destory() {
        listener = null;
        removeAllViews();
    }
}
