/*
 * Lets the page report its own events. The request's cmd, code, message and param fields become
 * the event type, code, message and parameter of an ad event, and the page then gets a success
 * reply.
 */
package com.tencent.klevin.ads.widget.webview.handler2;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.jsbridge.core.JsBridge;
import com.tencent.klevin.base.jsbridge.core.JsRequest;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.webview.WebViewHost;

import org.json.JSONException;
import org.json.JSONObject;

public class WebReportHandler extends AbstractReportHandler {

    public WebReportHandler(AdInfo adInfo) {
        super(adInfo);
    }

    @Override
    public void handle(JsBridge jsBridge, JsRequest jsRequest, WebViewHost webViewHost, JsBridge.Callback callback) {
        if (jsRequest == null || jsRequest.data == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject(jsRequest.data.toString());
            // Missing fields default to an empty string or 0, so an event with an empty type is
            // still reported.
            String eventType = data.optString("cmd");
            int errorCode = data.optInt("code");
            String errorMsg = data.optString("message");
            JSONObject parameters = data.optJSONObject("param");
            // param is forwarded as JSON text, or as an empty string when it is absent or not an
            // object.
            String param = parameters != null ? parameters.toString() : "";

            // The report is sent before the reply, so an exception while reporting means the page
            // gets no answer.
            reportAdEvent(adInfo, eventType, errorCode, errorMsg, param);

            JSONObject results = new JSONObject();
            results.put("code", 0);
            results.put("msg", "report success");
            if (callback != null) {
                callback.onResult(results);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ARMLog.e("KLEVINSDK_web", "handle web report failed, JSONException: " + e.getMessage(), e);
        } catch (Exception e) {
            e.printStackTrace();
            ARMLog.e("KLEVINSDK_web", "handle web report failed, Exception: " + e.getMessage(), e);
        }
    }
}
