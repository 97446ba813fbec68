/*
 * Stand-in for the mediation host that loads the adapter (the host program can't be had here): the base of a banner
 * adapter. The host gives the adapter its banner slot, slot id, bid token (adm) and rit, and receives each load
 * result through its LoadCallback.
 */
package com.bytedance.msdk.adapter.ad;

import android.content.Context;

import com.bytedance.msdk.adapter.util.Logger;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.v2.slot.GMAdSlotBanner;
import com.bytedance.msdk.base.TTBaseAd;

import java.util.Map;

public abstract class GMBannerBaseAdapter {
    /** Where the host hears of each load. */
    public interface LoadCallback {
        void onAdLoaded(TTBaseAd ad);

        void onAdFailed(AdError error);
    }

    protected GMAdSlotBanner mGMAdSlotBanner;
    private String adSlotId;
    private String adm;
    private String adapterRit;
    private LoadCallback loadCallback;

    /** The host's part before a load: the slot, its id, the bid token (empty for a waterfall load) and the rit. */
    public void setUp(GMAdSlotBanner slot, String adSlotId, String adm, String adapterRit, LoadCallback callback) {
        this.mGMAdSlotBanner = slot;
        this.adSlotId = adSlotId;
        this.adm = adm;
        this.adapterRit = adapterRit;
        this.loadCallback = callback;
    }

    public abstract String getSdkVersion();

    public abstract String getAdNetWorkName();

    public abstract void destroy();

    public void loadAd(Context context, Map<String, Object> serverParams) {
        Logger.d("TTMediationSDK", getAdNetWorkName() + " loadAd " + serverParams);
    }

    public String getAdSlotId() {
        return adSlotId;
    }

    public String getAdm() {
        return adm;
    }

    public String getAdapterRit() {
        return adapterRit;
    }

    /** The slot's size in dp, {width, height}: the standard sizes of types 1 to 5, the slot's own for type 6. */
    public int[] getBannerSize(int bannerSize, GMAdSlotBanner slot) {
        switch (bannerSize) {
            case 2:
                return new int[] {320, 100};
            case 3:
                return new int[] {300, 250};
            case 4:
                return new int[] {468, 60};
            case 5:
                return new int[] {728, 90};
            case 6:
                return new int[] {slot.getWidth(), slot.getHeight()};
            default:
                return new int[] {320, 50};
        }
    }

    public void notifyAdLoaded(TTBaseAd ad) {
        loadCallback.onAdLoaded(ad);
    }

    public void notifyAdFailed(AdError error) {
        loadCallback.onAdFailed(error);
    }

    public void notifyLoadFailBecauseGMAdSlotIsNull() {
        notifyAdFailed(new AdError("the ad slot is null"));
    }
}
