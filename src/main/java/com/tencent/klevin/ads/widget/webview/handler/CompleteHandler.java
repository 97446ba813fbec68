/*
 * Answers the page's complete call with a tracking event of type "complete", then replies with
 * code "0" and calls onSuccess. No report goes through reportEvent here.
 */
package com.tencent.klevin.ads.widget.webview.handler;

import android.util.Base64;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.jsbridge.core.JsRequest;
import com.tencent.klevin.base.jsbridge.core.JsBridge;
import com.tencent.klevin.base.webview.WebViewHost;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CompleteHandler extends BaseAdHandler {

    public CompleteHandler(AdInfo adInfo) {
        super(adInfo);
    }

    @Override
    public void handle(JsBridge webViewJavascriptBridge, JsRequest bridgeMessage, WebViewHost source, JsBridge.Callback callback) {
        try {
            Map<String, Object> macros = new HashMap<String, Object>(2);
            macros.put("{EVENT_TYPE}", "complete");
            // The request data's text is turned into bytes in the platform charset and
            // Base64-encoded with DEFAULT flags, which wrap lines and end with a newline. For
            // example, data "{}" gives "e30=" followed by a newline.
            macros.put("{EVENT_PARAM}", new String(Base64.encode(bridgeMessage.data.toString().getBytes(), Base64.DEFAULT)));
            // Tracking code 7 is the one used by the start, finish and interaction handlers too.
            // Only {EVENT_TYPE} tells them apart.
            adInfo.trackingEvent(7, macros);

            JSONObject object = new JSONObject();
            object.put("msg", "klevin_complete success");
            object.put("code", "0");
            callback.onResult(object.toString());

            onSuccess(bridgeMessage, callback);
        } catch (Exception e) {
            onFailure(e.toString());
        }
    }
}
