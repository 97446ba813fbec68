/*
 * Receives ad events that a web page sends over the JS bridge and passes them to the
 * AdEventHandler given at construction. handle parses the type and parameters on the calling
 * thread. dispatchEvent then queues the event handling through HandlerUtils.runAsync, and the
 * queued task answers the page's callback. When no event handler was supplied, the page gets an
 * immediate reply with code 1.
 */
package com.tencent.klevin.ads.widget.webview.handler2;

import android.text.TextUtils;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.widget.webview.AdEventHandler;
import com.tencent.klevin.ads.widget.webview.JsCallData;
import com.tencent.klevin.base.jsbridge.handler.JsHandler;
import com.tencent.klevin.base.jsbridge.core.JsBridge;
import com.tencent.klevin.base.jsbridge.core.JsRequest;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.webview.WebViewHost;
import com.tencent.klevin.utils.HandlerUtils;

import org.json.JSONObject;

public class EventsHandler implements JsHandler {
    private AdEventHandler eventHandler;

    public EventsHandler(AdEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public static String getEventsName() {
        return "klevin_events";
    }

    @Override
    public void handle(JsBridge jsBridge, JsRequest jsRequest, WebViewHost webViewHost, JsBridge.Callback callback) {
        // A request without data is dropped silently and its callback is never called.
        if (jsRequest == null || jsRequest.data == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject(jsRequest.data.toString());
            // optString yields an empty string when type is missing, so such requests are only
            // logged and get no reply.
            String type = data.optString("type");
            if (TextUtils.isEmpty(type)) {
                ARMLog.i("KLEVIN_JsWebViewEventsHandler", "events type is empty.");
                return;
            }
            // para is null when absent or not an object, and it is passed to JsCallData as is.
            JSONObject para = data.optJSONObject("para");
            final JsCallData jsCallData = JsCallData.create(type, para);
            if (eventHandler != null) {
                dispatchEvent(jsCallData, callback);
            } else {
                JSONObject results = new JSONObject();
                results.put("code", 1);
                results.put("msg", "handler not found");
                if (callback != null) {
                    callback.onResult(results);
                }
            }
        } catch (Exception e) {
            ARMLog.e("KLEVIN_JsWebViewEventsHandler", "handle events failed, message: "
                    + e.getMessage(), e);
        }
    }

    /**
     * The event runs on the main thread after the bridge call returns, so the callback is answered
     * later from the queued task.
     */
    private void dispatchEvent(final JsCallData call, final JsBridge.Callback callback) {
        if (eventHandler == null) {
            return;
        }
        HandlerUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = new JSONObject();
                    try {
                        boolean handled = eventHandler.onEvent(call, result);
                        // The event handler may fill in its own code and msg, and defaults are
                        // added only for keys it left out. For example, a handled event named x
                        // that leaves the result empty gets code 0 and msg "x success".
                        if (!result.has("code")) {
                            result.put("code", handled ? 0 : 1);
                        }
                        if (!result.has("msg")) {
                            result.put("msg", "" + call.getName() + " " + (handled
                                    ? "success" : "failed"));
                        }
                        if (callback != null) {
                            // Here the result goes back as a string, while the no-handler path in
                            // handle passes the JSONObject itself.
                            callback.onResult(result.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ARMLog.e("KLEVIN_JsWebViewEventsHandler", "process ad event failed");
                    }
                } catch (Throwable t) {
                    KlevinManager.reportException(t);
                }
            }
        });
    }
}
