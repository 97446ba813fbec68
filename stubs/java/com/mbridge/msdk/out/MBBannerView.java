/*
 * Stand-in for the Mintegral ad SDK (an ad service that can't be had here): a banner view. Once loaded it
 * shows its campaign, logs an impression when first on screen, reports a click (which leaves the app for the
 * landing page), and a close from its close button when that is allowed. release() ends it.
 */
package com.mbridge.msdk.out;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class MBBannerView extends FrameLayout {
    private MBridgeIds ids;
    private String unitId;
    private BannerSize bannerSize;
    private boolean allowShowCloseBtn;
    private BannerAdListener listener;
    private String requestId = "";
    private boolean released;

    public MBBannerView(Context context) {
        super(context);
    }

    public void init(BannerSize bannerSize, String placementId, String unitId) {
        this.bannerSize = bannerSize;
        this.unitId = unitId;
        this.ids = new MBridgeIds(placementId, unitId);
    }

    public void setAllowShowCloseBtn(boolean allow) {
        allowShowCloseBtn = allow;
    }

    /** Seconds between refreshes; this stand-in never refreshes, whatever is set. */
    public void setRefreshTime(int seconds) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        request();
    }

    /**
     * The bid token is ignored here, so this loads just as load() does; the SDK loads the ad that
     * the bid won.
     */
    public void loadFromBid(String bidToken) {
        request();
    }

    private void request() {
        MBridgeService.answer(unitId, new MBridgeService.Answer() {
            @Override
            public void filled(String id) {
                if (released) {
                    return;
                }
                requestId = id;
                removeAllViews();
                MBridgeService.showAd(MBBannerView.this, new Campaign(unitId, 1), " " + bannerSize,
                        allowShowCloseBtn, () -> {
                            if (listener != null) {
                                listener.onClick(ids);
                                listener.onLeaveApp(ids);
                            }
                        }, () -> {
                            setVisibility(View.GONE);
                            if (listener != null) {
                                listener.onCloseBanner(ids);
                            }
                        });
                if (listener != null) {
                    listener.onLoadSuccessed(ids);
                }
                MBridgeService.whenShown(MBBannerView.this, () -> {
                    if (listener != null) {
                        listener.onLogImpression(ids);
                    }
                });
            }

            @Override
            public void failed(String message) {
                if (!released && listener != null) {
                    listener.onLoadFailed(ids, message);
                }
            }
        });
    }

    public String getRequestId() {
        return requestId;
    }

    public void release() {
        released = true;
        listener = null;
        removeAllViews();
    }
}
