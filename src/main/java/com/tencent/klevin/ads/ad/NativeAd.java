/*
 * Declares what a loaded native ad gives the app: its material, such as title, icon, images, logo,
 * view and size, and the listeners for loading, interaction, dislike and video events. The app
 * lays the material out itself and registers the views that react to clicks or dislikes. Mute,
 * auto-play policy and destroy control playback and the ad's lifetime, and the bidding calls come
 * from BiddingAd.
 */
package com.tencent.klevin.ads.ad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.tencent.klevin.ComplianceInfo;
import com.tencent.klevin.listener.AdLoadListener;

import java.util.List;

/**
 * A loaded native ad: its material, which the app lays out itself, and the views it registers for clicks.
 */
public abstract class NativeAd extends BiddingAd {
    /**
     * One load can give several native ads, so the listener receives them as a list.
     */
    public interface NativeAdLoadListener extends AdLoadListener<List<NativeAd>> {
        void onAdLoaded(List<NativeAd> ads);
    }

    /** Events of a shown native ad. */
    public interface AdInteractionListener {
        void onAdShow(NativeAd ad);

        void onAdClick(NativeAd ad, View view);

        void onDetailClick(NativeAd ad, View view);

        /**
         * Reports an error of a shown ad with a code and a message.
         */
        void onAdError(NativeAd ad, int code, String message);
    }

    public interface AdDislikeListener {
        void onAdDislike(View view);
    }

    /** Events of a native ad's video; positions and durations in milliseconds. */
    public interface VideoAdListener {
        void onVideoCached(NativeAd ad);

        void onVideoLoad(NativeAd ad);

        void onVideoStartPlay(NativeAd ad);

        void onVideoPaused(NativeAd ad);

        void onVideoComplete(NativeAd ad);

        void onVideoError(int what, int extra);

        void onProgressUpdate(int position, int duration);
    }

    public abstract Bitmap getAdLogo();

    public abstract String getIcon();

    public abstract String getTitle();

    public abstract String getDescription();

    public abstract String getDownloadButtonLabel();

    public abstract int getMediaMode();

    public abstract View getAdView();

    public abstract int getAdViewWidth();

    public abstract int getAdViewHeight();

    public abstract List<NativeImage> getImageList();

    /**
     * Registers one list of views for clicks, inside the container the app laid out.
     */
    public abstract void registerAdInteractionViews(Activity activity, View container, List<View> clickViews,
                                                    AdInteractionListener listener);

    /**
     * Takes separate lists of views for detail clicks and for download clicks, where the other
     * overload takes a single list.
     */
    public abstract void registerAdInteractionViews(Activity activity, View container, List<View> detailClickViews,
                                                    List<View> downloadClickViews, AdInteractionListener listener);

    /**
     * Views in this list report a dislike through the listener, with the view the user touched.
     */
    public abstract void registerAdDislikeViews(List<View> dislikeViews, AdDislikeListener listener);

    public abstract void setDownloadListener(AppDownloadListener listener);

    public abstract ComplianceInfo getComplianceInfo();

    public abstract void setMute(boolean mute);

    public abstract boolean isMute();

    public abstract void setAutoPlayPolicy(int policy);

    public abstract void setVideoAdListener(VideoAdListener listener);

    public abstract void destroy();
}
