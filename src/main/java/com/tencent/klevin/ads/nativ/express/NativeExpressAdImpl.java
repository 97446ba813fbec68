/*
 * Renders a native express ad's web template into a FrameLayout that the app receives once
 * rendering succeeds. render() builds a WebAdView over that container and passes its state
 * callbacks on to the app's listener: render success, impression, click, close and error each
 * become a listener event. The rendered flag is set only on render success. It decides both what
 * getExpressAdView returns and whether a render timeout is reported as a failure. destroy() tears
 * the web view down and drops the listener, so later events reach no one.
 */
package com.tencent.klevin.ads.nativ.express;

import android.view.View;
import android.widget.FrameLayout;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.ad.AdSize;
import com.tencent.klevin.ads.ad.NativeExpressAd;
import com.tencent.klevin.ads.ad.NativeExpressAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.impl.BaseAd;
import com.tencent.klevin.ads.widget.video.AdWidgetHost;
import com.tencent.klevin.ads.widget.video.WebAdView;

/**
 * A native express ad: its web template rendered through WebAdView (which plays a video ad's video with
 * NativeVideoPresenter) into a view the app places; the listener hears the render's result and the ad's events.
 */
public class NativeExpressAdImpl extends NativeExpressAd {
    private final BaseAd baseAd;
    private final AdInfo adInfo;
    /**
     * Created in the constructor, so the web view has a parent to render into and the app gets the
     * same view object every time.
     */
    private final FrameLayout container;
    private WebAdView webAdView;
    private AdInteractionListener listener;
    private boolean rendered;

    public NativeExpressAdImpl(NativeExpressAdRequest request, AdInfo adInfo) {
        baseAd = new BaseAd(request, adInfo);
        this.adInfo = adInfo;
        container = new FrameLayout(KlevinSdk.getInstance().getContext());
    }

    @Override
    protected BaseAd getBaseAd() {
        return baseAd;
    }

    @Override
    public void setInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public void render() {
        // A second render does nothing while a WebAdView exists; only destroy() nulls it and
        // allows a fresh build.
        if (webAdView != null) {
            return;
        }
        webAdView = new WebAdView(container.getContext(), container, adInfo, new AdSize(-1, -1),
                adInfo.getWebTemplate());
        webAdView.setStateListener(new AdWidgetHost.StateListener() {
            @Override public void onRenderSuccess() {
                rendered = true;
                if (listener != null) {
                    listener.onRenderSuccess(NativeExpressAdImpl.this, container);
                }
            }
            @Override public void onImpression() {
                // Marks the ad as shown in its AdInfo before the app hears of the impression.
                adInfo.setPresent();
                if (listener != null) {
                    listener.onAdShow(NativeExpressAdImpl.this);
                }
            }
            @Override public void onClick(int clickArea) {
                if (listener != null) {
                    listener.onAdClick(NativeExpressAdImpl.this);
                }
            }
            @Override public void onClose() {
                if (listener != null) {
                    listener.onAdClosed(NativeExpressAdImpl.this);
                }
            }
            @Override public void onError(int code, String message) {
                if (listener != null) {
                    listener.onRenderFailed(NativeExpressAdImpl.this, code, message);
                }
            }
        });
        webAdView.setRenderTimeoutListener((start, end, elapsed, code, message) -> {
            // A timeout that arrives after a successful render is ignored, so a late timeout does
            // not follow a success the app already saw.
            if (!rendered && listener != null) {
                listener.onRenderFailed(NativeExpressAdImpl.this, code, message);
            }
        });
        webAdView.setDuration(5000);
        // When init() returns false the view is never shown, and the failure is reported at once
        // with code -1.
        if (webAdView.init()) {
            webAdView.show();
        } else if (listener != null) {
            listener.onRenderFailed(this, -1, "no web view");
        }
    }

    @Override
    public View getExpressAdView() {
        // Null until onRenderSuccess has fired, so the app cannot place a container with nothing
        // rendered in it.
        return rendered ? container : null;
    }

    @Override
    public void destroy() {
        if (webAdView != null) {
            webAdView.destroy();
            webAdView = null;
        }
        listener = null;
    }
}
