/*
 * Answers the page's impression call with code "0" and then calls onSuccess, without any tracking
 * or report.
 */
package com.tencent.klevin.ads.widget.webview.handler;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.jsbridge.core.JsRequest;
import com.tencent.klevin.base.jsbridge.core.JsBridge;
import com.tencent.klevin.base.webview.WebViewHost;

import org.json.JSONObject;

public class ImpressionHandler extends BaseAdHandler {

    public ImpressionHandler(AdInfo adInfo) {
        super(adInfo);
    }

    @Override
    public void handle(JsBridge webViewJavascriptBridge, JsRequest bridgeMessage, WebViewHost source, JsBridge.Callback callback) {
        try {

            JSONObject object = new JSONObject();
            object.put("msg", "klevin_impression success");
            object.put("code", "0");
            callback.onResult(object.toString());

            // Any exception from building the reply, sending it or onSuccess itself is sent to
            // onFailure as text.
            onSuccess(bridgeMessage, callback);

        } catch (Exception e) {
            onFailure(e.toString());
        }
    }
}
