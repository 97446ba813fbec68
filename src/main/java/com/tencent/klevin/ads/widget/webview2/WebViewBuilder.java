/*
 * Builds AdWebViews for ad pages. It picks the system WebView or the factory's default WebView
 * from the strategy config, applies the shared settings and enables JavaScript. When asked, it
 * registers the eight ad bridge handlers for the ad on the new view's bridge. Each build call
 * returns a new view.
 */
package com.tencent.klevin.ads.widget.webview2;

import android.content.Context;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.widget.webview.WebViewSettingsHelper;
import com.tencent.klevin.ads.widget.webview.handler.ClickAdHandler;
import com.tencent.klevin.ads.widget.webview.handler.ClickZoneHandler;
import com.tencent.klevin.ads.widget.webview.handler.CompleteHandler;
import com.tencent.klevin.ads.widget.webview.handler.FinishSceneHandler;
import com.tencent.klevin.ads.widget.webview.handler.ImpressionHandler;
import com.tencent.klevin.ads.widget.webview.handler.InteractionHandler;
import com.tencent.klevin.ads.widget.webview.handler.StartSceneHandler;
import com.tencent.klevin.ads.widget.webview.handler.VibrateHandler;
import com.tencent.klevin.base.config.AdStrategyConfig;
import com.tencent.klevin.base.jsbridge.BaseWebAdFactory;
import com.tencent.klevin.base.jsbridge.core.WebViewWrapper;
import com.tencent.klevin.base.webview.WebViewSettings;

public class WebViewBuilder extends BaseWebAdFactory {
    private final AdInfo adInfo;
    /**
     * False by default. Only views built after setHandlersEnabled(true) get the handlers, and that
     * includes views built through createWebView.
     */
    private boolean handlersEnabled = false;

    public WebViewBuilder(Context context, AdInfo adInfo) {
        super(context);
        this.adInfo = adInfo;
    }

    @Override
    public WebViewWrapper createWebView() {
        // Lets the base factory's callers get a fully set-up AdWebView instead of a bare wrapper.
        return build();
    }

    public WebViewBuilder setHandlersEnabled(boolean enabled) {
        handlersEnabled = enabled;
        return this;
    }

    public AdWebView build() {
        WebViewWrapper wrapper = null;
        if (!AdStrategyConfig.getInstance().isX5Enabled()) {
            wrapper = super.createSystemWebView();
        } else {
            // This calls the base class's createWebView explicitly. An unqualified call would
            // reach the override above and loop back into build.
            wrapper = super.createWebView();
        }
        WebViewSettings settings = wrapper.getWebSettings();
        WebViewSettingsHelper.applyCommonSettings(context, settings);
        wrapper.setInitialScale(100);
        // Set after the shared settings so JavaScript is on whatever applyCommonSettings does,
        // because the bridge needs it.
        settings.setJavaScriptEnabled(true);
        // Wrapping happens before handler registration. The handlers go on the wrapper's bridge,
        // which AdWebView's getJsBridge also exposes.
        AdWebView webView = new AdWebView(wrapper);
        if (handlersEnabled) {
            wrapper.getJsBridge().registerHandler("klevin_ad_click", new ClickAdHandler(adInfo));
            wrapper.getJsBridge().registerHandler("klevin_click_zone", new ClickZoneHandler(adInfo));
            wrapper.getJsBridge().registerHandler("klevin_complete", new CompleteHandler(adInfo));
            wrapper.getJsBridge().registerHandler("klevin_finish_scene", new FinishSceneHandler(adInfo));
            wrapper.getJsBridge().registerHandler("klevin_impression", new ImpressionHandler(adInfo));
            wrapper.getJsBridge().registerHandler("klevin_interaction", new InteractionHandler(adInfo));
            wrapper.getJsBridge().registerHandler("klevin_start_scene", new StartSceneHandler(adInfo));
            wrapper.getJsBridge().registerHandler("klevin_vibrate", new VibrateHandler(adInfo));
        }
        return webView;
    }
}
