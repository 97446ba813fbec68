/*
 * Two static helpers for ad tracking. One replaces placeholder keys in a string with their mapped
 * values. The other copies an ad's template, creative, app icon and card icon URLs into a new set
 * of report parameters.
 */
package com.tencent.klevin.ads.macro;

import android.text.TextUtils;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.utils.ReportParams;

import java.util.Map;

public class MacroUtils {
    public static String replacePlaceholders(String resource, Map<String, String> macro) {
        if (TextUtils.isEmpty(resource)) return resource;
        if (macro.isEmpty()) return resource;

        // Keys are applied one at a time in map iteration order, so text that one value inserts
        // can be replaced again by a later key; empty keys are skipped.
        for (String key : macro.keySet()) {
            String value = macro.get(key);

            if (TextUtils.isEmpty(key)) continue;

            resource = resource.replace(key, value);
        }
        return resource;
    }

    public static ReportParams buildTrackingParams(AdInfo adInfo) {
        ReportParams params = ReportParams.create();
        // A null from create is returned as is; a null ad gets back the params with nothing added.
        if (params == null || adInfo == null) {
            return params;
        }
        params.put("template", adInfo.getTemplate());
        params.put("template_url", adInfo.getWebTemplateUrl());
        params.put("endcard_template_url", adInfo.getEndcardTemplateUrl());
        params.put("creative_url", adInfo.getCreativeUrl());
        params.put("app_icon_url", adInfo.getAppIconUrl());
        if (adInfo.getICardInfo() != null) {
            params.put("icard_icon_url", adInfo.getICardInfo().getIconUrl());
        }
        return params;
    }
}
