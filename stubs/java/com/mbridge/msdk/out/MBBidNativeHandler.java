/*
 * Stand-in for the Mintegral ad SDK (an ad service that can't be had here): a self-rendered native ad
 * loaded by bid token; it works as MBNativeHandler does.
 */
package com.mbridge.msdk.out;

import android.content.Context;

import java.util.Map;

public class MBBidNativeHandler extends MBNativeHandler {
    public MBBidNativeHandler(Map<String, Object> properties, Context context) {
        super(properties, context);
    }

    /**
     * Ignores the token, unlike the SDK.
     */
    public void bidLoad(String bidToken) {
        request();
    }

    public void bidRelease() {
        release();
    }
}
