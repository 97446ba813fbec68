package com.tencent.klevin.base.jsbridge.core;

/**
 * A page's call to a native handler: the handler's name, the data sent (a JSONObject, a string, a number; null when
 * none), and the id the reply goes back under (null when the page wants none).
 */
public class JsRequest {
    public final String handlerName;
    /**
     * A JSON null sent by the page arrives as JSONObject.NULL, not null.
     */
    public final Object data;
    public final String callbackId;

    public JsRequest(String handlerName, Object data, String callbackId) {
        this.handlerName = handlerName;
        this.data = data;
        this.callbackId = callbackId;
    }
}
