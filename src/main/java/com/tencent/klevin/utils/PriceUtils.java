package com.tencent.klevin.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The protocol's price field: a price travels in a tracking URL as the URL-safe Base64 (no padding) of
 * "price:requestId", so the server can tell which request a price belongs to.
 */
public final class PriceUtils {
    private PriceUtils() {
    }

    public static String encodePrice(int price, String requestId) {
        String plain = price + ":" + (requestId == null ? "" : requestId);
        return Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
