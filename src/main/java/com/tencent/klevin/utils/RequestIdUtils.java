package com.tencent.klevin.utils;

import android.content.Context;

import java.util.UUID;

/**
 * Ids of ad requests.
 */
public final class RequestIdUtils {
    private RequestIdUtils() {
    }

    /** A new request id: 32 hex digits, random (UUID version 4 without its dashes). */
    public static String generate(Context context) {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
