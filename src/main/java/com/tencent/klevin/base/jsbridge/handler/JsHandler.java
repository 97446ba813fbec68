package com.tencent.klevin.base.jsbridge.handler;

import com.tencent.klevin.base.jsbridge.core.JsBridge;
import com.tencent.klevin.base.jsbridge.core.JsRequest;
import com.tencent.klevin.base.webview.WebViewHost;

/**
 * Answers a page's calls to one handler name, on the main thread; the callback sends the reply to the page.
 */
public interface JsHandler {
    /**
     * The callback may be called later. It does nothing when the page asked for no reply.
     */
    void handle(JsBridge bridge, JsRequest request, WebViewHost host, JsBridge.Callback callback);
}
