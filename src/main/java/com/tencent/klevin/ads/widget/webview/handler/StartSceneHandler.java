/*
 * Answers the page's start-scene call in two ways. It sends a tracking event of type "start" with
 * the Base64 request data, and it files a "start_scene" report with the raw data text. It then
 * replies with code "0" and calls onSuccess.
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

public class StartSceneHandler extends BaseAdHandler {
    public StartSceneHandler(AdInfo adInfo) {
        super(adInfo);
    }

    @Override
    public void handle(JsBridge webViewJavascriptBridge, JsRequest bridgeMessage, WebViewHost source, JsBridge.Callback callback) {
        try {
            Map<String, Object> macros = new HashMap<String, Object>(2);
            macros.put("{EVENT_TYPE}", "start");
            // Encoded with Base64 DEFAULT flags, so the value contains line breaks and ends with a
            // newline.
            macros.put("{EVENT_PARAM}", new String(Base64.encode(bridgeMessage.data.toString().getBytes(), Base64.DEFAULT)));
            adInfo.trackingEvent(7, macros);

            // Filed only once tracking has returned without throwing. An exception there skips the
            // report and the reply and goes to onFailure.
            reportEvent(adInfo, "start_scene", bridgeMessage.data.toString());
            JSONObject object = new JSONObject();
            object.put("msg", "klevin_start_scene success");
            object.put("code", "0");
            callback.onResult(object.toString());

            onSuccess(bridgeMessage, callback);
        } catch (Exception e) {
            onFailure(e.toString());
        }
    }
}
