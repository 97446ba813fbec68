package com.tencent.klevin.ads.widget.webview;

import org.json.JSONObject;

/**
 * Handles an event that the page sent under "klevin_events"; it may put code and msg in the result, and answers
 * whether it handled the event.
 */
public interface AdEventHandler {
    /**
     * Returns true only when it handled the event; result then holds its reply.
     */
    boolean onEvent(JsCallData call, JSONObject result);
}
