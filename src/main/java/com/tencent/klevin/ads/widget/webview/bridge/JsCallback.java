package com.tencent.klevin.ads.widget.webview.bridge;

import com.tencent.klevin.base.jsbridge.core.JsBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a page's reply as {"code": ..., "msg": ...}: code 0 (as a number or text) is a success with the whole reply,
 * anything else, or a reply that is no JSON object, a failure with its message.
 */
public abstract class JsCallback implements JsBridge.Callback {
    @Override
    public void onResult(Object data) {
        try {
            // A JSON object is used as it is, and anything else is parsed from its text. A null
            // reply becomes "null", so it lands in the failure branch.
            JSONObject reply = data instanceof JSONObject ? (JSONObject) data : new JSONObject(String.valueOf(data));
            // optString turns the number 0 into "0", so 0 and "0" both succeed. A missing code
            // gives "" and fails.
            if ("0".equals(reply.optString("code"))) {
                onSuccess(reply);
            } else {
                // Without a msg the failure names the code, e.g. "code 3".
                onFailure(reply.optString("msg", "code " + reply.optString("code")));
            }
        } catch (JSONException e) {
            onFailure("reply is no JSON object: " + data);
        }
    }

    public abstract void onSuccess(JSONObject result);

    public abstract void onFailure(String errorMsg);
}
