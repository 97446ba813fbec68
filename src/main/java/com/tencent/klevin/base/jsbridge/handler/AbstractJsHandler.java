package com.tencent.klevin.base.jsbridge.handler;

import com.tencent.klevin.base.jsbridge.core.JsBridge;
import com.tencent.klevin.base.jsbridge.core.JsRequest;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.webview.WebViewHost;

/**
 * A handler with two hooks: onSuccess once a call is handled, onFailure when handling it failed. By itself, handle
 * takes every call as handled.
 */
public abstract class AbstractJsHandler implements JsHandler {
    @Override
    public void handle(JsBridge bridge, JsRequest request, WebViewHost host, JsBridge.Callback callback) {
        // Nothing here calls onFailure. A subclass that overrides handle calls onSuccess or
        // onFailure itself.
        onSuccess(request, callback);
    }

    /**
     * By default no reply is sent, so the page's callback never hears back.
     */
    public void onSuccess(JsRequest request, JsBridge.Callback callback) {
    }

    /**
     * This only logs, under the bridge's tag, with the subclass's name.
     */
    public void onFailure(String message) {
        ARMLog.e("KLEVINSDK_jsBridge", getClass().getSimpleName() + " failed: " + message);
    }
}
