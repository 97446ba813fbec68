/*
 * Answers the page's interaction call. If the page asks for it, the handler first sends a click
 * tracking event. It then always sends a tracking event of type "act" with the Base64 request data
 * and files an "interaction" report. Finally it replies with code "0" and calls onSuccess.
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

public class InteractionHandler extends BaseAdHandler {

    public InteractionHandler(AdInfo adInfo) {
        super(adInfo);
    }

    @Override
    public void handle(JsBridge webViewJavascriptBridge, JsRequest bridgeMessage, WebViewHost source, JsBridge.Callback callback) {
        try {
            // The data must be JSON object text. Anything else throws a JSONException, so nothing
            // is tracked, no reply is sent, and onFailure runs.
            JSONObject jsonObject = new JSONObject(bridgeMessage.data.toString());
            String should_report_click = jsonObject.optString("should_report_click");
            // optString gives "" when the key is missing and turns a number into text. So
            // {"should_report_click":1} and {"should_report_click":"1"} both send a click, while
            // true or "yes" do not.
            if ("1".equals(should_report_click)) {
                Map<String, Object> clickMacros = new HashMap<String, Object>(2);
                clickMacros.put("{CLICK_EVENT_TYPE}", "ad_click");
                // Code 2 with {CLICK_EVENT_TYPE} "ad_click" is a separate tracking call, made
                // before the "act" event so a click is recorded even if later steps throw.
                adInfo.trackingEvent(2, clickMacros);
            }

            Map<String, Object> macros = new HashMap<String, Object>(2);
            macros.put("{EVENT_TYPE}", "act");
            String eventParam = new String(Base64.encode(bridgeMessage.data.toString().getBytes(), Base64.DEFAULT));
            macros.put("{EVENT_PARAM}", eventParam);
            adInfo.trackingEvent(7, macros);
            // The report gets the plain data text, while the macro above carries the Base64 form.
            reportEvent(adInfo, "interaction", bridgeMessage.data.toString());

            JSONObject object = new JSONObject();
            object.put("msg", "klevin_interaction success");
            object.put("code", "0");
            callback.onResult(object.toString());

            onSuccess(bridgeMessage, callback);
        } catch (Exception e) {
            onFailure(e.toString());
        }
    }
}
