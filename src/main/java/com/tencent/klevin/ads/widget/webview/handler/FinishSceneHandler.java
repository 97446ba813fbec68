/*
 * Answers the page's finish-scene call in two ways. It sends a tracking event of type "end" with
 * the Base64 request data, and it files a "finish_scene" report with the raw data text. It then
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

public class FinishSceneHandler extends BaseAdHandler {

    public FinishSceneHandler(AdInfo adInfo) {
        super(adInfo);
    }

    @Override
    public void handle(JsBridge webViewJavascriptBridge, JsRequest bridgeMessage, WebViewHost source, JsBridge.Callback callback) {
        try {
            Map<String, Object> macros = new HashMap<String, Object>(2);
            macros.put("{EVENT_TYPE}", "end");
            macros.put("{EVENT_PARAM}", new String(Base64.encode(bridgeMessage.data.toString().getBytes(), Base64.DEFAULT)));
            // The tracking event goes out before the report. If tracking throws, no report is
            // filed and onFailure runs with no reply to the page.
            adInfo.trackingEvent(7, macros);
            // The report gets the plain data text, while the tracking macro above gets its Base64
            // form.
            reportEvent(adInfo, "finish_scene", bridgeMessage.data.toString());

            JSONObject object = new JSONObject();
            object.put("msg", "klevin_finish_scene success");
            object.put("code", "0");
            callback.onResult(object.toString());

            onSuccess(bridgeMessage, callback);
        } catch (Exception e) {
            onFailure(e.toString());
        }

    }

}
