/*
 * Shows an HTML ad in a pooled web view inside a frame that is added to the caller's container. It
 * can also lay a native video view over the part of the page the script reports as its main
 * resource. After construction, init() obtains the web view, registers the script bridge handlers
 * and creates the optional video presenter. show() then loads the assembled HTML once and may
 * start a render timer. When the page sends "ad_ready", the web view is added to the frame,
 * listeners are told, and a measure request goes back to the page; its replies resize the view and
 * place the video. hide() tears everything down and hands the web view back to the manager.
 */
package com.tencent.klevin.ads.widget.video;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.tencent.klevin.ads.ad.AdSize;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.impl.AdConstants;
import com.tencent.klevin.ads.impl.AdTypeMapper;
import com.tencent.klevin.ads.macro.MacroUtils;
import com.tencent.klevin.ads.timing.AdTimingDetail;
import com.tencent.klevin.ads.web.CardIconResolver;
import com.tencent.klevin.ads.web.CreativeResourceHandler;
import com.tencent.klevin.ads.web.JsBridgeResourceHandler;
import com.tencent.klevin.ads.widget.webview.AdEventHandler;
import com.tencent.klevin.ads.widget.webview.JsCallData;
import com.tencent.klevin.ads.widget.webview.RenderTimeoutListener;
import com.tencent.klevin.ads.widget.webview.RenderTimeoutTimer;
import com.tencent.klevin.ads.widget.webview.WebViewController;
import com.tencent.klevin.ads.widget.webview.WebViewManager;
import com.tencent.klevin.ads.widget.webview.bridge.JsCallback;
import com.tencent.klevin.ads.widget.webview.handler2.EventsHandler;
import com.tencent.klevin.ads.widget.webview.handler2.IsAppInstalledHandler;
import com.tencent.klevin.ads.widget.webview.handler2.IsVideoAdHandler;
import com.tencent.klevin.ads.widget.webview.handler2.KlevinInitHandler;
import com.tencent.klevin.ads.widget.webview.handler2.WebPerformanceHandler;
import com.tencent.klevin.ads.widget.webview.handler2.WebReportHandler;
import com.tencent.klevin.base.config.AdStrategyConfig;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.webview.JsError;
import com.tencent.klevin.base.webview.listener.WebViewListener;
import com.tencent.klevin.base.webview.resource.ResourceHandlerChain;
import com.tencent.klevin.base.webview.view.ViewCallback;
import com.tencent.klevin.utils.DisplayUtils;
import com.tencent.klevin.utils.FileUtils;
import com.tencent.klevin.utils.HandlerUtils;
import com.tencent.klevin.utils.Md5Utils;
import com.tencent.klevin.utils.ReportParams;
import com.tencent.klevin.utils.SdkInfo;
import com.tencent.klevin.utils.TaskExecutor;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the page's event sink, performance sink, render-timeout listener and layout callback for
 * the one web view it owns, so every script and web view signal for this ad ends up in this
 * instance.
 */
