/*
 * Vibrates the device as the page asks. The request gives a pulse count and a style name, the name
 * is mapped to a numeric style, and both go to VibrateUtils. The handler then replies with code
 * "0" and calls onSuccess; any failure is logged and sent to onFailure.
 */
package com.tencent.klevin.ads.widget.webview.handler;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.jsbridge.core.JsRequest;
import com.tencent.klevin.base.jsbridge.core.JsBridge;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.webview.WebViewHost;
import com.tencent.klevin.utils.VibrateUtils;

import org.json.JSONObject;

public class VibrateHandler extends BaseAdHandler {

    public VibrateHandler(AdInfo adInfo) {
        super(adInfo);
    }

    @Override
    public void handle(JsBridge webViewJavascriptBridge, JsRequest bridgeMessage, WebViewHost source, JsBridge.Callback callback) {
        JSONObject object = new JSONObject();
        try {

            // The data must be JSON object text, or a JSONException sends the handler to the catch
            // before any vibration.
            JSONObject jsonObject = new JSONObject(bridgeMessage.data.toString());
            String vibrate_count = jsonObject.optString("vibrate_count");

            String vibrate_style = jsonObject.optString("vibrate_style");

            // The count must be integer text. {"vibrate_count":3} works because optString gives
            // "3", but a missing count gives "" and "2.5" is not an integer. Both throw
            // NumberFormatException, so there is no vibration and no reply.
            int pulseNum = Integer.parseInt(vibrate_count);

            // 0 when the style is unknown
            int style = 0;

            if ("light".equals(vibrate_style)) {
                style = 1;
            } else if ("medium".equals(vibrate_style)) {
                style = 2;
            } else if ("heavy".equals(vibrate_style)) {
                style = 3;
            }


            // For example, {"vibrate_count":"3","vibrate_style":"heavy"} calls vibrate(3, 3), and
            // a style of "soft" calls vibrate(0, 3).
            VibrateUtils.vibrate(style, pulseNum);
            object.put("code", "0");
            object.put("msg", "klevin_vibrate success");
            callback.onResult(object.toString());
            // The reply object is created before the try, but it is only filled and sent on
            // success.
            onSuccess(bridgeMessage, callback);
        } catch (Exception e) {
            ARMLog.e("KLEVINSDK_WEBVIEW::VibrateHandler", e.toString());
            onFailure(e.toString());
        }

    }
}
