/*
 * Answers the page's init call with settings fixed at construction: the mute state, whether
 * playback needs a user action, and the orientation. It adds the web view's user agent and the SDK
 * version. The flags go to the page as the strings "1" and "0".
 */
package com.tencent.klevin.ads.widget.webview.handler2;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.base.jsbridge.handler.AbstractJsHandler;
import com.tencent.klevin.base.jsbridge.core.JsBridge;
import com.tencent.klevin.base.jsbridge.core.JsRequest;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.webview.WebViewHost;
import com.tencent.klevin.utils.NetworkUtils;

import org.json.JSONObject;

public class KlevinInitHandler extends AbstractJsHandler {

    private final boolean muted;

    private final boolean requiresUserAction;

    private final int orientation;

    public KlevinInitHandler(boolean muted, boolean requiresUserAction, int orientation) {
        this.muted = muted;
        this.requiresUserAction = requiresUserAction;
        this.orientation = orientation;
    }

    @Override
    public void handle(
            JsBridge jsBridge, JsRequest jsRequest, WebViewHost webViewHost, JsBridge.Callback callback) {

        // jsRequest is read before the try, so a null request throws here, and webViewHost and
        // callback must be non-null as well.
        ARMLog.d("KLEVIN_JsWebViewH5InitHandler", "handlerName:" + jsRequest.handlerName);

        try {
            JSONObject results = new JSONObject();
            results.put("code", 0);
            results.put("msg", "klevin_init success");
            results.put("is_muted", muted ? "1" : "0");
            results.put("requires_useraction", requiresUserAction ? "1" : "0");
            results.put("ua", NetworkUtils.getUserAgent(webViewHost.getWebView().getContext()));
            results.put("sdk_ver", KlevinManager.getVersion());
            // Only the value 2 maps to horizontal, so any other value, such as 0 or 1, is reported
            // as vertical.
            results.put("orientation", orientation == 2 ? "horizontal" : "vertical");
            // The result is sent first and onSuccess follows. An exception anywhere in the block
            // goes to onFailure instead.
            callback.onResult(results);
            onSuccess(jsRequest, callback);
        } catch (Exception e) {
            ARMLog.e("KLEVIN_JsWebViewH5InitHandler", e.toString());
            onFailure(e.toString());
        }
    }
}
