/*
 * Answers the page's init call with the settings it needs at startup. These are the muted and
 * user-action flags and the orientation given at construction, plus the WebView's user agent and
 * the SDK config's app version. It then calls onSuccess; any failure is logged and sent to
 * onFailure.
 */
package com.tencent.klevin.ads.widget.webview.handler;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.jsbridge.core.JsRequest;
import com.tencent.klevin.base.jsbridge.core.JsBridge;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.webview.WebViewHost;
import com.tencent.klevin.utils.NetworkUtils;

import org.json.JSONObject;

public class InitHandler extends BaseAdHandler {
    /**
     * The three strings are passed to the page exactly as received. The presenter gives
     * requiresUserAction as "1" or "0".
     */
    private final String muted;
    private final String requiresUserAction;
    private final String orientation;

    public InitHandler(AdInfo adInfo, String muted, String requiresUserAction, String orientation) {
        super(adInfo);
        this.muted = muted;
        this.requiresUserAction = requiresUserAction;
        this.orientation = orientation;
    }

    @Override
    public void handle(JsBridge webViewJavascriptBridge, JsRequest bridgeMessage, WebViewHost source, JsBridge.Callback callback) {
        ARMLog.d("KLEVINSDK_WEBVIEW::H5InitHandler", "handlerName:" + bridgeMessage.handlerName);

        try {
            JSONObject object = new JSONObject();
            object.put("code", "0");
            object.put("msg", "klevin_init success");
            object.put("is_muted", muted);
            object.put("requires_useraction", requiresUserAction);
            // Read from the WebView's context on each call, so it reflects the host WebView at
            // reply time.
            object.put("ua", NetworkUtils.getUserAgent(source.getWebView().getContext()));
            // Taken from the SDK singleton's config. If the SDK has no config at this point, the
            // exception goes to onFailure and no reply is sent.
            object.put("sdk_ver", KlevinSdk.getInstance().getConfig().getAppVersion());
            object.put("orientation", orientation);


            // The JSONObject itself is passed to the callback here, whereas the other handlers
            // pass its string form.
            callback.onResult(object);

            onSuccess(bridgeMessage, callback);
        } catch (Exception e) {
            ARMLog.e("KLEVINSDK_WEBVIEW::H5InitHandler", e.toString());
            onFailure(e.toString());
        }
    }
}
