package com.tencent.klevin.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The protocol's ticket field: a ticket from the server goes back as the URL-safe Base64 (no padding) of
 * "ticket:timestamp", with the request's timestamp.
 */
public final class TicketEncoder {
    private TicketEncoder() {
    }

    /**
     * A null ticket or timestamp is encoded as the text "null", since string concatenation turns
     * null into it.
     */
    public static String encode(String ticket, String timestamp) {
        return Base64.encodeToString((ticket + ":" + timestamp).getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
