package com.tencent.klevin.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parameters of an event, gathered as a JSON object; toString gives its text.
 */
public final class ReportParams {
    private final JSONObject json = new JSONObject();

    private ReportParams() {
    }

    public static ReportParams create() {
        return new ReportParams();
    }

    /** Sets the key; a null value removes it. */
    public ReportParams put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // a NaN or infinite number: the key is left out
        }
        return this;
    }

    /** The parameters as a JSON object (the same object, not a copy). */
    public JSONObject build() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
