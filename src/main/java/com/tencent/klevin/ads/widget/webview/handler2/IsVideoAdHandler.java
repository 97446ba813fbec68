/*
 * Tells the page whether the current ad is a video ad by replying with code 0 and a para object
 * holding is_video.
 */
package com.tencent.klevin.ads.widget.webview.handler2;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.jsbridge.handler.JsHandler;
import com.tencent.klevin.base.jsbridge.core.JsBridge;
import com.tencent.klevin.base.jsbridge.core.JsRequest;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.webview.WebViewHost;
import com.tencent.klevin.utils.ReportParams;

import org.json.JSONObject;

public class IsVideoAdHandler implements JsHandler {

    private AdInfo adInfo;

    public IsVideoAdHandler(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public void handle(JsBridge jsBridge, JsRequest jsRequest, WebViewHost webViewHost, JsBridge.Callback callback) {
        // Request data is never read here, so only a null request is rejected.
        if (jsRequest == null) {
            return;
        }
        // is_video is 1 only when the ad exists and has video info. A null ad or one without video
        // info both give 0.
        int isVideo = adInfo != null && adInfo.getVideoInfo() != null ? 1 : 0;
        JSONObject hidData = ReportParams.create()
                .put("is_video", isVideo)
                .build();
        JSONObject response = ReportParams.create()
                .put("code", 0)
                .put("msg", "success")
                .put("para", hidData)
                .build();
        if (callback != null) {
            // Only the callback call is guarded, and a failure there is logged and not retried.
            try {
                callback.onResult(response);
            } catch (Exception e) {
                ARMLog.e("KLEVIN_JsWebView", "handle is_videoAd failed, error: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