public class WebAdView implements AdEventHandler, WebPerformanceHandler.PerformanceCallback, RenderTimeoutListener, AdWidgetHost,
        ViewCallback {

    private static final String WEB_TAG = "KLEVINSDK_WebAdView";

    // WebView 真正的渲染宽度
    private int webViewWidth;
    /**
     * The last size pushed to the frame and size listener. Both start at 0, so the first positive
     * size always gets through updateSize.
     */
    private int lastWidth;
    private int lastHeight;
    /**
     * Pixel size from calculateAdSizePx. Either value can be MATCH_PARENT (-1) when the dp value
     * is not positive; onLayout only reapplies the size when both are above 0.
     */
    private int adWidthPx;
    private int adHeightPx;
    /**
     * Requested size in dp. When null, the width follows the laid-out web view and the height
     * follows what the page measures.
     */
    private AdSize adSize;
    private Context context;
    private ViewGroup container;
    /**
     * HTML appended after the bridge scripts in buildHtml; replacing it only has an effect before
     * show() loads the page.
     */
    private String htmlTemplate;
    private WebViewController adWebView;
    private FrameLayout webContainer;
    /**
     * Gates both sending measure requests and applying their results, so turning it off also drops
     * replies already on the way.
     */
    private volatile boolean autoHeightEnabled = true;
    private Handler mainHandler;
    private AdInfo adInfo;
    private String adTypeName;
    private String templateMd5;
    /**
     * Makes show() load the page at most once.
     */
    private volatile boolean webViewLoaded;
    private StateListener stateListener;
    private SizeListener sizeChangeListener;
    private AdWebView videoPlayer;
    /**
     * Render timeout given to setDuration; zero or less means show() starts no timer.
     */
    private long timeoutMillis;
    private RenderTimeoutListener renderTimeoutListener;
    private String resourceUrl;

    private WebViewForwarder webViewCallback;

    private WebViewListener externalWebViewCallback;
    private RenderTimeoutTimer renderTimeoutTimer;

    /**
     * Set by hide() so a second teardown returns at once.
     */
    private volatile boolean destroyed = false;
    /**
     * Together with renderFailed, keeps onRenderSuccess to at most one run and stops it from
     * running after a reported failure.
     */
    private volatile boolean renderSuccess;
    private volatile boolean renderFailed;
    /**
     * False until the first main-resource measurement adds the video view; later measurements only
     * move it.
     */
    private volatile boolean videoAttached = false;

    /**
     * The frame is added to the container right away, before any web view exists. With a positive
     * dp size, for example 320x50 dp at density 2, the frame is fixed at 640x100 px; otherwise it
     * fills the parent. The ad type name is resolved here for error reports and stays null when
     * adInfo is null.
     */
    public WebAdView(Context context, ViewGroup container, AdInfo adInfo, AdSize adSize, String htmlTemplate) {
        mainHandler = new Handler(Looper.getMainLooper());
        this.context = context;
        this.container = container;
        this.adInfo = adInfo;
        this.adSize = adSize;
        this.htmlTemplate = htmlTemplate;
        this.webContainer = new FrameLayout(this.context);
        if (this.adSize != null && this.adSize.getWidth() > 0 && this.adSize.getHeight() > 0) {
            int width = DisplayUtils.dp2px(context, adSize.getWidth());
            int height = DisplayUtils.dp2px(context, adSize.getHeight());
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
            this.container.addView(this.webContainer, lp);
        } else {
            ViewGroup.LayoutParams lp =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            this.container.addView(this.webContainer, lp);
        }
        if (adInfo != null) {
            this.adTypeName = AdTypeMapper.getAdTypeName(AdTypeMapper.fromTemplate(adInfo.getTemplate()));
        }
    }

    /**
     * Wraps measureHtmlAd so any throwable goes to the global exception reporter instead of
     * escaping the main looper. hide() clears it.
     */
    private Runnable measureTask = new Runnable() {
        @Override
        public void run() {
            try {
                measureHtmlAd();
            } catch (Throwable e) {
                com.tencent.klevin.KlevinManager.reportException(e);
            }
        }
    };

    /**
     * Returns false only when the manager has no web view to give. The video presenter is created
     * after the web view, and only for ads with video info.
     */
    public boolean init() {
        boolean isWebViewInit = initWebView();
        if (isWebViewInit) {
            if (hasVideo()) {
                initVideo();
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean initWebView() {
        // The resource handler chain is built up front and attached once the web view is obtained;
        // handlers are added in this fixed order.
        ResourceHandlerChain handlerChain = new ResourceHandlerChain();
        handlerChain.addHandler(new CreativeResourceHandler(adInfo)); //创意资源处理
        handlerChain.addHandler(new CardIconResolver(adInfo)); //自定义图标处理
        handlerChain.addHandler(new JsBridgeResourceHandler()); // js脚本资源处理

        // The start and end times bracket obtaining and setting up the web view, so the stats show
        // how long that took.
        adInfo.getAdStat().getStats().setStartTime(System.currentTimeMillis());
        adWebView = WebViewManager.getInstance().obtainWebView(context);
        if (adWebView == null) {
            return false;
        }
        // The web view comes from a shared manager, so any events handler already registered under
        // this name is removed and replaced by one bound to this instance.
        adWebView.getJsBridge().unregisterHandler(EventsHandler.getEventsName());
        adWebView.getJsBridge()
                .registerHandler(EventsHandler.getEventsName(), new EventsHandler(this));
        adWebView.setViewCallback(this);

        webViewCallback = new WebViewForwarder();
        adWebView.setWebViewCallback(webViewCallback);
        adWebView.getWebSettings().setSupportZoom(false);
        adWebView.setResourceHandlerChain(handlerChain);
        adInfo.getAdStat().getStats().setEndTime(System.currentTimeMillis());
        // The orientation is captured once, here, and passed to the init handler; a later rotation
        // does not change what that handler was given.
        int orientation = context.getResources().getConfiguration().orientation;
        adWebView.getJsBridge()
                .registerHandler("klevin_init", new KlevinInitHandler(true, true, orientation));
        adWebView.getJsBridge()
                .registerHandler("klevin_report", new WebReportHandler(adInfo));
        adWebView.getJsBridge()
                .registerHandler("klevin_performance", new WebPerformanceHandler(adInfo, this));
        adWebView.getJsBridge()
                .registerHandler("klevin_is_app_installed", new IsAppInstalledHandler(adInfo));
        adWebView.getJsBridge()
                .registerHandler("klevin_is_videoAd", new IsVideoAdHandler(adInfo));

        return true;
    }

    /**
     * The page's height depends on its width, so a change in measured width is recorded and a new
     * measurement is asked for. The last computed pixel size is then reapplied; updateSize ignores
     * it when nothing changed.
     */
    @Override
    public void onLayout() {
        if (adWebView != null && adWebView.getWebView() != null) {
            View webView = adWebView.getWebView();
            int width = webView.getMeasuredWidth();
            ARMLog.d(WEB_TAG, "onLayout, getMeasuredWidth = " + width + ", getMeasuredHeight = "
                    + webView.getMeasuredHeight() + ", webview width: " + webViewWidth);
            ARMLog.d(WEB_TAG, "onLayout, getWidth = " + webView.getWidth() + ", getHeight = "
                    + webView.getHeight());
            // After ad_ready, webViewWidth may hold MATCH_PARENT (-1). The first real measured
            // width therefore differs and starts measurement.
            if (width != webViewWidth) {
                webViewWidth = width;
                callJsMeasureHeight();
            }

            if (adWidthPx > 0 && adHeightPx > 0) {
                updateSize(adWidthPx, adHeightPx);
            }
        }
    }

    /**
     * Only pushes a size that differs from the last one, so repeated layout passes don't resize
     * the frame or call the listener again.
     */
    private void updateSize(int newWidth, int newHeight) {
        if (newWidth != lastWidth || newHeight != lastHeight) {
            applyLayoutSize(newWidth, newHeight);
            notifySizeChanged(newWidth, newHeight);
            lastWidth = newWidth;
            lastHeight = newHeight;
        }
    }

    private void notifySizeChanged(int width, int height) {
        if (sizeChangeListener != null) {
            sizeChangeListener.onSizeChanged(width, height);
        }
    }

    /**
     * Resizes the outer frame, not the web view. After hide() the frame is null and this does
     * nothing.
     */
    private void applyLayoutSize(int width, int height) {
        if (webContainer == null) {
            return;
        }
        ViewGroup.LayoutParams lp = webContainer.getLayoutParams();
        if (lp != null) {
            lp.width = width;
            lp.height = height;
        } else {
            lp = new ViewGroup.LayoutParams(width, height);
        }
        webContainer.setLayoutParams(lp);
    }

    @Override
    public boolean onEvent(JsCallData jsCallData, JSONObject params) {
        switch (jsCallData.getName()) {
            case "ad_ready":
                onRenderSuccess();
                break;
            case "ad_load_failed":
                onRenderFailed(AdConstants.AD_WEB_LOAD_FAILED.code, AdConstants.AD_WEB_LOAD_FAILED.message);
                break;
            case "ad_impression":
                notifyImpression();
                break;
            case "ad_clicked":
                notifyAdClicked(jsCallData.getParams());
                break;
            case "ad_close":
                notifyAdClose();
                break;
            default:
                ARMLog.d(WEB_TAG, "unknown events: " + jsCallData.getName());
                return false;
        }
        return true;
    }

    /**
     * Success is ignored after a failure and counted only once. The web view is added first so it
     * has layout params. renderSuccess is set before callJsMeasureHeight because that method needs
     * it. The timer is reset last so a timeout no longer fires.
     */
    private void onRenderSuccess() {
        if (renderSuccess || renderFailed) {
            return;
        }
        adInfo.getAdStat().getStats().setFinishTime(System.currentTimeMillis());
        renderSuccess = true;

        showWebView();
        callJsMeasureHeight();
        notifyAdLoaded();

        if (renderTimeoutTimer != null) {
            renderTimeoutTimer.reset();
        }
    }

    /**
     * With no requested size, both dimensions become MATCH_PARENT. The web view joins the frame
     * only here, so the frame stays empty until the page reports ready. Setting webViewWidth to
     * adWidthPx lets measurement start at once when the width is fixed.
     */
    private void showWebView() {
        if (adSize != null) {
            calculateAdSizePx(adSize);
        } else {
            calculateAdSizePx(new AdSize(-1.0F, -1.0F));
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(adWidthPx, adHeightPx);
        ARMLog.d(WEB_TAG, "WebAdView renderSuccess, size: " + adWidthPx + " x " + adHeightPx);
        webContainer.addView(adWebView.getWebView(), lp);
        adInfo.getAdStat().getStats().setReadyTime(System.currentTimeMillis());
        webViewWidth = adWidthPx;
    }

    /**
     * The presenter is given the frame, but its view is only attached once the page reports where
     * the main resource sits.
     */
    private void initVideo() {
        if (!hasVideo()) {
            return;
        }
        if (adInfo.getVideoInfo() != null) {
            videoPlayer = new NativeVideoPresenter();
            videoPlayer.init(context, adInfo, webContainer);
        }
    }

    private boolean hasVideo() {
        return adInfo != null && adInfo.getVideoInfo() != null;
    }

    /**
     * Keeps the requested dp width and swaps in the measured dp height. For example, 360 dp wide
     * and a measured 180 dp become a px size through calculateAdSizePx, clamped to the screen. The
     * web view and frame change only when the height in pixels actually differs.
     */
    private void adjustToAutoHeight(float adHeight) {
        if (adWebView == null || adWebView.getWebView() == null || adSize == null) {
            return;
        }
        ViewGroup.LayoutParams lp = adWebView.getWebView().getLayoutParams();
        if (lp == null) {
            return;
        }
        ARMLog.d(WEB_TAG, "adjustViewToAutoHeight adHeight: " + adHeight + ", width: "
                + adSize.getWidth() + ", height: " + adSize.getHeight());
        calculateAdSizePx(new AdSize(adSize.getWidth(), adHeight));
        if (lp.height != adHeightPx) {
            lp.height = adHeightPx;
            adWebView.getWebView().setLayoutParams(lp);
            updateSize(adWidthPx, adHeightPx);
        }
    }

    /**
     * 根据adsize计算广告的宽高，单位像素
     */
    private void calculateAdSizePx(AdSize adsize) {
        if (adsize == null) {
            return;
        }
        if (adsize.getWidth() <= 0) {
            ARMLog.d(WEB_TAG, "calculateAdSizeInPixel adsize.width < 0");
        }
        if (adsize.getHeight() <= 0) {
            ARMLog.d(WEB_TAG, "calculateAdSizeInPixel adsize.height < 0");
        }

        // A non-positive value becomes MATCH_PARENT (-1), which is never above the screen size and
        // so is never clamped. Example: 400 dp at density 3 gives 1200 px, which becomes 1080 on a
        // 1080 px wide screen.
        adWidthPx = adsize.getWidth() <= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : DisplayUtils.dp2px(context.getApplicationContext(), adsize.getWidth());
        adHeightPx = adsize.getHeight() <= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : DisplayUtils.dp2px(context.getApplicationContext(), adsize.getHeight());

        int screenWidth = SdkInfo.getScreenWidth(context.getApplicationContext());
        int screenHeight = SdkInfo.getScreenHeight(context.getApplicationContext());
        if (adWidthPx > screenWidth) {
            adWidthPx = screenWidth;
        }

        if (adHeightPx > screenHeight) {
            adHeightPx = screenHeight;
        }
    }

    /**
     * Nothing is sent until rendering has succeeded and a positive width is known. The request is
     * posted to the main looper rather than run inline.
     */
    private void callJsMeasureHeight() {
        if (!autoHeightEnabled) {
            return;
        }
        ARMLog.d(WEB_TAG, "callJsMeasureHeight, renderSuccess: " + renderSuccess + ", width: " + webViewWidth);
        if (renderSuccess && webViewWidth > 0) {
            mainHandler.post(measureTask);
        }
    }

    /**
     * Height arrives in dp from the page; zero, negative or gated results are dropped. With no
     * requested size, the current px width is turned into dp and back. Example: at density 3, a
     * web view 1080 px wide and 150 dp high becomes 1080x450 when its current height is 300 px.
     */
    private void onAdMeasured(final float height) {
        if (height <= 0) {
            return;
        }

        if (!autoHeightEnabled) {
            return;
        }

        ARMLog.d(WEB_TAG, "onAdMeasured height: " + height + ", adSize: " + adSize);
        if (adSize == null) {
            if (adWebView == null || adWebView.getWebView() == null || container == null) {
                return;
            }
            final View webView = adWebView.getWebView();
            final int newHeight = DisplayUtils.dp2px(context.getApplicationContext(), height);
            ViewGroup.LayoutParams lp = webView.getLayoutParams();
            final int webViewWidth = webView.getWidth();
            int originHeight = webView.getHeight();
            ARMLog.d(WEB_TAG, "onAdMeasured originHeight: " + originHeight + ", newHeight: " + newHeight);
            if (originHeight != newHeight) {
                AdSize newSize = new AdSize(DisplayUtils.px2dp(context.getApplicationContext(), webViewWidth), height);
                calculateAdSizePx(newSize);

                lp.width = webViewWidth;
                lp.height = adHeightPx;
                ARMLog.d(WEB_TAG, "onAdMeasured newSize: " + adWidthPx + "x" + adHeightPx);
                webView.setLayoutParams(lp);
                updateSize(adWidthPx, adHeightPx);
            }
        } else {
            // With a requested size, the width stays as requested and only the height is taken
            // from the page.
            adjustToAutoHeight(height);
        }
    }

    /**
     * Sends the width in dp: the requested width if there is one, otherwise the measured width
     * converted. A JSON error only leaves width out of the request. Two requests share the same
     * params: one for the page height and one for the main-resource rectangle.
     */
    private void measureHtmlAd() {
        if (adWebView == null) {
            return;
        }
        ARMLog.d(WEB_TAG, "measureHtmlAd");
        JSONObject params = new JSONObject();
        if (adWebView.getWebView() != null) {
            try {
                if (adSize != null) {
                    params.put("width", adSize.getWidth());
                } else {
                    int width = adWebView.getWebView()
                            .getMeasuredWidth();
                    params.put("width", DisplayUtils.px2dp(context, width));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adWebView.getJsBridge().callHandler("klevin_measure_ad", params, new JsCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                if (data != null) {
                    // optDouble returns NaN when "height" is missing or not numeric, so the NaN
                    // check covers both cases.
                    final double height = data.optDouble("height");
                    if (Double.isNaN(height)) {
                        ARMLog.e(WEB_TAG, "measure ad failed, height not a double");
                    } else {
                        // The reply is posted back to the main handler, so the layout change runs
                        // on the main thread.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    onAdMeasured((float) height);
                                } catch (Throwable e) {
                                    com.tencent.klevin.KlevinManager.reportException(e);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                ARMLog.e(WEB_TAG, "measure ad failed");
            }
        });

        // The page replies with the main resource's rectangle in dp relative to the page. Ads
        // without video ignore it; a single NaN field drops the whole rectangle.
        adWebView.getJsBridge().callHandler("klevin_measure_main_resource", params, new JsCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                if (data == null) {
                    ARMLog.e(WEB_TAG, "measure ad main resource failed");
                    return;
                }

                if (!hasVideo()) {
                    return;
                }

                final double left = data.optDouble("left");
                final double top = data.optDouble("top");
                final double width = data.optDouble("width");
                final double height = data.optDouble("height");
                if (Double.isNaN(left) || Double.isNaN(top)
                        || Double.isNaN(width) || Double.isNaN(height)) {
                    ARMLog.e(WEB_TAG, "measure main resource failed, left: " + left
                            + ", top: " + top + ", width: " + width + ", height: " + height);
                } else {
                    // The rectangle is handed to the UI thread because it adds or moves views.
                    HandlerUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                onMainResourceMeasured((float) left, (float) top, (float) width, (float) height);
                            } catch (Throwable e) {
                                com.tencent.klevin.KlevinManager.reportException(e);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                ARMLog.e(WEB_TAG, "measure ad main resource failed: ");
            }
        });
    }

    @Override
    public void setAdSize(AdSize adSize) {
        ARMLog.d(WEB_TAG, "setAdSize: " + adSize + ", mAdSize: " + this.adSize);
        if (adSize == this.adSize) {
            return;
        }
        this.adSize = adSize;
        calculateAdSizePx(this.adSize);

        View view = getView();
        if (view != null) {
            ViewGroup.LayoutParams parentLayoutParams = view.getLayoutParams();
            if (parentLayoutParams != null) {
                parentLayoutParams.width = adWidthPx;
                parentLayoutParams.height = adHeightPx;
            } else {
                parentLayoutParams = new ViewGroup.LayoutParams(adWidthPx, adHeightPx);
            }
            view.setLayoutParams(parentLayoutParams);
        }
        callJsMeasureHeight();
    }

    @Override
    public void show() {
        if (!webViewLoaded && adWebView != null) {
            adWebView.loadDataWithBaseURL("", buildHtml(), "text/html", "UTF-8", null);
            ARMLog.d(WEB_TAG, "webview load data");
            adInfo.getAdStat().getStats().setBeginTime(System.currentTimeMillis());
            webViewLoaded = true;
            if (timeoutMillis > 0) {
                renderTimeoutTimer = new RenderTimeoutTimer(this, timeoutMillis);
                renderTimeoutTimer.start();
            }
        }
    }

    @Override
    public void hide() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        if (container != null && webContainer != null) {
            container.removeView(webContainer);
        }
        if (webContainer != null) {
            webContainer.removeAllViews();
            webContainer = null;
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }
        measureTask = null;

        if (adWebView != null) {
            adWebView.setViewCallback(null);
            adWebView.setWebViewCallback(null);
            adWebView.getJsBridge().unregisterHandler(EventsHandler.getEventsName());
            adWebView.getJsBridge().clearHandlers();
            WebViewManager.getInstance().releaseWebView(adWebView);
            adWebView = null;
        }

        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }

        if (renderTimeoutTimer != null) {
            renderTimeoutTimer.cancel();
            renderTimeoutTimer = null;
        }

        webViewCallback = null;
        externalWebViewCallback = null;

    }

    @Override
    public View getView() {
        return adWebView != null ? adWebView.getWebView() : null;
    }

    public WebViewController getAdWebView() {
        if (adWebView != null) {
            return adWebView;
        }
        return null;
    }

    @Override
    public AdWebView getController() {
        return videoPlayer;
    }

    @Override
    public void loadUrl(String url) {
        htmlTemplate = url;
    }

    @Override
    public void loadScript(String url) {
        this.resourceUrl = url;
        computeTemplateMd5(resourceUrl);
    }

    /**
     * Hashes on a background executor and stores the result on the UI thread. Until it finishes,
     * and for a null or empty string, reports carry an empty template_md5.
     */
    private void computeTemplateMd5(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        final String content = Md5Utils.md5(url);
                        HandlerUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    templateMd5 = content;
                                } catch (Throwable e) {
                                    com.tencent.klevin.KlevinManager.reportException(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Throwable e) {
                    com.tencent.klevin.KlevinManager.reportException(e);
                }
            }
        });
    }

    @Override
    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void setSizeListener(SizeListener listener) {
        this.sizeChangeListener = listener;
    }

    @Override
    public void setDuration(long duration) {
        timeoutMillis = duration;
    }

    @Override
    public void setRenderTimeoutListener(RenderTimeoutListener listener) {
        this.renderTimeoutListener = listener;
    }

    /**
     * Turning this off stops new measure requests and also drops any measurement that arrives
     * later.
     */
    public void setAutoHeightEnabled(boolean autoHeightEnabled) {
        this.autoHeightEnabled = autoHeightEnabled;
    }

    /**
     * The bridge scripts come first, so they load before the template's own scripts. The inline
     * asset copy goes before the remotely configured bridge URL. An empty template still yields a
     * page holding only the bridge scripts.
     */
    private String buildHtml() {
        StringBuilder sb = new StringBuilder();
        String jsBridge = FileUtils.readAsset(context, "klevin/WebViewJavascriptBridge.js");
        if (!TextUtils.isEmpty(jsBridge)) {
            sb.append(String.format("<script>%s</script>\n", jsBridge));
        }

        sb.append("<script src=\"" + AdStrategyConfig.getInstance().getJsBridgeUrl() + "\"></script>\n");

        if (!TextUtils.isEmpty(htmlTemplate)) {
            sb.append(htmlTemplate);
        } else {
            ARMLog.e(WEB_TAG, "web template is empty");
        }

        return sb.toString();
    }

    private void notifyAdLoaded() {
        if (stateListener != null) {
            stateListener.onRenderSuccess();
        }
    }

    /**
     * Hides the web view instead of removing it, tells the state listener, drops the video
     * presenter and reports a web-error event that carries the tracking params.
     */
    private void onRenderFailed(int errCode, String errMsg) {
        renderFailed = true;
        adInfo.getAdStat().getStats().setFinishTime(System.currentTimeMillis());
        if (adWebView != null && adWebView.getWebView() != null) {
            adWebView.getWebView().setVisibility(View.GONE);
        }
        if (renderTimeoutTimer != null) {
            renderTimeoutTimer.release();
        }
        if (stateListener != null) {
            stateListener.onError(errCode, errMsg);
        }
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }

        String params = createReportParams().toString();
        EventReporter.report(adTypeName, adInfo.getRequestId(), "ad_web_error", AdConstants.AD_WEB_LOAD_FAILED.code,
                AdConstants.AD_WEB_LOAD_FAILED.message, params, 0, "", "error",
                adInfo.getPosition(), 0);
    }

    @Override
    public void onRenderTimeout(long startTime, long endTime, long elapsed, int errorCode, String errorMessage) {
        if (renderTimeoutListener != null) {
            renderTimeoutListener.onRenderTimeout(startTime, endTime, elapsed, errorCode, errorMessage);
        }

        String params = createReportParams().toString();
        EventReporter.report(adTypeName, adInfo.getRequestId(), "ad_web_error", AdConstants.AD_WEB_RENDER_TIMEOUT.code,
                AdConstants.AD_WEB_RENDER_TIMEOUT.message, params, 0, "", "error",
                adInfo.getPosition(), 0);
    }


    private void notifyImpression() {
        if (stateListener != null) {
            stateListener.onImpression();
        }
    }

    /**
     * The click area defaults to 0 when the params are null, lack "click_area", or hold a value
     * that is not an int.
     */
    private void notifyAdClicked(JSONObject params) {
        if (stateListener != null) {
            int clickArea = 0;
            if (params != null && params.has("click_area")) {
                try {
                    clickArea = params.getInt("click_area");
                } catch (JSONException e) {
                    ARMLog.e(WEB_TAG, "onAdClicked get click_area failed, JSONException: " + e.getMessage(), e);
                    e.printStackTrace();
                }
            }
            stateListener.onClick(clickArea);
        }
    }

    private void notifyAdClose() {
        if (stateListener != null) {
            stateListener.onClose();
        }
    }

    @Override
    public void onPerformanceReport(Map<String, Integer> reportData, String sessionId) {
        if (reportData == null) {
            return;
        }
        AdTimingDetail adTimingDetail = null;
        if (adInfo != null && adInfo.getAdStat() != null) {
            adTimingDetail = adInfo.getAdStat().getStats();
        }
        int firstScreen =
                getIntValue(reportData, "h5_klevin_firstScreenTiming", -1);
        if (firstScreen != -1 && adTimingDetail != null) {
            adTimingDetail.setFirstScreenTime(firstScreen);
        }
        int domParse = getIntValue(reportData, "h5_klevin_domParse", -1);
        if (domParse != -1 && adTimingDetail != null) {
            adTimingDetail.setDomParseTime(domParse);
        }
    }

    /**
     * Returns the default for a null map, an empty key, a missing key or a null value.
     */
    private static int getIntValue(Map<String, Integer> params, String key, int defaultValue) {
        if(params == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (params.containsKey(key)) {
            Integer value = params.get(key);
            if (value == null || !(value instanceof Integer)){
                return defaultValue;
            }
            return value;
        }
        return defaultValue;
    }


    /**
     * Takes dp values from the page. Margins go through dp2px, while sizes use the exact float
     * conversion rounded up. For example, 100.3 dp at density 2.625 is 263.29 px, which becomes
     * 264. The video view is only added after the web view, which is added on ad_ready, so the
     * frame draws the video above the page.
     */
    void onMainResourceMeasured(float left, float top, float width, float height) {
        if (!hasVideo()) {
            return;
        }
        if (videoPlayer == null) {
            ARMLog.e(WEB_TAG, "onMainResourceMeasured video player is null");
            return;
        }
        ARMLog.d(WEB_TAG, "onMainResourceMeasured left: " + left + ", top: "
                + top + ", width: " + width + ", height: " + height);
        // A negative offset or a zero size is ignored, so the video stays where it is.
        if (left >= 0 && top >= 0
                && width > 0 && height > 0) {
            int leftMargin = DisplayUtils.dp2px(context, left);
            int topMargin = DisplayUtils.dp2px(context, top);
            int mvWidth = (int) Math.ceil(dpToPx(context, width));
            int mvHeight = (int) Math.ceil(dpToPx(context, height));
            if (!videoAttached) {
                videoPlayer.buildVideoView(leftMargin, topMargin, mvWidth, mvHeight);
                View videoView = videoPlayer.getView();
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(mvWidth, mvHeight);
                flp.topMargin = topMargin;
                flp.leftMargin = leftMargin;
                webContainer.addView(videoView, flp);
                videoAttached = true;
                videoPlayer.pause(false);
            } else {
                setVideoViewPosition(leftMargin, topMargin, mvWidth, mvHeight);
            }
        }
    }

    /**
     * Returns the unrounded float pixel value so the caller can round it up itself.
     */
    private static float dpToPx(Context context, float size) {
        Resources resources = context.getApplicationContext().getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, resources.getDisplayMetrics());
    }

    /**
     * 动态调整H5视频位置
     */
    private void setVideoViewPosition(int left, int top, int width, int height) {
        if (videoPlayer == null) {
            ARMLog.e(WEB_TAG, "setVideoViewPosition failed, video view is null");
            return;
        }
        ARMLog.d(WEB_TAG, "setVideoViewPosition left: " + left + ", top: " + top
                + ", width: " + width + ", height: " + height);

        View view = videoPlayer.getView();
        FrameLayout.LayoutParams flp;
        if (view == null || view.getLayoutParams() == null || !(view.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            flp = new FrameLayout.LayoutParams(width, height);
        } else {
            flp = (FrameLayout.LayoutParams) view.getLayoutParams();
            flp.width = width;
            flp.height = height;
        }
        flp.leftMargin = left;
        flp.topMargin = top;
        view.setLayoutParams(flp);
    }

    @Override
    public void destroy() {
        if (!hasVideo()) {
            return;
        }
        if (videoPlayer == null || videoPlayer.getView() == null) {
            ARMLog.i(WEB_TAG, "jumpToAdDetailPage failed, video view is null");
            return;
        }

        if (videoPlayer != null) {
            videoPlayer.release();
        }

    }

    /**
     * Passes every web view callback to the external listener when one is set. Load errors and
     * filtered script errors are also reported first, along with the tracking params.
     */
    private class WebViewForwarder implements
            WebViewListener {
        @Override
        public void onLoadStart() {
            if (externalWebViewCallback != null) {
                externalWebViewCallback.onLoadStart();
            }
        }

        @Override
        public void onPageStarted(String url, Bitmap icon) {
            if (externalWebViewCallback != null) {
                externalWebViewCallback.onPageStarted(url, icon);
            }
        }

        @Override
        public void onPageFinished(String url) {
            if (externalWebViewCallback != null) {
                externalWebViewCallback.onPageFinished(url);
            }
        }


        @Override
        public void onReceivedError(int error, String description, String url) {
            // The web view's own error code and description are used in the report; a null failing
            // URL is sent as "".
            if (adInfo != null) {
                ARMLog.e(WEB_TAG, "webview receive error: " + error + ", msg: " + description);
                String params = createReportParams().put("failing_url", url != null ? url : "")
                        .put("error", error).put("description", description).toString();
                EventReporter.report(adTypeName, adInfo.getRequestId(), "ad_web_error", error,
                        description, params, 0, "", "error",
                        adInfo.getPosition(), 0);
            }

            if (externalWebViewCallback != null) {
                externalWebViewCallback.onReceivedError(error, description, url);
            }
        }

        @Override
        public void onLoadResource(String url) {
            if (externalWebViewCallback != null) {
                externalWebViewCallback.onLoadResource(url);
            }
        }

        @Override
        public void onProgressChanged(int progress) {
            if (externalWebViewCallback != null) {
                externalWebViewCallback.onProgressChanged(progress);
            }
        }

        @Override
        public void onReceivedTitle(String title) {
            if (externalWebViewCallback != null) {
                externalWebViewCallback.onReceivedTitle(title);
            }
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, Intent intent) {
            if (externalWebViewCallback != null) {
                externalWebViewCallback.openFileChooser(uploadMsg, intent);
            }
        }

        @Override
        public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, Intent intent) {
            if (externalWebViewCallback != null) {
                return externalWebViewCallback.onShowFileChooser(filePathCallback, intent);
            }
            return false;
        }

        @Override
        public void onJsError(JsError errorInfo) {
            if (ScriptErrorFilter.isScriptError(errorInfo) && adInfo != null) {
                ARMLog.e(WEB_TAG, "web error: message: " + errorInfo.getMessage() +
                        ", sourceId: " + errorInfo.getSourceId() + ", line: " + errorInfo.getLineNumber());
                String params = createReportParams()
                        .put("log_level", errorInfo.getLevel().name())
                        .put("message", errorInfo.getMessage())
                        .put("source_id", errorInfo.getSourceId())
                        .put("line_number", errorInfo.getLineNumber()).toString();
                EventReporter.report(adTypeName, adInfo.getRequestId(), "ad_web_error",
                        AdConstants.AD_WEBVIEW_REPORT_ERROR.code, AdConstants.AD_WEBVIEW_REPORT_ERROR.message, params, 0, "", "error", adInfo.getPosition(), 0);
            }

            if (externalWebViewCallback != null) {
                externalWebViewCallback.onJsError(errorInfo);
            }
        }
    }

    /**
     * Builds the ad's tracking params and adds the template hash, using "" while the hash is
     * missing.
     */
    private ReportParams createReportParams() {
        ReportParams params = MacroUtils.buildTrackingParams(adInfo);
        params.put("template_md5", templateMd5 == null ? "" : templateMd5);
        return params;
    }

}
