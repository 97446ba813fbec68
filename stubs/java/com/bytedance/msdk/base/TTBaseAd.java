/*
 * Stand-in for the mediation host that loads the adapter (the host program can't be had here): one loaded ad as the
 * host holds it. The host hands its listener to an ad it has loaded (mTTAdatperCallback) and reads the native
 * material the adapter sets.
 */
package com.bytedance.msdk.base;

import android.view.View;
import android.view.ViewGroup;

import com.bytedance.msdk.api.v2.GMAdConstant;
import com.bytedance.msdk.api.v2.ad.nativeAd.GMViewBinder;

import java.util.List;

public class TTBaseAd {
    /** The host's video listener. */
    public interface VideoListener {
        void onVideoStart();
    }

    protected Object mTTAdatperCallback;
    protected VideoListener mTTVideoListener;
    private boolean expressAd;
    private String title;
    private String adDescription;
    private String iconUrl;
    private String imageUrl;
    private String actionText;
    private String packageName;
    private int interactionType;

    public void setTTAdatperCallback(Object callback) {
        mTTAdatperCallback = callback;
    }

    public void setTTVideoListener(VideoListener listener) {
        mTTVideoListener = listener;
    }

    public String getReqId() {
        return "";
    }

    public View getAdView() {
        return null;
    }

    public View getAdLogoView() {
        return null;
    }

    public boolean hasDestroyed() {
        return false;
    }

    public void onDestroy() {
    }

    public void render() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public GMAdConstant.AdIsReadyStatus isReadyStatus() {
        return GMAdConstant.AdIsReadyStatus.AD_IS_NOT_READY;
    }

    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews,
                                           GMViewBinder viewBinder) {
    }

    public void unregisterView() {
    }

    public boolean isExpressAd() {
        return expressAd;
    }

    public void setExpressAd(boolean expressAd) {
        this.expressAd = expressAd;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAdDescription() {
        return adDescription;
    }

    public void setAdDescription(String adDescription) {
        this.adDescription = adDescription;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getActionText() {
        return actionText;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    // the source line, rating and image mode: this host shows none of them
    public void setSource(String source) {
    }

    public void setRating(double rating) {
    }

    public void setImageMode(int imageMode) {
    }

    public int getInteractionType() {
        return interactionType;
    }

    public void setInteractionType(int interactionType) {
        this.interactionType = interactionType;
    }
}
