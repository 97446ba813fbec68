package com.tencent.klevin.utils;

/**
 * String checks.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /** The last segment of the URL's path, such as "game.apk"; the URL's MD5 when its path has none. */
    public static String getFileName(String url) {
        // A null URL skips parsing; String.valueOf below turns it into the text "null", so the MD5
        // fallback never gets a null argument.
        String name = url == null ? null : android.net.Uri.parse(url).getLastPathSegment();
        return isEmpty(name) ? Md5Utils.md5(String.valueOf(url)) : name;
    }
}
