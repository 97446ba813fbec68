/*
 * Stand-in for the Mintegral ad SDK (an ad service that can't be had here): an express native ad. Once
 * loaded, its view group shows the campaign at the size set, logs an impression when first on screen, reports a
 * click (which leaves the app for the landing page) and a close from its close button. release() ends it.
 */
package com.mbridge.msdk.out;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MBNativeAdvancedHandler {
    private final Activity activity;
    private final String unitId;
    private final MBridgeIds ids;
    private int width = ViewGroup.LayoutParams.MATCH_PARENT;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private boolean muted;
    private NativeAdvancedAdListener listener;
    private FrameLayout adView;
    private String bidToken;
    private String requestId = "";

    public MBNativeAdvancedHandler(Activity activity, String placementId, String unitId) {
        this.activity = activity;
        this.unitId = unitId;
        this.ids = new MBridgeIds(placementId, unitId);
    }

    public void setNativeViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** 1 mutes the ad's video, 2 plays its sound. */
    public void setPlayMuteState(int state) {
        muted = state == 1;
    }

    public void setAdListener(NativeAdvancedAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        request(null);
    }

    public void loadByToken(String token) {
        request(token);
    }

    private void request(String token) {
        MBridgeService.answer(unitId, new MBridgeService.Answer() {
            @Override
            public void filled(String id) {
                requestId = id;
                bidToken = token;
                adView = new FrameLayout(activity);
                adView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
                MBridgeService.showAd(adView, new Campaign(unitId, 1), muted ? " (muted)" : "", true, () -> {
                    if (listener != null) {
                        listener.onClick(ids);
                        listener.onLeaveApp(ids);
                    }
                }, () -> {
                    if (listener != null) {
                        listener.onClose(ids);
                    }
                });
                MBridgeService.whenShown(adView, () -> {
                    if (listener != null) {
                        listener.onLogImpression(ids);
                    }
                });
                if (listener != null) {
                    listener.onLoadSuccessed(ids);
                }
            }

            @Override
            public void failed(String message) {
                if (listener != null) {
                    listener.onLoadFailed(ids, message);
                }
            }
        });
    }

    /** The loaded ad's view, or null before a load has filled or after release. */
    public ViewGroup getAdViewGroup() {
        return adView;
    }

    public boolean isReady() {
        return adView != null;
    }

    public boolean isReady(String token) {
        return adView != null && token.equals(bidToken);
    }

    /** Nothing in this stand-in's view plays, so there is nothing to resume or pause. */
    public void onResume() {
    }

    public void onPause() {
    }

    public String getRequestId() {
        return requestId;
    }

    public void release() {
        listener = null;
        if (adView != null) {
            adView.removeAllViews();
            adView = null;
        }
    }
}
