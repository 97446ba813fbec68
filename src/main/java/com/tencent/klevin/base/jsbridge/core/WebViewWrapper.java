package com.tencent.klevin.base.jsbridge.core;

import com.tencent.klevin.base.webview.WebViewHost;
import com.tencent.klevin.base.webview.WebViewSettings;
import com.tencent.klevin.base.webview.listener.WebViewListener;
import com.tencent.klevin.base.webview.resource.ResourceHandlerChain;
import com.tencent.klevin.base.webview.view.ViewCallback;

/**
 * A web view as the SDK drives it: its settings, its listener, the bridge to its page, the handlers that answer its
 * resource requests, and the page it loads.
 */
public interface WebViewWrapper extends WebViewHost {
    WebViewSettings getWebSettings();

    JsBridge getJsBridge();

    /**
     * With the system web view, setting a null listener, chain or callback turns those events off.
     */
    void setWebViewListener(WebViewListener listener);

    void setResourceHandlerChain(ResourceHandlerChain chain);

    void setViewCallback(ViewCallback callback);

    /** Puts the wrapper's page client on the web view. */
    void setupWebViewClient();

    /** Puts the wrapper's chrome client (progress, title, console, file chooser) on the web view. */
    void setupWebChromeClient();

    /**
     * This is a percentage. 0 leaves the scale to the web view's default.
     */
    void setInitialScale(int scale);

    void loadUrl(String url);

    void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl);

    void reload();

    boolean canGoBack();

    void goBack();

    /**
     * After this, no other call may be made on the wrapper or its view.
     */
    void destroy();
}
