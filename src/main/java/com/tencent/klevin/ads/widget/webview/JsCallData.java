/*
 * Holds an immutable pair of a call name and its JSON parameters, built with either the
 * constructor or the static create factory; getParams returns the object as stored.
 */
package com.tencent.klevin.ads.widget.webview;

import org.json.JSONObject;

public class JsCallData {

    private String name;
    private JSONObject params;

    public JsCallData(String name, JSONObject params) {
        this.name = name;
        this.params = params;
    }


    public String getName() {
        return name;
    }

    public JSONObject getParams() {
        return params;
    }


    public static JsCallData create(String name, JSONObject params) {
        return new JsCallData(name, params);
    }

}
