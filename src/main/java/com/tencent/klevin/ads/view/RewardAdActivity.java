/*
 * Plays a reward video and decides when the reward is granted. A one-second tick, posted through
 * HandlerUtils while the player runs, counts played seconds and updates the countdown text. The
 * player's start, pause and completion callbacks start and stop the tick, and the activity's pause
 * and resume drive the player. The reward is granted at most once, guarded by the rewarded flag:
 * when the count reaches adRewardDuration or when the video ends, whichever comes first.
 */
package com.tencent.klevin.ads.view;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.klevin.ads.ad.RewardAd;
import com.tencent.klevin.ads.bean.ApkDownloadInfo;
import com.tencent.klevin.ads.impl.RewardAdImpl;
import com.tencent.klevin.ads.nativ.view.CustomVideoView;
import com.tencent.klevin.ads.nativ.view.MediaPlayerEvents;
import com.tencent.klevin.utils.HandlerUtils;
import com.tencent.klevin.utils.ReportUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A reward ad's page: plays the cached video (muted when "autoMute" says so) and grants the reward once it has
 * played "adRewardDuration" seconds, or at its end; a tap on the video counts as a click and starts the app
 * download; the close control ends the page. What happens reaches RewardAdImpl's listener.
 */
public class RewardAdActivity extends BaseActivity {
    private CustomVideoView videoView;
    private TextView countdown;
    private RewardAd.RewardAdListener listener;
    /**
     * Seconds of playing needed for the reward, from the adRewardDuration extra; 0 when the extra
     * is missing, which rewards on the first tick.
     */
    private int rewardSeconds;
    /**
     * Counted by tick, not read from the video position; it is never reset, so seconds before a
     * pause still count after it.
     */
    private int played;
    private boolean rewarded;
    /**
     * Reposts itself every second until removed, so each stop path calls removeCallbacks. With
     * rewardSeconds 5 the text reads 4, 3, 2 and 1 s on the first four ticks, and the fifth grants
     * the reward and shows Reward earned from then on.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            played++;
            if (!rewarded && played >= rewardSeconds) {
                reward();
            }
            countdown.setText(rewarded ? "Reward earned" : "Reward in " + (rewardSeconds - played) + " s");
            HandlerUtils.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = RewardAdImpl.getListener();
        rewardSeconds = getIntent().getIntExtra("adRewardDuration", 0);
        FrameLayout page = new FrameLayout(this);
        page.setBackgroundColor(Color.BLACK);
        videoView = new CustomVideoView(this);
        page.addView(videoView, new FrameLayout.LayoutParams(-1, -1));
        countdown = new TextView(this);
        countdown.setTextColor(Color.WHITE);
        page.addView(countdown, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        TextView close = new TextView(this);
        close.setText("Close");
        close.setTextColor(Color.WHITE);
        close.setPadding(24, 12, 24, 12);
        close.setOnClickListener(v -> finish());
        page.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        setContentView(page);
        if (getIntent().getBooleanExtra("autoMute", false)) {
            videoView.mute();
        }
        videoView.setMediaPlayerListener(new MediaPlayerEvents.MediaPlayerListener() {
            @Override public void onPrepared() { }
            @Override public void onStart() {
                // Removing first leaves a single tick pending when start is reported more than
                // once, as after onResume starts the video again.
                HandlerUtils.removeCallbacks(tick);
                HandlerUtils.postDelayed(tick, 1000);
            }
            @Override public void onPause() {
                HandlerUtils.removeCallbacks(tick);
            }
            // The video's end grants the reward even when fewer than rewardSeconds seconds were
            // counted.
            @Override public void onCompletion() {
                HandlerUtils.removeCallbacks(tick);
                if (!rewarded) {
                    reward();
                }
                countdown.setText("Reward earned");
            }
            @Override public void onError(int what, int extra) {
                if (listener != null) {
                    listener.onAdError(what, "the video can't be played");
                }
            }
            @Override public void onBufferingStart() { }
            @Override public void onBufferingEnd() { }
        });
        videoView.setOnClickListener(v -> {
            Map<String, Object> macros = new HashMap<>();
            macros.put("{CLICK_EVENT_TYPE}", "ad_click");
            // The click carries the video's current position as its play duration.
            macros.put("{PLAY_DURATION}", videoView.getCurrentPosition());
            adInfo.trackingEvent(2, macros);
            if (listener != null) {
                listener.onAdClick();
            }
            ReportUtils.startDownload(new ApkDownloadInfo.Builder(this).url(adInfo.getDownloadUrl()).adInfo(adInfo)
                    .build());
        });
        videoView.setDataSource(adInfo.getCreativeLocalFile());
        videoView.start();
        trackImpression(adInfo, page);
        if (listener != null) {
            listener.onAdShow();
        }
    }

    /**
     * The flag is set before the listener is called, so neither the tick nor onCompletion grants a
     * second time.
     */
    private void reward() {
        rewarded = true;
        if (listener != null) {
            listener.onReward();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume also runs right after onCreate, which has already called start, so start is
        // called twice on first showing.
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        // The tick is removed first so it does not run after the player is released.
        HandlerUtils.removeCallbacks(tick);
        videoView.release();
        if (listener != null) {
            listener.onAdClosed();
        }
        RewardAdImpl.clearListener();
        super.onDestroy();
    }
}
