/*
 * Hosts an interactive reward ad. It builds an AdWebPresenter for the ad's web template and passes
 * the presenter's impression, click and complete reports to the listener that RewardAdImpl holds.
 * It also keeps the presenter in step with the activity's resume, pause and destroy. The listener
 * is fetched once in onCreate and cleared from RewardAdImpl in onDestroy, right after onAdClosed,
 * so it serves this one showing.
 */
package com.tencent.klevin.ads.view;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.klevin.ads.ad.RewardAd;
import com.tencent.klevin.ads.impl.RewardAdImpl;
import com.tencent.klevin.ads.widget.webview2.AdWebPresenter;
import com.tencent.klevin.ads.widget.webview2.WebPresenter;

/**
 * An interactive reward ad's page: the ad's web page through AdWebPresenter, whose reports reach RewardAdImpl's
 * listener (impression: shown; click: clicked; complete: the reward); leaving the page closes the ad.
 */
public class InteractiveActivity extends BaseActivity {
    private AdWebPresenter presenter;
    private RewardAd.RewardAdListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the presenter's callbacks are set, so each of them sees it; it can be null,
        // hence the check before every call.
        listener = RewardAdImpl.getListener();
        // The presenter gets the autoMute extra as the text "1" or "0" (false when the extra is
        // missing) and the orientation "vertical".
        presenter = new AdWebPresenter(this, adInfo, getIntent().getBooleanExtra("autoMute", false) ? "1" : "0",
                "vertical");
        presenter.setListener(new WebPresenter.Listener() {
            @Override public void onPageFinished() { }
            @Override public void onStartScene(String sceneId) { }
            @Override public void onImpression() {
                if (listener != null) {
                    listener.onAdShow();
                }
            }
            @Override public void onAdClick() {
                if (listener != null) {
                    listener.onAdClick();
                }
            }
            @Override public void onComplete() {
                if (listener != null) {
                    listener.onReward();
                }
            }
            @Override public void onMuted() { }
            @Override public void onUnmuted() { }
        });
        FrameLayout page = new FrameLayout(this);
        // -1 is MATCH_PARENT, so the web view fills the page; the close text is added after it and
        // is drawn on top.
        page.addView(presenter.getView(), new FrameLayout.LayoutParams(-1, -1));
        TextView close = new TextView(this);
        close.setText("Close");
        close.setPadding(24, 12, 24, 12);
        close.setOnClickListener(v -> finish());
        page.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        setContentView(page);
        // Loading starts last, after the listener is set and the view is in the layout.
        presenter.loadUrl(adInfo.getWebTemplateUrl());
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.pause();
    }

    @Override
    protected void onDestroy() {
        // The presenter is stopped before the listener hears the close, and RewardAdImpl's
        // reference is dropped before the activity is torn down.
        presenter.stop();
        if (listener != null) {
            listener.onAdClosed();
        }
        RewardAdImpl.clearListener();
        super.onDestroy();
    }
}
