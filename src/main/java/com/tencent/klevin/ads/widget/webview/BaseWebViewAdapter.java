/*
 * Adapts BaseWebView to WebViewController by routing setWebViewCallback to BaseWebView's own
 * listener setter, so ads can set callbacks through the interface.
 */
package com.tencent.klevin.ads.widget.webview;

import com.tencent.klevin.base.jsbridge.BaseWebView;
import com.tencent.klevin.base.jsbridge.core.WebViewWrapper;
import com.tencent.klevin.base.webview.listener.WebViewListener;

/**
 * A WebViewController over a wrapped web view.
 */
public class BaseWebViewAdapter extends BaseWebView implements WebViewController {
    public BaseWebViewAdapter(WebViewWrapper wrapper) {
        super(wrapper);
    }

    @Override
    public void setWebViewCallback(WebViewListener callback) {
        setWebViewListener(callback);
    }
}
