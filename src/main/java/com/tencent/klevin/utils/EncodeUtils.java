package com.tencent.klevin.utils;

/**
 * The protocol's device id field: the id is sent as the MD5 of its text (32 lower-case hex digits), never as it is.
 */
public final class EncodeUtils {
    private EncodeUtils() {
    }

    public static String encode(String deviceId) {
        return Md5Utils.md5(deviceId);
    }
}
