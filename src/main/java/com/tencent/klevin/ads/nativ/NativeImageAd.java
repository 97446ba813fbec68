/*
 * Image-only native ad that shows one picture from the ad's image info in a media view built on
 * first request, and decides when the ad counts as seen. The picture loads once the view exists
 * and a local file path is known, from the cached file if it exists and from the image URL
 * otherwise. A successful load and a registered container are both needed. A 200 ms poll then
 * tests the container's visibility; once the test passes, the poll reports exposure once and hands
 * over to a second poll that stops progress reporting when the container is no longer visible.
 * destroy halts both polls and drops the views.
 */
package com.tencent.klevin.ads.nativ;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.ad.NativeAdRequest;
import com.tencent.klevin.ads.ad.NativeImage;
import com.tencent.klevin.ads.bean.AdImageInfo;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.nativ.view.NativeMediaView;
import com.tencent.klevin.ads.impl.AdConstants;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.utils.ViewVisibilityUtils;
import com.tencent.klevin.utils.HandlerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeImageAd extends NativeAdBase {
    private View adView;
    private NativeMediaView mediaView;
    private ImageView imageView;

    private int width;
    private int height;
    private String imageUrl;
    private String localFile;

    private boolean loading;
    private boolean imageShown;
    private boolean exposureChecking;
    private boolean exposureReported;
    private List<NativeImage> imageList;

    public NativeImageAd(NativeAdRequest request, AdInfo adInfo) {
        // checkRequest returns true, so the base constructor starts caching the creative.
        // getImageInfo is used without a null check, so the ad must have image info. The image
        // list holds only this one picture.
        super(request, adInfo);
        mediaMode = 1001;

        imageList = new ArrayList<>();
        AdImageInfo imageInfo = this.adInfo.getImageInfo();
        width = imageInfo.getWidth();
        height = imageInfo.getHeight();
        imageUrl = imageInfo.getUrl();
        localFile = adInfo.getCreativeLocalFile();
        imageList.add(new NativeImage(width, height, imageUrl));
    }

    @Override
    public void onLocalFileReady(String localFile) {
        // Loads only if getAdView has already built the image view; otherwise getAdView loads from
        // this path later.
        this.localFile = localFile;
        if (imageView != null) {
            loadImage();
        }
    }

    @Override
    public boolean checkRequest(NativeAdRequest request) {
        // Always true, so image ads always go through cacheAd.
        return true;
    }

    @Override
    public void onCreativeReady(String resource) {

    }

    @Override
    public long getPlayDuration() {
        return 0;
    }

    @Override
    public void onLoadError(int code, String message) {

    }

    @Override
    public void reportSkip() {
        // Tracks a type-5 event with skip type 1; the base class's dislike views trigger it.
        Map<String, Object> macro = new HashMap<>(3);
        macro.put("{SKIP_EVENT_TYPE}", 1);
        adInfo.trackingEvent(5, macro);
    }

    @Override
    public List<NativeImage> getImageList() {
        return imageList;
    }

    @Override
    public View getAdView() {
        // Builds the view once and returns the same instance on later calls; with an empty
        // localFile, onLocalFileReady starts the image load later.
        initMediaView();
        if (!TextUtils.isEmpty(localFile)) {
            loadImage();
        }

        return mediaView;
    }

    @Override
    public void registerAdInteractionViews(Activity activity, View container,
                                           List<View> clickViews,
                                           AdInteractionListener listener) {
        super.registerAdInteractionViews(activity, container, clickViews, listener);
        adView = container;
        // The exposure check starts here only if the image is already shown; otherwise the image
        // load's success starts it.
        if (imageShown) {
            startExposureCheck();
        }
    }

    @Override
    public void registerAdInteractionViews(Activity activity, View container,
                                           List<View> detailClickViews,
                                           List<View> downloadClickViews,
                                           AdInteractionListener listener) {
        // Detail and download views are merged into one click list, so in this ad both kinds start
        // the download and none uses the detail handler; null lists are treated as empty.
        List<View> views = new ArrayList<>();
        if (detailClickViews != null) {
            views.addAll(detailClickViews);
        }
        if (downloadClickViews != null) {
            views.addAll(downloadClickViews);
        }
        registerAdInteractionViews(activity, container, views, listener);
    }

    @Override
    public int getAdViewWidth() {
        return width;
    }

    @Override
    public int getAdViewHeight() {
        return height;
    }

    @Override
    public void setMute(boolean mute) {

    }

    @Override
    public boolean isMute() {
        return true;
    }

    @Override
    public void setAutoPlayPolicy(int policy) {

    }

    @Override
    public void destroy() {
        // Base cleanup runs first; then both polls are removed so that no check runs against the
        // cleared views.
        super.destroy();
        stopExposureCheck();
        imageView = null;
        adView = null;
        mediaView = null;
        progressReporter.stopReporting();
        stopVisibilityCheck();
    }

    @Override
    public void setVideoAdListener(VideoAdListener listener) {

    }

    private synchronized void loadImage() {
        // Only the first call starts a request; later calls, such as getAdView and
        // onLocalFileReady both firing, do nothing. The memory cache is neither read nor written,
        // and RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving the bitmap's
        // size.
        if (!loading) {
            File file = new File(localFile);
            if (file.exists()) {
                Picasso.get()
                        .load(file)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, new MemoryPolicy[]{MemoryPolicy.NO_STORE})
                        .config(Bitmap.Config.RGB_565)
                        .into(imageView, imageLoadListener);
            } else {
                Picasso.get()
                        .load(imageUrl)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, new MemoryPolicy[]{MemoryPolicy.NO_STORE})
                        .config(Bitmap.Config.RGB_565)
                        .into(imageView, imageLoadListener);
            }
        }
        loading = true;
    }

    /**
     * Success marks the image shown and starts the exposure poll; if no container is registered
     * yet, each tick returns early until registration sets adView. Failure stops the poll and
     * reports show_pic_error with the exception message.
     */
    private Callback imageLoadListener = new Callback() {
        @Override
        public void onSuccess() {
            imageShown = true;
            startExposureCheck();
        }

        @Override
        public void onError(Exception e) {
            stopExposureCheck();
            EventReporter.report("NativeAD", adInfo.getRequestId(),
                "show_pic_error", AdConstants.AD_IMG_SHOW_ERROR.code, e.getMessage(), "",
                0, "", "error", position, 0);
        }
    };

    private void initMediaView() {
        if (mediaView != null) return;
        imageView = new ImageView(KlevinSdk.getInstance().getContext());
        mediaView = new NativeMediaView(KlevinSdk.getInstance().getContext());
        mediaView.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mediaView.setMediaSize(width, height);
    }

    private void startExposureCheck() {
        // The flag stops a second start, such as from both load success and registration, from
        // posting a second chain of checks.
        if (exposureChecking) return;
        exposureChecking = true;
        HandlerUtils.postDelayed(exposureChecker, 200);
    }

    private void stopExposureCheck() {
        HandlerUtils.removeCallbacks(exposureChecker);
        exposureChecking = false;
    }

    private final Runnable exposureChecker = new Runnable() {
        @Override
        public void run() {
            try {
                // The next check is posted before this one runs, so the loop continues even if
                // checkExposure throws; only removeCallbacks ends it.
                HandlerUtils.postDelayed(exposureChecker, 200);
                checkExposure();
            } catch (Throwable t) {
                KlevinManager.reportException(t);
            }
        }
    };


    private void checkExposure() {
        if (exposureReported) {
            stopExposureCheck();
            return;
        }
        if (adView == null) return;
        // Once the container passes the visibility test, exposure is reported with the container's
        // current pixel size, the flag blocks any later report, and polling moves to the
        // visibility checker.
        if (ViewVisibilityUtils.isVisible(KlevinSdk.getInstance().getContext(), adView, 50, 0.9, true)) {
            reportExposure(adView.getWidth(), adView.getHeight());
            exposureReported = true;
            stopExposureCheck();
            startVisibilityCheck();
        }
    }

    private final Runnable visibilityChecker = new Runnable() {
        @Override
        public void run() {
            try {
                HandlerUtils.postDelayed(visibilityChecker, 200);
                checkVisibility();
            } catch (Throwable t) {
                KlevinManager.reportException(t);
            }
        }
    };

    private void startVisibilityCheck() {
        HandlerUtils.postDelayed(visibilityChecker, 200);
    }

    private void stopVisibilityCheck() {
        HandlerUtils.removeCallbacks(visibilityChecker);
    }

    private void checkVisibility() {
        // As soon as the container fails the same test, progress reporting and this poll both
        // stop; neither restarts if the ad becomes visible again, because exposure is already
        // marked as reported.
        if (!ViewVisibilityUtils.isVisible(KlevinSdk.getInstance().getContext(), adView, 50, 0.9, true))  {
            progressReporter.stopReporting();
            stopVisibilityCheck();
        }
    }
}
