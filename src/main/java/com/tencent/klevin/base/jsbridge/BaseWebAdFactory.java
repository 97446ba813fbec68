package com.tencent.klevin.base.jsbridge;

import android.content.Context;

import com.tencent.klevin.base.jsbridge.core.WebViewWrapper;

/**
 * Makes the web views of web ads. There is one engine here, the system WebView, so both calls make one.
 */
public abstract class BaseWebAdFactory {
    protected final Context context;

    protected BaseWebAdFactory(Context context) {
        this.context = context;
    }

    public WebViewWrapper createSystemWebView() {
        return new SystemWebViewWrapper(context);
    }

    /**
     * Always the system WebView, and each call makes a new one.
     */
    public WebViewWrapper createWebView() {
        return createSystemWebView();
    }
}
