/*
 * Shows an interstitial whose content is the ad's web template, rendered by WebAdView at full size
 * (AdSize -1, -1) inside an empty frame. The view's state callbacks map onto InterstitialAdImpl's
 * listener. A close, an error or a failed init ends the activity. onDestroy then destroys the
 * view, reports the close and clears the listener.
 */
package com.tencent.klevin.ads.view;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.tencent.klevin.ads.ad.AdSize;
import com.tencent.klevin.ads.ad.InterstitialAd;
import com.tencent.klevin.ads.impl.InterstitialAdImpl;
import com.tencent.klevin.ads.widget.video.AdWidgetHost;
import com.tencent.klevin.ads.widget.video.WebAdView;

/**
 * An interstitial ad's page that shows the ad's web template through WebAdView; what the page reports reaches
 * InterstitialAdImpl's listener, and a failed render or the page's close ends the page.
 */
public class InterstitialWebAdActivity extends BaseActivity {
    private WebAdView webAdView;
    private InterstitialAd.InterstitialAdListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = InterstitialAdImpl.getListener();
        FrameLayout page = new FrameLayout(this);
        // The frame is already the content view when WebAdView is handed it.
        setContentView(page);
        webAdView = new WebAdView(this, page, adInfo, new AdSize(-1, -1), adInfo.getWebTemplate());
        webAdView.setStateListener(new AdWidgetHost.StateListener() {
            @Override public void onRenderSuccess() { }
            @Override public void onImpression() {
                if (listener != null) {
                    listener.onAdShow();
                }
            }
            @Override public void onClick(int clickArea) {
                if (listener != null) {
                    listener.onAdClick();
                }
            }
            @Override public void onClose() {
                finish();
            }
            // The listener hears onAdError here and then onAdClosed from onDestroy once finish
            // takes effect.
            @Override public void onError(int code, String message) {
                if (listener != null) {
                    listener.onAdError(code, message);
                }
                finish();
            }
        });
        // show runs only after a successful init; otherwise the page ends at once, and onDestroy
        // still sends onAdClosed.
        if (webAdView.init()) {
            webAdView.show();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        webAdView.destroy();
        if (listener != null) {
            listener.onAdClosed();
        }
        InterstitialAdImpl.clearListener();
        super.onDestroy();
    }
}
