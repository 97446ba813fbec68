/*
 * Stand-in for the Mintegral ad SDK (an ad service that can't be had here): a self-rendered native ad.
 * A load fills the properties' ad_num campaigns of the unit; the views registered for a campaign log one impression,
 * when the container is first on screen while registered, and report clicks, each redirecting to the campaign's
 * landing page. release() ends it.
 */
package com.mbridge.msdk.out;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MBNativeHandler {
    private final Map<String, Object> properties;
    private NativeListener.NativeAdListener adListener;
    private NativeListener.NativeTrackingListener trackingListener;
    private View registeredContainer;
    private boolean impressionLogged;

    public MBNativeHandler(Map<String, Object> properties, Context context) {
        this.properties = properties;
    }

    public static Map<String, Object> getNativeProperties(String placementId, String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("placement_id", placementId);
        properties.put("unit_id", unitId);
        return properties;
    }

    public void setAdListener(NativeListener.NativeAdListener listener) {
        adListener = listener;
    }

    public void setTrackingListener(NativeListener.NativeTrackingListener listener) {
        trackingListener = listener;
    }

    public void load() {
        request();
    }

    void request() {
        String unitId = (String) properties.get("unit_id");
        Object adNum = properties.get("ad_num");
        int count = adNum instanceof Integer ? (Integer) adNum : 1;
        // This stub makes the campaigns locally from the unit id and the ad_num count, defaulting
        // to 1, with no network request, unlike the Mintegral SDK, which fetches campaigns from
        // its ad servers.
        MBridgeService.answer(unitId, new MBridgeService.Answer() {
            @Override
            public void filled(String requestId) {
                List<Campaign> campaigns = new ArrayList<>();
                for (int i = 1; i <= count; i++) {
                    campaigns.add(new Campaign(unitId, i));
                }
                if (adListener != null) {
                    adListener.onAdLoaded(campaigns, 0);
                }
            }

            @Override
            public void failed(String message) {
                if (adListener != null) {
                    adListener.onAdLoadError(message);
                }
            }
        });
    }

    public void registerView(View container, List<View> clickViews, Campaign campaign) {
        registeredContainer = container;
        for (View view : clickViews) {
            if (view != null) {
                view.setOnClickListener(v -> click(campaign));
            }
        }
        MBridgeService.whenShown(container, () -> {
            if (adListener != null && registeredContainer == container && !impressionLogged) {
                impressionLogged = true;
                adListener.onLoggingImpression(1);
            }
        });
    }

    private void click(Campaign campaign) {
        if (adListener != null) {
            adListener.onAdClick(campaign);
        }
        if (trackingListener != null) {
            trackingListener.onStartRedirection(campaign, campaign.getClickUrl());
            trackingListener.onFinishRedirection(campaign, campaign.getClickUrl());
        }
    }

    public void unregisterView(View container, List<View> clickViews, Campaign campaign) {
        if (registeredContainer == container) {
            registeredContainer = null;
        }
        for (View view : clickViews) {
            if (view != null) {
                view.setOnClickListener(null);
            }
        }
    }

    public void release() {
        adListener = null;
        trackingListener = null;
        registeredContainer = null;
    }
}
