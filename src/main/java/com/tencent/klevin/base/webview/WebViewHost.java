package com.tencent.klevin.base.webview;

import android.view.View;

/**
 * What holds a web view: the view itself.
 */
public interface WebViewHost {
    /**
     * For the system wrapper, this returns the same WebView on every call.
     */
    View getWebView();
}
