package com.bytedance.sdk.openadsdk.api.plugin.b;

/**
 * Hex text of bytes.
 */
public class HexEncoder {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /** Each byte as two lower-case hex digits, so the text is twice as long as the bytes. */
    public static String encode(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops the sign extension of the shift: byte 0xA5 gives 'a' and then '5'. An
            // empty array gives "", and null throws.
            out[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
