/*
 * Builds a configured web view wrapper and returns it as a WebViewController. createManagedWebView
 * uses the system web view when the strategy config's isX5Enabled flag is off, and the base
 * factory's default when it is on. It then applies the shared settings, turns off saved passwords,
 * installs the wrapper's clients and wraps the result in BaseWebViewAdapter. Any failure is logged
 * and gives null, so callers must handle a null result.
 */
package com.tencent.klevin.ads.widget.webview;

import android.content.Context;

import com.tencent.klevin.base.config.AdStrategyConfig;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.jsbridge.BaseWebAdFactory;
import com.tencent.klevin.base.jsbridge.core.WebViewWrapper;
import com.tencent.klevin.base.webview.WebViewSettings;

/**
 * klevin中使用的 WebViewFactory
 */
public class WebViewFactory extends BaseWebAdFactory {

    /**
     * 创建webview
     */
    @Override
    public WebViewWrapper createWebView() {
        // Sends the base creation path through createManagedWebView, so views made this way get
        // the same settings and clients.
        return createManagedWebView();
    }

    public WebViewFactory(Context context) {
        super(context);
    }

    public WebViewController createManagedWebView() {
        try {
            WebViewWrapper webViewWrapper;
            if (!AdStrategyConfig.getInstance().isX5Enabled()) {
                webViewWrapper = super.createSystemWebView();
            } else {
                webViewWrapper = super.createWebView();
            }
            WebViewSettings webSettings = webViewWrapper.getWebSettings();
                // 自定义的WebSettings设置
            WebViewSettingsHelper.applyCommonSettings(context, webSettings);
            webSettings.setSavePassword(false);

            // The clients are installed after the settings, on the wrapper itself, before it is
            // wrapped in the adapter.
            webViewWrapper.setupWebViewClient();
            webViewWrapper.setupWebChromeClient();

            return new BaseWebViewAdapter(webViewWrapper);
        } catch (Throwable e) {
            ARMLog.e("KLEVINSDK_WebAd", "create webview install failed: " + e.getMessage(), e);
            e.printStackTrace();
        }
        return null;
    }
}
