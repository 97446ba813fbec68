/*
 * Answers the page's click-zone call by reporting a "click_zone" event that carries the request
 * data as text. It then replies with code "0" and calls onSuccess.
 */
package com.tencent.klevin.ads.widget.webview.handler;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.jsbridge.core.JsRequest;
import com.tencent.klevin.base.jsbridge.core.JsBridge;
import com.tencent.klevin.base.webview.WebViewHost;

import org.json.JSONObject;

public class ClickZoneHandler extends BaseAdHandler {

    public ClickZoneHandler(AdInfo adInfo) {
        super(adInfo);
    }

    @Override
    public void handle(JsBridge webViewJavascriptBridge, JsRequest bridgeMessage, WebViewHost source, JsBridge.Callback callback) {
        try {
            JSONObject object = new JSONObject();
            // The report is filed before the reply is built. If data is null this throws, no reply
            // is sent, and onFailure gets the exception text.
            reportEvent(adInfo, "click_zone", bridgeMessage.data.toString());
            object.put("msg", "klevin_click_zone success");
            object.put("code", "0");
            callback.onResult(object.toString());

            onSuccess(bridgeMessage, callback);
        } catch (Exception e) {
            onFailure(e.toString());
        }

    }
}
