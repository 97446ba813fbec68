/*
 * Passes each WebViewWrapper call unchanged to the wrapper given at construction and returns its
 * result as it is, so a subclass overrides only the calls it alters and inherits the rest. It
 * keeps no state of its own: settings, bridge, listener and page all live in the held wrapper.
 */
package com.tencent.klevin.base.jsbridge;

import android.view.View;

import com.tencent.klevin.base.jsbridge.core.JsBridge;
import com.tencent.klevin.base.jsbridge.core.WebViewWrapper;
import com.tencent.klevin.base.webview.WebViewSettings;
import com.tencent.klevin.base.webview.listener.WebViewListener;
import com.tencent.klevin.base.webview.resource.ResourceHandlerChain;
import com.tencent.klevin.base.webview.view.ViewCallback;

/**
 * A WebViewWrapper that hands every call to the wrapper it holds; a subclass changes what it needs.
 */
public class BaseWebView implements WebViewWrapper {
    /**
     * Protected so a subclass can call the held wrapper directly, for example to run the inner
     * behaviour before or after its own.
     */
    protected final WebViewWrapper wrapper;

    /**
     * There is no null check, so a null wrapper fails with NullPointerException only at the first
     * forwarded call.
     */
    public BaseWebView(WebViewWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public View getWebView() {
        return wrapper.getWebView();
    }

    @Override
    public WebViewSettings getWebSettings() {
        return wrapper.getWebSettings();
    }

    @Override
    public JsBridge getJsBridge() {
        // Returns the inner wrapper's bridge, so handlers registered through this object and
        // through the inner one share one map.
        return wrapper.getJsBridge();
    }

    @Override
    public void setWebViewListener(WebViewListener listener) {
        wrapper.setWebViewListener(listener);
    }

    @Override
    public void setResourceHandlerChain(ResourceHandlerChain chain) {
        wrapper.setResourceHandlerChain(chain);
    }

    @Override
    public void setViewCallback(ViewCallback callback) {
        wrapper.setViewCallback(callback);
    }

    @Override
    public void setupWebViewClient() {
        wrapper.setupWebViewClient();
    }

    @Override
    public void setupWebChromeClient() {
        wrapper.setupWebChromeClient();
    }

    @Override
    public void setInitialScale(int scale) {
        wrapper.setInitialScale(scale);
    }

    @Override
    public void loadUrl(String url) {
        wrapper.loadUrl(url);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        wrapper.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void reload() {
        wrapper.reload();
    }

    @Override
    public boolean canGoBack() {
        return wrapper.canGoBack();
    }

    @Override
    public void goBack() {
        wrapper.goBack();
    }

    @Override
    public void destroy() {
        // A subclass override of destroy that does not call super leaves the held web view and its
        // bridge alive.
        wrapper.destroy();
    }
}
