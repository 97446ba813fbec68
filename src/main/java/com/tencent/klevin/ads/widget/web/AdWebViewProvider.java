/*
 * Builds the web view used for ad pages, taking the system web view when the strategy config turns
 * X5 off and the base factory's default otherwise.
 */
package com.tencent.klevin.ads.widget.web;

import android.content.Context;

import com.tencent.klevin.ads.widget.webview.WebViewSettingsHelper;
import com.tencent.klevin.base.config.AdStrategyConfig;
import com.tencent.klevin.base.jsbridge.BaseWebAdFactory;
import com.tencent.klevin.base.jsbridge.core.WebViewWrapper;
import com.tencent.klevin.base.webview.WebViewSettings;

public class AdWebViewProvider extends BaseWebAdFactory {

    public AdWebViewProvider(Context context) {
        super(context);
    }

    @Override
    public WebViewWrapper createWebView() {
        WebViewWrapper webView;
        // Falls back to the system WebView when X5 is disabled
        if (!AdStrategyConfig.getInstance().isX5Enabled()) {
            webView = super.createSystemWebView();
        } else {
            webView = super.createWebView();
        }
        // Settings are applied after either branch, so both web view kinds end up with the same
        // shared configuration.
        WebViewSettings settings = webView.getWebSettings();
        WebViewSettingsHelper.applyCommonSettings(context, settings);
        return webView;
    }
}
