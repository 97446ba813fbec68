/*
 * A splash ad view that the host adds to its layout. The constructor picks a muted CustomVideoView
 * when the ad has video info and an ImageView otherwise, and sets up the skip text and a
 * one-second countdown from the strategy's skip time. The first attach to a window reports the
 * impression, starts the video and the countdown, and tells the listener. The countdown's end, the
 * skip and destroy all go through finish, which stops the tick and pauses the video. A click
 * reports itself, then opens SplashAdDetailActivity or starts a download, depending on whether the
 * ad has a landing page.
 */
package com.tencent.klevin.ads.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.ad.AdRequest;
import com.tencent.klevin.ads.ad.SplashAd;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.bean.ApkDownloadInfo;
import com.tencent.klevin.ads.nativ.view.CustomVideoView;
import com.tencent.klevin.base.config.AdStrategyConfig;
import com.tencent.klevin.utils.HandlerUtils;
import com.tencent.klevin.utils.ReportUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A splash ad's view: the cached image, or the cached video played muted, with a skip control that counts down the
 * strategy's splash skip time. Shown once it is in a window; a tap opens the landing page in SplashAdDetailActivity,
 * or starts the app download for an ad without one; the listener hears shown, clicked, skipped and closed.
 */
public class SplashAdView extends FrameLayout {
    private final AdInfo adInfo;
    private final TextView skip;
    /**
     * Counts secondsLeft down once a second; built last in the constructor because it updates
     * skip.
     */
    private final Runnable tick;
    private CustomVideoView videoView;
    private SplashAd.SplashAdListener listener;
    /**
     * Weak, so the view does not hold the host activity; when empty, the click falls back to the
     * view's own context.
     */
    private WeakReference<Activity> activityRef;
    private int secondsLeft;
    /**
     * Set on the first attach, so detaching and attaching again neither reports shown nor starts
     * the countdown a second time.
     */
    private boolean shown;
    /**
     * Set by finish; after it the listener gets no skip or close callback from this view, though
     * clicks are still reported.
     */
    private boolean finished;

    public SplashAdView(Context context, AdInfo adInfo, AdRequest request) {
        super(context);
        this.adInfo = adInfo;
        setBackgroundColor(Color.BLACK);
        String file = adInfo.getCreativeLocalFile();
        if (adInfo.getVideoInfo() != null) {
            videoView = new CustomVideoView(context);
            videoView.mute();
            addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Without a cached file the media stays empty while the countdown still runs.
            if (file != null) {
                videoView.setDataSource(file);
            }
        } else {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            if (file != null) {
                Picasso.get().load(new File(file)).into(image);
            }
        }
        // The skip time depends on the ad's template. With 3, the text reads Skip 3, then Skip 2
        // and Skip 1, and the third tick closes; 0 or less closes on the first tick, since the
        // check is <= 0.
        secondsLeft = AdStrategyConfig.getInstance().getSplashSkipTime(adInfo.getTemplate());
        skip = new TextView(context);
        skip.setTextColor(Color.WHITE);
        skip.setBackgroundColor(0x99000000);
        skip.setPadding(24, 12, 24, 12);
        skip.setText("Skip " + secondsLeft);
        // A skip after finish still calls finish but sends no second callback.
        skip.setOnClickListener(v -> {
            if (!finished && listener != null) {
                listener.onAdSkip();
            }
            finish();
        });
        addView(skip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // A tap anywhere on the view except the skip text, which has its own handler, counts as a
        // click.
        setOnClickListener(v -> click());
        tick = new Runnable() {
            @Override
            public void run() {
                secondsLeft--;
                if (secondsLeft <= 0) {
                    // The countdown's end is reported as closed, not skipped.
                    if (listener != null && !finished) {
                        listener.onAdClosed();
                    }
                    finish();
                } else {
                    skip.setText("Skip " + secondsLeft);
                    HandlerUtils.postDelayed(this, 1000);
                }
            }
        };
    }

    public void setSplashAdListener(SplashAd.SplashAdListener listener) {
        this.listener = listener;
    }

    public void setActivityReference(WeakReference<Activity> activityRef) {
        this.activityRef = activityRef;
    }

    public void hideSkipButton() {
        skip.setVisibility(GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (shown) {
            return;
        }
        shown = true;
        BaseActivity.trackImpression(adInfo, this);
        if (videoView != null) {
            videoView.start();
        }
        // The countdown starts only on attach, so time before the view is in a window does not
        // count.
        HandlerUtils.postDelayed(tick, 1000);
        if (listener != null) {
            listener.onAdShow();
        }
    }

    private void click() {
        try {
            Map<String, Object> macros = new HashMap<>();
            macros.put("{CLICK_EVENT_TYPE}", "ad_click");
            // An image ad reports 0 as play duration.
            macros.put("{PLAY_DURATION}", videoView != null ? videoView.getCurrentPosition() : 0);
            adInfo.trackingEvent(2, macros);
            if (listener != null) {
                listener.onAdClick();
            }
            Activity activity = activityRef != null ? activityRef.get() : null;
            // Without a landing page the download builder needs a live activity; with neither a
            // landing page nor an activity, the click is tracked and reported but nothing opens.
            if (TextUtils.isEmpty(adInfo.getLandingPage()) && activity != null) {
                ReportUtils.startDownload(new ApkDownloadInfo.Builder(activity).url(adInfo.getDownloadUrl())
                        .adInfo(adInfo).build());
            } else if (!TextUtils.isEmpty(adInfo.getLandingPage())) {
                Context context = activity != null ? activity : getContext();
                Intent intent = new Intent(context, SplashAdDetailActivity.class);
                intent.putExtra("adInfo", adInfo);
                // Starting an activity from a context that is not an activity needs
                // FLAG_ACTIVITY_NEW_TASK.
                if (activity == null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        } catch (Throwable t) {
            // Any failure in the click is passed to the exception report instead of being thrown
            // to the host.
            KlevinManager.reportException(t);
        }
    }

    /**
     * Can run more than once, as a skip after the countdown's end shows.
     */
    private void finish() {
        finished = true;
        HandlerUtils.removeCallbacks(tick);
        if (videoView != null) {
            videoView.pause();
        }
    }

    /**
     * Clears the listener so no later callback reaches the host, then releases the player.
     */
    public void destroy() {
        finish();
        listener = null;
        if (videoView != null) {
            videoView.release();
        }
    }
}
