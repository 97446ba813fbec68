/*
 * Presents a splash ad as a view built on demand rather than as an activity. getSplashView and
 * registerAdInteractionListener may be called in either order, because each calls bindListener,
 * which hands the listener and activity reference to the view only once both exist. hideSkipButton
 * likewise records the choice in skipHidden so it is applied whenever the view exists. Fetching
 * the view marks the ad shown, and destroy releases the view, listener and activity reference.
 */
package com.tencent.klevin.ads.impl;

import android.app.Activity;
import android.view.View;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.ad.SplashAd;
import com.tencent.klevin.ads.ad.SplashAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.view.SplashAdView;

import java.lang.ref.WeakReference;

public class SplashAdImpl extends SplashAd {
    private BaseAd baseAd;
    private SplashAdListener listener;
    private SplashAdView splashView;
    private boolean skipHidden = false;
    /**
     * A WeakReference lets the activity be garbage collected while this ad object is still held.
     */
    private WeakReference<Activity> activityRef;

    public SplashAdImpl(SplashAdRequest request, AdInfo adInfo) {
        baseAd = new BaseAd(request, adInfo);
    }

    @Override
    protected BaseAd getBaseAd() {
        return baseAd;
    }

    /**
     * Builds the view once and reuses it afterwards; every call marks the ad shown even if the
     * view is never attached, so isValid returns false from then on.
     */
    @Override
    public View getSplashView() {
        if (splashView == null) {
            splashView = new SplashAdView(KlevinSdk.getInstance().getContext(), baseAd.adInfo, baseAd.request);
        }
        bindListener();
        updateSkipButton();
        baseAd.markPresent();
        return splashView;
    }

    @Override
    public int getAdType() {
        if (null != baseAd && null != baseAd.adInfo) {
            // Template 101 gives 1; any other template, or missing ad data, gives 0.
            return baseAd.adInfo.getTemplate() == 101L ? 1 : 0;
        }
        return 0;
    }

    @Override
    public void hideSkipButton() {
        skipHidden = true;
        updateSkipButton();
    }

    @Override
    public void registerAdInteractionListener(Activity activity, SplashAdListener listener) {
        this.listener = listener;
        activityRef = new WeakReference<>(activity);
        bindListener();
    }

    @Override
    public boolean isValid() {
        return baseAd.isShowable();
    }

    /**
     * skipHidden is not reset, so a view rebuilt by a later getSplashView call still hides its
     * skip button.
     */
    @Override
    public void destroy() {
        listener = null;
        if (splashView != null) {
            splashView.destroy();
        }
        splashView = null;
        activityRef = null;
    }

    private void updateSkipButton() {
        if (skipHidden && splashView != null) {
            splashView.hideSkipButton();
        }
    }

    private void bindListener() {
        if (splashView != null && listener != null) {
            splashView.setSplashAdListener(listener);
            splashView.setActivityReference(activityRef);
        }
    }
}
