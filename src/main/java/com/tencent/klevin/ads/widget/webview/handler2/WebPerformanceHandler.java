/*
 * Takes page performance timings sent over the JS bridge and turns the data array of key/value
 * items into an ordered map. The map goes with the raw request text to the PerformanceCallback
 * given at construction. The handler then replies success to the page and reports a
 * web_performance event whose parameter is that raw text.
 */
package com.tencent.klevin.ads.widget.webview.handler2;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.jsbridge.core.JsBridge;
import com.tencent.klevin.base.jsbridge.core.JsRequest;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.webview.WebViewHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebPerformanceHandler extends AbstractReportHandler {


    /**
     * Receives the timing map in arrival order, and as its second argument the whole request JSON
     * as a string.
     */
    public interface PerformanceCallback {
        void onPerformanceReport(Map<String, Integer> itemTimeMap, String samplingRate);
    }

    private PerformanceCallback callback;

    public WebPerformanceHandler(AdInfo adInfo, PerformanceCallback callback) {
        super(adInfo);
        this.callback = callback;
    }

    @Override
    public void handle(JsBridge jsBridge, JsRequest jsRequest, WebViewHost webViewHost, JsBridge.Callback callback) {
        if (jsRequest == null || jsRequest.data == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject(jsRequest.data.toString());
            JSONArray items = data.optJSONArray("data");
            // LinkedHashMap keeps the page's order. A repeated key keeps its first position but
            // takes the last value, so [a:1, b:2, a:5] gives {a=5, b=2}.
            Map<String, Integer> performanceMap = new LinkedHashMap<>();
            if (items != null && items.length() > 0) {
                for (int i = 0; i < items.length(); i++) {
                    // An entry that is not an object throws JSONException, which ends the handler
                    // before the callback, the reply and the report.
                    JSONObject item = items.getJSONObject(i);
                    if (item != null) {
                        String key = item.optString("key");
                        // A missing key becomes an empty string, and a missing or non-numeric
                        // value becomes 0.
                        int value = item.optInt("value");
                        performanceMap.put(key, value);
                    }
                }
            }
            JSONObject results = new JSONObject();
            if (this.callback != null) {
                this.callback.onPerformanceReport(performanceMap, jsRequest.data.toString());
            }
            results.put("code", 0);
            results.put("msg", "report performance success");
            if (callback != null) {
                callback.onResult(results);
            }

            reportAdEvent(adInfo, "web_performance", 0, "", jsRequest.data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            ARMLog.e("KLEVINSDK_web", "handle web performance failed, JSONException: " +
                    e.getMessage(), e);
        } catch (Exception e) {
            e.printStackTrace();
            ARMLog.e("KLEVINSDK_web", "handle web performance failed, Exception: " +
                    e.getMessage(), e);
        }
    }
}
