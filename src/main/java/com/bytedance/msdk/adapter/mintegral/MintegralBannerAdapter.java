/*
 * Adapts MBridge SDK ads to the mediation layer's banner slot. loadAd reads the server parameters
 * and either loads a standard MBBannerView or, for sub type 4, a native ad rendered as an express
 * template view or as a self-rendered native ad. Each inner ad class extends TTBaseAd and owns the
 * SDK handler for its path. It picks bid loading when getAdm() is non-empty and plain loading
 * otherwise, and turns SDK callbacks into load, failure, show, click, leave-app and close events.
 * Load outcomes go through the outer adapter's notifyAdLoaded and notifyAdFailed, and display
 * events go to mTTAdatperCallback when it is a banner listener. The adapter's context field and
 * mGMAdSlotBanner are shared by all three ad classes, so loadAd sets context before building any
 * of them.
 */
package com.bytedance.msdk.adapter.mintegral;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.JProtect;
import com.bytedance.msdk.adapter.ad.GMBannerBaseAdapter;
import com.bytedance.msdk.adapter.listener.ITTAdapterBannerAdListener;
import com.bytedance.msdk.adapter.util.Logger;
import com.bytedance.msdk.adapter.util.TTLogUtil;
import com.bytedance.msdk.adapter.util.ThreadHelper;
import com.bytedance.msdk.adapter.util.UIUtils;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.format.TTMediaView;
import com.bytedance.msdk.api.format.TTNativeAdView;
import com.bytedance.msdk.api.v2.GMAdConstant;
import com.bytedance.msdk.api.v2.ad.nativeAd.GMViewBinder;
import com.bytedance.msdk.base.TTBaseAd;
import com.mbridge.msdk.nativex.view.MBMediaView;
import com.mbridge.msdk.out.BannerAdListener;
import com.mbridge.msdk.out.BannerSize;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.Frame;
import com.mbridge.msdk.out.MBBannerView;
import com.mbridge.msdk.out.MBBidNativeHandler;
import com.mbridge.msdk.out.MBNativeAdvancedHandler;
import com.mbridge.msdk.out.MBNativeHandler;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.NativeAdvancedAdListener;
import com.mbridge.msdk.out.NativeListener;
import com.mbridge.msdk.out.OnMBMediaViewListener;
import com.mbridge.msdk.widget.MBAdChoice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MintegralBannerAdapter extends GMBannerBaseAdapter {


    /**
     * Context from the latest loadAd call. The banner path reads it directly, and it is handed to
     * the express and native ads when they are built. MTBannerView.onDestroy sets it to null.
     */
    private Context context;

    /**
     * True only when the server params contain allow_show_close_btn set to true. It is applied to
     * the MBBannerView in MTBannerView.loadAd, so it must be set before that call.
     */
    private boolean allowShowCloseBtn;

    /**
     * Keeps the standard banner ad reachable after loadAd returns; the express and native paths
     * keep no such field.
     */
    private MTBannerView bannerView;

    @Override
    public String getSdkVersion() {
        return "MAL_16.1.17";
    }

    @Override
    public String getAdNetWorkName() {
        return "mintegral";
    }

    @Override
    public void destroy() {

    }

    /**
     * Standard banner path: wraps one MBBannerView created in loadAd, sized to the full screen
     * width, and reports only the first load outcome to the outer adapter.
     */
    class MTBannerView extends TTBaseAd {

        private MBBannerView mbBannerView;
        /**
         * Once a success or failure has been passed on, later load callbacks from the view are
         * dropped, so the mediation layer sees one outcome per ad.
         */
        private AtomicBoolean notified = new AtomicBoolean(false);
        /**
         * Volatile because onDestroy may set it on one thread while hasDestroyed is read on
         * another; it is set before the posted UI-thread release runs.
         */
        private volatile boolean destroyed = false;

        MTBannerView() {
            notified.set(false);
        }

        /**
         * Casts without checking; every caller tests mTTAdatperCallback with instanceof first,
         * which also filters out null.
         */
        @JProtect
        private ITTAdapterBannerAdListener getAdListener() {
            return (ITTAdapterBannerAdListener) mTTAdatperCallback;
        }

        @Override
        public String getReqId() {
            // Before loadAd creates the view there is no SDK request id, so the base class value
            // is used.
            if (mbBannerView != null) {
                return mbBannerView.getRequestId();
            }
            return super.getReqId();
        }


        /**
         * Returns {width, height} in pixels for the view's layout params: the width is always the
         * full screen width and the height keeps the aspect ratio of the banner type. On a 1080 px
         * screen, type 1 gives 1080*50/320 = 168 after integer division, type 3 gives 1080*250/300
         * = 900, and type 6 with a 600x300 slot gives 300*1080/600 = 540. Unknown types get height
         * 0.
         */
        private int[] computeSize(int containerType) {
            int h, screenWidth = UIUtils.getScreenWidth(context);
            switch (containerType) {
                case 6:
                    if (mGMAdSlotBanner.getWidth() > 0 && mGMAdSlotBanner.getHeight() > 0) {
                        // Multiplies before dividing, so the integer truncation happens only once,
                        // at the end.
                        h = mGMAdSlotBanner.getHeight() * screenWidth / mGMAdSlotBanner.getWidth();
                        break;
                    }
                    // without a valid custom size, fall back to the 320x50 ratio
                case 1:
                    h = screenWidth * 50 / 320;
                    break;
                case 2:
                    h = screenWidth * 100 / 320;
                    break;
                case 3:
                    h = screenWidth * 250 / 300;
                    break;
                case 4:
                    h = screenWidth * 60 / 468;
                    break;
                case 5:
                    h = screenWidth * 90 / 728;
                    break;
                default:
                    h = 0;
                    break;
            }
            return new int[]{screenWidth, h};
        }

        /**
         * Maps the slot's banner type to the BannerSize passed to init. Only type 4, and type 6
         * with both slot dimensions positive, pass an explicit width and height. Type 6 without
         * them, and every unknown type, fall back to the same size as type 1.
         */
        private BannerSize toBannerSize(int type) {
            switch (type) {
                case 1:
                    return new BannerSize(4, 0, 0);
                case 2:
                    return new BannerSize(1, 0, 0);
                case 3:
                    return new BannerSize(2, 0, 0);
                case 4:
                    return new BannerSize(5, 468, 60);
                case 5:
                    return new BannerSize(3, 0, 0);
                case 6:
                    if (mGMAdSlotBanner.getWidth() > 0 && mGMAdSlotBanner.getHeight() > 0) {
                        return new BannerSize(5, mGMAdSlotBanner.getWidth(), mGMAdSlotBanner.getHeight());
                    }
                    return new BannerSize(4, 0, 0);
                default:
                    return new BannerSize(4, 0, 0);
            }
        }

        @JProtect
        public void loadAd() {
            mbBannerView = new MBBannerView(context);
            mbBannerView.init(toBannerSize(mGMAdSlotBanner.getBannerSize()), "", getAdSlotId());

            // Uses the same banner type as the SDK size, so the view's box matches the requested
            // format; see computeSize for the numbers.
            int[] sizeArray = computeSize(mGMAdSlotBanner.getBannerSize());
            mbBannerView.setLayoutParams(new ViewGroup.LayoutParams(sizeArray[0], sizeArray[1]));
            mbBannerView.setAllowShowCloseBtn(allowShowCloseBtn);
            // disable automatic refresh
            mbBannerView.setRefreshTime(0);
            // The listener is attached before load or loadFromBid, so callbacks fired during
            // loading are not missed.
            mbBannerView.setBannerAdListener(bannerListener);
            // A non-empty getAdm() is a bid response, which is loaded directly; otherwise the view
            // requests an ad itself.
            if (!TextUtils.isEmpty(getAdm())) {
                Logger.d("TTMediationSDK", TTLogUtil.getTagThirdLevelById(getAdapterRit(), getAdSlotId())
                        + "loadAdWithBid......MintegralBannerAdapter...loadAd start....");
                mbBannerView.loadFromBid(getAdm());
            } else {
                Logger.d("TTMediationSDK", TTLogUtil.getTagThirdLevelById(getAdapterRit(), getAdSlotId())
                        + "loadAdWithoutBid......MintegralBannerAdapter...loadAd start....");

                mbBannerView.load();
            }
        }

        @JProtect
        @Override
        public View getAdView() {
            // Returns the SDK view itself once loadAd has created it, for the caller to place in
            // its own container.
            if (mbBannerView != null) {
                return mbBannerView;
            }
            return super.getAdView();
        }


        /**
         * Bridges MBBannerView callbacks. Load results go to the outer adapter, while impression,
         * click, leave-app and close go to mTTAdatperCallback. After onDestroy nulls that field
         * the instanceof checks fail, so these events are dropped.
         */
        BannerAdListener bannerListener = new BannerAdListener() {
            @JProtect
            @Override
            public void onLoadSuccessed(MBridgeIds mBridgeIds) {
                if (!notified.get()) {
                    getOuterAdapter().notifyAdLoaded(MTBannerView.this);
                    notified.set(true);
                }
            }

            @JProtect
            @Override
            public void onLoadFailed(MBridgeIds mBridgeIds, String message) {
                if (!notified.get()) {
                    notified.set(true);
                    MintegralBannerAdapter.this.notifyAdFailed(new AdError(message));
                }
            }

            @JProtect
            @Override
            public void onLogImpression(MBridgeIds mBridgeIds) {
                if (mTTAdatperCallback instanceof ITTAdapterBannerAdListener) {
                    getAdListener().onAdShow();
                }
            }

            // Full-screen open and close are not passed on to the mediation layer.
            @Override
            public void showFullScreen(MBridgeIds mBridgeIds) {

            }

            @Override
            public void closeFullScreen(MBridgeIds mBridgeIds) {

            }

            @JProtect
            @Override
            public void onClick(MBridgeIds mBridgeIds) {
                if (mTTAdatperCallback instanceof ITTAdapterBannerAdListener) {
                    getAdListener().onAdClicked();
                }

            }

            @JProtect
            @Override
            public void onLeaveApp(MBridgeIds mBridgeIds) {
                if (mTTAdatperCallback instanceof ITTAdapterBannerAdListener) {
                    getAdListener().onAdLeftApplication();
                }
            }

            @JProtect
            @Override
            public void onCloseBanner(MBridgeIds mBridgeIds) {
                if (mTTAdatperCallback instanceof ITTAdapterBannerAdListener) {
                    getAdListener().onAdClosed();
                }
            }
        };

        @Override
        public boolean hasDestroyed() {
            return destroyed;
        }

        /**
         * Marks the ad destroyed at once, then posts listener removal and release of the SDK view
         * to the UI thread, where views are handled. The callback and the adapter's context are
         * cleared straight away, so SDK events arriving before the posted release runs find no
         * listener.
         */
        @Override
        public void onDestroy() {
            destroyed = true;
            ThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mbBannerView != null) {
                        mbBannerView.setBannerAdListener(null);
                        mbBannerView.release();
                    }
                }
            });

            mTTAdatperCallback = null;
            context = null;
            super.onDestroy();
        }

        /**
         * Gives the anonymous listener an explicit handle on the enclosing adapter for reporting
         * load success.
         */
        final MintegralBannerAdapter getOuterAdapter() {
            return MintegralBannerAdapter.this;
        }

    }

    /**
     * Entry point from the mediation layer. It stores the context first because every ad class
     * reads it while being built or loaded. It then stops with a slot-null failure if
     * mGMAdSlotBanner is missing, since all size and mute logic reads the slot.
     */
    @JProtect
    @Override
    public void loadAd(Context context, Map<String, Object> serverParams) {
        super.loadAd(context, serverParams);
        this.context = context;

        if (mGMAdSlotBanner == null) {
            notifyLoadFailBecauseGMAdSlotIsNull();
            return;
        }
        if (serverParams != null) {
            // The key must be present, and its value is cast to boolean, so it must hold a
            // Boolean.
            allowShowCloseBtn = serverParams.containsKey("allow_show_close_btn") && (boolean) serverParams.get("allow_show_close_btn");
            Object subAdObj = serverParams.get("tt_ad_sub_type");
            // Sub type 4 routes the banner slot to a native ad. Origin type 1 renders it as an
            // express (template) ad and 2 as a self-rendered native ad. An absent origin fails like
            // an unknown one. If serverParams is null, no ad is loaded at all.
            if (subAdObj != null && (int) subAdObj == 4) {
                Object origin = serverParams.get("tt_ad_origin_type");
                if (origin != null) {
                    int originAdType = (int) origin;
                    if (originAdType == 1) {
                        loadExpressAd();
                    } else if (originAdType == 2) {
                        loadNativeAd();
                    } else {
                        notifyAdFailed(new AdError("渲染类型错误"));
                    }
                } else {
                    notifyAdFailed(new AdError("渲染类型错误"));
                }

            } else {
                // Any sub type other than 4, including a missing one, takes the standard
                // MBBannerView path.
                bannerView = new MTBannerView();
                bannerView.loadAd();
            }
        }

    }

    /**
     * The template handler is built from an Activity, so a context that is not an Activity fails
     * the load at once and no handler is created.
     */
    @JProtect
    private void loadExpressAd() {
        if (context instanceof Activity) {
            MTExpressNativeAd nativeAd = new MTExpressNativeAd((Activity) context);
            nativeAd.startLoading();
        } else {
            notifyAdFailed(new AdError("需要Activity ,但传的是context"));
        }
    }

    /**
     * The self-rendered path accepts any Context; the caller builds the layout later, and it is
     * bound in registerViewForInteraction.
     */
    @JProtect
    private void loadNativeAd() {
        MTNativeAd nativeAd = new MTNativeAd(context);
        nativeAd.startLoading();
    }


    /**
     * Template-rendered native path. The SDK builds the ad view from a handler sized to the slot,
     * and success is reported only after render finds that view.
     */
    class MTExpressNativeAd extends TTBaseAd {

        private volatile boolean destroyed = false;

        /**
         * The one SDK handler used for loading, readiness checks, pause and resume, the ad view
         * and the request id; onDestroy releases it.
         */
        MBNativeAdvancedHandler handler;

        MTExpressNativeAd(Activity activity) {
            setExpressAd(true);
            handler = new MBNativeAdvancedHandler(activity, "", getAdSlotId());

            // The size from getBannerSize is treated as dp and converted to pixels before it is
            // given to the handler.
            int[] rawSize = getBannerSize(mGMAdSlotBanner.getBannerSize(), mGMAdSlotBanner);
            int w = (int) UIUtils.dip2Px(activity, rawSize[0]);
            int h = (int) UIUtils.dip2Px(activity, rawSize[1]);
            Logger.d("TMe", "--==-- w: " + w + ", h: " + h);

            handler.setNativeViewSize(w, h);
            if (mGMAdSlotBanner != null) {
                handler.setPlayMuteState(mGMAdSlotBanner.isMuted() ? 1 : 2);
            }

            handler.setAdListener(new NativeAdvancedAdListener() {
                @Override
                public void onLoadSuccessed(MBridgeIds mBridgeIds) {
                    // Success is not reported here. render first checks for a view group, then
                    // reports either a loaded ad or a render failure.
                    render();
                }

                @Override
                public void onLoadFailed(MBridgeIds mBridgeIds, String message) {
                    MintegralBannerAdapter.this.notifyAdFailed(new AdError(message));
                }

                @Override
                public void onLogImpression(MBridgeIds mBridgeIds) {
                    if (mTTAdatperCallback instanceof ITTAdapterBannerAdListener) {
                        getAdListener().onAdShow();
                    }
                    Logger.w("TTMediationSDK", TTLogUtil.getTagThirdLevelById(getAdapterRit(), getAdSlotId())
                            + "banner混出 MT native expression onLogImpression=" + toString());
                }

                @Override
                public void showFullScreen(MBridgeIds mBridgeIds) {

                }

                @Override
                public void closeFullScreen(MBridgeIds mBridgeIds) {

                }

                @Override
                public void onClick(MBridgeIds mBridgeIds) {
                    Logger.w("TTMediationSDK", TTLogUtil.getTagThirdLevelById(getAdapterRit(), getAdSlotId())
                            + "banner混出 MT native expression onAdClick");
                    if (mTTAdatperCallback instanceof ITTAdapterBannerAdListener) {
                        getAdListener().onAdClicked();
                    }

                }

                @Override
                public void onLeaveApp(MBridgeIds mBridgeIds) {
                    Logger.w("TTMediationSDK", TTLogUtil.getTagThirdLevelById(getAdapterRit(), getAdSlotId())
                            + "banner混出 MT native expression onLeaveApp");
                    if (mTTAdatperCallback instanceof ITTAdapterBannerAdListener) {
                        getAdListener().onAdLeftApplication();
                    }
                }

                @Override
                public void onClose(MBridgeIds mBridgeIds) {
                    Logger.w("TTMediationSDK", TTLogUtil.getTagThirdLevelById(getAdapterRit(), getAdSlotId())
                            + "banner混出 MT native expression onClose");
                    if (mTTAdatperCallback instanceof ITTAdapterBannerAdListener) {
                        getAdListener().onAdClosed();
                    }
                }
            });

        }

        /**
         * Makes the same choice as the banner path: a bid response from getAdm() is loaded by
         * token, otherwise the handler makes a normal request.
         */
        @JProtect
        void startLoading() {
            if (TextUtils.isEmpty(getAdm())) {
                Logger.d("TTMediationSDK", TTLogUtil.getTagThirdLevelById(getAdapterRit(), getAdSlotId())
                        + "banner混出 loadAdWithoutBid......Mintegral MTExpressNativeAd...loadAd start....");

                loadExpressWithoutBid();
            } else {
                Logger.d("TTMediationSDK", TTLogUtil.getTagThirdLevelById(getAdapterRit(), getAdSlotId())
                        + "banner混出 loadAdWithBid......Mintegral MTExpressNativeAd...loadAd start....");
                loadBid(getAdm());
            }
        }

        @JProtect
        private void loadExpressWithoutBid() {
            if (handler != null) {
                handler.load();
            }
        }

        @JProtect
        private void loadBid(String bid) {
            if (handler != null) {
                handler.loadByToken(bid);
            }
        }

        @Override
        public boolean hasDestroyed() {
            return destroyed;
        }

        /**
         * Only the handler release is posted to the UI thread. mTTAdatperCallback is not cleared
         * here, so callbacks that arrive before the release still reach it.
         */
        @Override
        public void onDestroy() {
            destroyed = true;
            ThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.release();
                    }
                }
            });
            super.onDestroy();
        }

        @JProtect
        @Override
        public void render() {
            super.render();
            ViewGroup nativeView = handler != null ? handler.getAdViewGroup() : null;
            if (nativeView == null) {
                MintegralBannerAdapter.this.notifyAdFailed(new AdError("渲染失败"));
                return;
            }
            handler.onResume();
            MintegralBannerAdapter.this.notifyAdLoaded(MTExpressNativeAd.this);
        }

        @JProtect
        private ITTAdapterBannerAdListener getAdListener() {
            return (ITTAdapterBannerAdListener) mTTAdatperCallback;
        }

        /**
         * Asks the handler whether the ad is ready, passing the bid token when getAdm() is
         * non-empty so the check matches the way the ad was loaded. A missing handler counts as
         * not ready.
         */
        @Override
        public GMAdConstant.AdIsReadyStatus isReadyStatus() {
            boolean ready = false;
            if (!TextUtils.isEmpty(getAdm())) {
                if (handler != null && handler.isReady(getAdm())) {
                    ready = true;
                }
            } else {
                if (handler != null && handler.isReady()) {
                    ready = true;
                }
            }
            return ready ? GMAdConstant.AdIsReadyStatus.AD_IS_READY : GMAdConstant.AdIsReadyStatus.AD_IS_NOT_READY;
        }

        /**
         * Lets the base class handle the pause first, then pauses the handler.
         */
        @Override
        public void onPause() {
            super.onPause();
            if (handler != null) {
                handler.onPause();
            }
        }

        /**
         * Lets the base class handle the resume first, then resumes the handler.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (handler != null) {
                handler.onResume();
            }
        }

        @JProtect
        @Override
        public View getAdView() {
            if (handler != null){
                return handler.getAdViewGroup();
            }
            return super.getAdView();
        }

        @Override
        public String getReqId() {
            if (handler != null) {
                return handler.getRequestId();
            }
            return super.getReqId();
        }
    }


    /**
     * Self-rendered native path. It loads one Campaign and copies its text and image fields into
     * the base ad for the caller's layout. Later it wires the caller's views, a media view and an
     * ad-choice badge to the handler that did the load.
     */
    class MTNativeAd extends TTBaseAd {

        private volatile boolean destroyed = false;

        /**
         * Only one of these two handlers is created per ad, chosen by whether getAdm() was empty
         * when loading started. Later calls repeat the getAdm() test to find the right one.
         */
        MBNativeHandler nativeHandler;
        MBBidNativeHandler bidNativeHandler;
        Campaign campaign;
        /**
         * This ad's own copy of the context, so nulling the adapter's context field does not
         * affect it.
         */
        Context context;
        /**
         * Stored by registerViewForInteraction so unregisterView can hand the same container and
         * view list back to the handler.
         */
        ViewGroup adContainer;
        List<View> clickViews;
        /**
         * Created during registration when the container is a TTNativeAdView; destroyed in
         * onDestroy.
         */
        MBMediaView mediaView;


        MTNativeAd(Context context) {
            this.context = context;
            setExpressAd(false);
        }

        @JProtect
        void startLoading() {
            if (TextUtils.isEmpty(getAdm())) {
                Logger.d("TTMediationSDK", TTLogUtil.getTagThirdLevelById(getAdapterRit(), getAdSlotId())
                        + "banner混出 loadAdWithoutBid......Mintegral MTNativeAd...loadAd start....");

                loadNativeWithoutBid();
            } else {
                Logger.d("TTMediationSDK", TTLogUtil.getTagThirdLevelById(getAdapterRit(), getAdSlotId())
                        + "banner混出 loadAdWithBid......Mintegral MTNativeAd...loadAd start....");
                loadBid(getAdm());
            }


        }

        @JProtect
        private void loadNativeWithoutBid() {
            // Requests a single ad with video allowed. loadBid builds identical properties, so
            // both paths ask for the same kind of ad.
            Map<String, Object> properties = MBNativeHandler.getNativeProperties("", getAdSlotId());
            properties.put("ad_num", 1);
            properties.put("videoSupport", true);// allow video ads
            nativeHandler = new MBNativeHandler(properties, context);
            nativeHandler.setAdListener(nativeAdListener);
            // Call this to load ad
            nativeHandler.load();
        }

        @JProtect
        private void loadBid(String bid) {
            Map<String, Object> properties = MBNativeHandler.getNativeProperties("", getAdSlotId());
            properties.put("ad_num", 1);
            properties.put("videoSupport", true);// allow video ads

            bidNativeHandler = new MBBidNativeHandler(properties, context);
            bidNativeHandler.setAdListener(nativeAdListener);
            // Call this to load ad
            bidNativeHandler.bidLoad(bid);
        }

        NativeListener.NativeAdListener nativeAdListener = new NativeListener.NativeAdListener() {

            // Uses only the first campaign. A null or empty list, or a null first entry, is
            // reported as a failure with no ad. The campaign is bound before notifyAdLoaded, so
            // the copied fields are in place when the mediation layer reads them.
            @JProtect
            @Override
            public void onAdLoaded(List<Campaign> campaigns, int templateType) {
                if (campaigns != null && campaigns.size() > 0 && campaigns.get(0) != null) {
                    campaign = campaigns.get(0);
                    bindCampaign(campaign);
                    getOuterAdapter().notifyAdLoaded(MTNativeAd.this);
                } else {
                    MintegralBannerAdapter.this.notifyAdFailed(new AdError("请求成功，但无广告可用"));
                }
            }

            @JProtect
            @Override
            public void onAdLoadError(String message) {
                MintegralBannerAdapter.this.notifyAdFailed(new AdError(message));
            }

            @Override
            public void onAdFramesLoaded(List<Frame> frames) {

            }

            @JProtect
            @Override
            public void onLoggingImpression(int adSourceType) {

                if (mTTAdatperCallback instanceof ITTAdapterBannerAdListener) {
                    getAdListener().onAdShow();
                }
                Logger.w("TTMediationSDK", TTLogUtil.getTagThirdLevelById(getAdapterRit(), getAdSlotId())
                        + "banner混出 onLoggingImpression...onLoggingImpression....=" + toString());
            }

            // A null campaign is ignored entirely, with neither a click report nor a log line.
            @JProtect
            @Override
            public void onAdClick(Campaign campaign) {
                if (campaign != null) {
                    if (mTTAdatperCallback instanceof ITTAdapterBannerAdListener) {
                        getAdListener().onAdClicked();
                    }
                    Logger.w("TTMediationSDK", TTLogUtil.getTagThirdLevelById(getAdapterRit(), getAdSlotId())
                            + "banner混出 MT onAdClick...onAdClick....");
                }
            }
        };

        @JProtect
        private ITTAdapterBannerAdListener getAdListener() {
            return (ITTAdapterBannerAdListener) mTTAdatperCallback;
        }

        /**
         * Attaches the tracking listener to the handler that did the load, chosen by the same
         * getAdm() test used in startLoading, then copies the campaign fields into the base ad.
         * The source is set to the app name, the same value as the title.
         */
        private void bindCampaign(Campaign campaign) {
            if (!TextUtils.isEmpty(getAdm())) {
                bidNativeHandler.setTrackingListener(trackingListener);
            } else {
                nativeHandler.setTrackingListener(trackingListener);
            }
            setAdDescription(campaign.getAppDesc());
            setTitle(campaign.getAppName());
            setIconUrl(campaign.getIconUrl());
            setImageUrl(campaign.getImageUrl());
            setActionText(campaign.getAdCall());
            setPackageName(campaign.getPackageName());
            setRating(campaign.getRating());
            setImageMode(5);
            setSource(campaign.getAppName());

            // The interaction type is 4 when the call-to-action text exactly equals one of these
            // labels, such as install, and 3 otherwise. The match uses equals, so it is
            // case-sensitive: Install gives 3.
            List<String> downloadText = new ArrayList<>();
            downloadText.add("安装");
            downloadText.add("立即下载");
            downloadText.add("立即安装");
            downloadText.add("下载");
            downloadText.add("install");

            setInteractionType(downloadText.contains(campaign.getAdCall()) ? 4 : 3);
        }

        /**
         * Only logs download and redirection progress. It returns false from
         * onInterceptDefaultLoadingDialog, so it does not intercept that dialog.
         */
        NativeListener.NativeTrackingListener trackingListener = new NativeListener.NativeTrackingListener() {
            @Override
            public void onDownloadStart(Campaign campaign) {
                Log.e("pro", "start---");
            }

            @Override
            public void onDownloadFinish(Campaign campaign) {
                Log.e("pro", "finish---");
            }

            @Override
            public void onDownloadProgress(int progress) {
                Log.e("pro", "progress----" + progress);
            }

            @Override
            public boolean onInterceptDefaultLoadingDialog() {
                return false;
            }

            @Override
            public void onShowLoading(Campaign campaign) {

            }

            @Override
            public void onDismissLoading(Campaign campaign) {

            }

            @Override
            public void onStartRedirection(Campaign campaign, String url) {
                Log.e("pro", "onStartRedirection---");
            }

            @Override
            public void onFinishRedirection(Campaign campaign, String url) {
                Log.e("pro", "onFinishRedirection---" + url);
            }

            @Override
            public void onRedirectionFailed(Campaign campaign, String url) {
                Log.e("pro", "onRedirectionFailed---");
            }
        };


        @Override
        public boolean hasDestroyed() {
            return destroyed;
        }

        /**
         * Builds the click-view list handed to the SDK. When the container is a TTNativeAdView and
         * a campaign has loaded, it first adds a configured MBMediaView and an ad-choice badge. It
         * then appends the caller's click views, creative views and the media view, and registers
         * them with the handler for the load path. A new list is made on every call.
         */
        @JProtect
        @Override
        public void registerViewForInteraction(@NonNull ViewGroup container, List<View> clickViews, List<View> creativeViews, GMViewBinder viewBinder) {
            super.registerViewForInteraction(container, clickViews, creativeViews, viewBinder);
            this.adContainer = container;
            this.clickViews = new ArrayList<>();
            if ((container instanceof TTNativeAdView) && campaign != null) {
                TTNativeAdView ttNativeAdView = (TTNativeAdView) container;
                mediaView = new MBMediaView(context);
                mediaView.setProgressVisibility(true);
                mediaView.setSoundIndicatorVisibility(true);
                // A missing slot counts as muted, so sound is on only when a slot exists and is
                // not muted.
                boolean isSilentVideo = mGMAdSlotBanner == null || mGMAdSlotBanner.isMuted();
                mediaView.setVideoSoundOnOff(!isSilentVideo);
                mediaView.setIsAllowFullScreen(false);
                mediaView.setAllowVideoRefresh(false);
                mediaView.setAllowLoopPlay(false);
                mediaView.setOnMediaViewListener(mediaViewListener);
                MBAdChoice mbAdChoice = new MBAdChoice(context);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A zero badge dimension from the campaign keeps WRAP_CONTENT for that side.
                if (campaign.getAdchoiceSizeHeight() != 0) {
                    layoutParams.height = campaign.getAdchoiceSizeHeight();
                }
                if (campaign.getAdchoiceSizeWidth() != 0) {
                    layoutParams.width = campaign.getAdchoiceSizeWidth();
                }
                // Layout margins are in pixels, so the badge sits 8 px in from the top-right
                // corner.
                layoutParams.rightMargin = 8;
                layoutParams.topMargin = 8;
                layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
                mbAdChoice.setCampaign(campaign);
                mbAdChoice.setId(R.id.tt_mediation_mtg_ad_choice);
                // Removes at most one earlier badge, so registering the same view again does not
                // stack badges.
                for (int i = 0; i < ttNativeAdView.getChildCount(); i++) {
                    View child = ttNativeAdView.getChildAt(i);
                    if (child instanceof MBAdChoice) {
                        ttNativeAdView.removeViewInLayout(child);
                        break;
                    }
                }
                ttNativeAdView.addView(mbAdChoice, layoutParams);
                // The media slot is found by the binder's mediaViewId. The SDK media view replaces
                // any children there and fills the slot, since -1 is MATCH_PARENT for both sides.
                TTMediaView ttMediaView = (TTMediaView) ttNativeAdView.findViewById(viewBinder.mediaViewId);
                if (ttMediaView != null) {
                    ttMediaView.removeAllViews();
                    ttMediaView.addView(mediaView, -1, -1);
                }
                this.clickViews.add(ttMediaView);
                mediaView.setNativeAd(campaign);
            }
            if (clickViews != null) {
                this.clickViews.addAll(clickViews);
            }
            if (creativeViews != null) {
                this.clickViews.addAll(creativeViews);
            }
            if (mediaView != null) {
                this.clickViews.add(mediaView);
            }

            // Registers with the handler for the load path; that handler is null only if loading
            // never started.
            if (TextUtils.isEmpty(getAdm())) {
                if (nativeHandler != null) {
                    nativeHandler.registerView(container, this.clickViews, campaign);
                }
            } else {
                if (bidNativeHandler != null) {
                    bidNativeHandler.registerView(container, this.clickViews, campaign);
                }
            }
        }

        /**
         * Hands the container and list saved by registerViewForInteraction back to the handler for
         * the current path.
         */
        @Override
        public void unregisterView() {
            if (!TextUtils.isEmpty(getAdm())) {
                if (bidNativeHandler != null) {
                    bidNativeHandler.unregisterView(adContainer, clickViews, campaign);
                }
            } else {
                if (nativeHandler != null) {
                    nativeHandler.unregisterView(adContainer, clickViews, campaign);
                }
            }
        }

        /**
         * On the UI thread, clears both listeners before releasing each handler that exists, so no
         * callback runs during or after release. It then destroys the media view.
         */
        @Override
        public void onDestroy() {
            destroyed = true;
            ThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (nativeHandler != null) {
                        nativeHandler.setTrackingListener(null);
                        nativeHandler.setAdListener(null);
                        nativeHandler.release();
                    }
                    if (bidNativeHandler != null) {
                        bidNativeHandler.setTrackingListener(null);
                        bidNativeHandler.setAdListener(null);
                        bidNativeHandler.bidRelease();
                    }

                    if (mediaView != null) {
                        mediaView.destory();
                    }
                }
            });
            super.onDestroy();
        }

        /**
         * Video clicks are reported as ad clicks, like handler clicks. Video start is passed to
         * mTTVideoListener only when one is set.
         */
        OnMBMediaViewListener mediaViewListener = new OnMBMediaViewListener() {
            @JProtect
            @Override
            public void onVideoAdClicked(Campaign campaign) {
                if (mTTAdatperCallback instanceof ITTAdapterBannerAdListener) {
                    getAdListener().onAdClicked();
                }
                Logger.w("TTMediationSDK", TTLogUtil.getTagThirdLevelById(getAdapterRit(), getAdSlotId())
                        + "banner混出 MT onVideoAdClicked...onVideoAdClicked....");
            }

            @JProtect
            @Override
            public void onVideoStart() {
                if (mTTVideoListener != null) {
                    mTTVideoListener.onVideoStart();
                }
            }

            @Override
            public void onFinishRedirection(Campaign campaign, String url) {

            }

            @Override
            public void onRedirectionFailed(Campaign campaign, String url) {

            }

            @Override
            public void onStartRedirection(Campaign campaign, String url) {

            }

            @Override
            public void onEnterFullscreen() {

            }

            @Override
            public void onExitFullscreen() {

            }
        };

        final MintegralBannerAdapter getOuterAdapter() {
            return MintegralBannerAdapter.this;
        }

        /**
         * Builds a new badge bound to the loaded campaign on every call, separate from the one
         * placed in registerViewForInteraction.
         */
        @Override
        public View getAdLogoView() {
            MBAdChoice choice = new MBAdChoice(context);
            choice.setCampaign(campaign);
            return choice;
        }
    }


}
