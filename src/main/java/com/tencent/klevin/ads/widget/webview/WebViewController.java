package com.tencent.klevin.ads.widget.webview;

import com.tencent.klevin.base.jsbridge.core.WebViewWrapper;
import com.tencent.klevin.base.webview.listener.WebViewListener;

/**
 * A web view that the SDK's web ads obtain and release.
 */
public interface WebViewController extends WebViewWrapper {
    /** The listener of the web view's page and script. */
    void setWebViewCallback(WebViewListener callback);
}
