/*
 * Wraps a string or JSON object in a form that starts with "3", a fresh random key and IV, and the
 * output of AesCipher.encrypt. The JSON method calls the string method, and uses the plain JSON
 * text with cypher 0 when that result is empty or a Throwable is thrown. The cipher gets the
 * random key with its halves swapped, while the output carries the unswapped key.
 */
package com.bytedance.sdk.openadsdk.api.plugin.b;

import android.support.annotation.Keep;
import android.text.TextUtils;

import com.bytedance.JProtect;

import java.security.SecureRandom;

import org.json.JSONObject;

public class b {
    public static String randomKey() {
        String token = randomHex(16);
        // Accepts only a 32-character result, which 16 bytes give at two hex characters each; any
        // other result becomes null.
        return token != null && token.length() == 32 ? token : null;
    }

    public static String randomHex(int length) {
        SecureRandom random = new SecureRandom();
        try {
            byte[] randomBytes = new byte[length];
            random.nextBytes(randomBytes);
            return HexEncoder.encode(randomBytes);
        } catch (Exception e) {
            // Any failure while generating or encoding is returned as null instead of being
            // thrown.
            return null;
        }
    }

    // Result layout: version marker "3", the key, the IV, then the ciphertext.
    @JProtect
    @Keep
    public static String a(String message) {
        if (!TextUtils.isEmpty(message)) {
            String key = randomKey();
            // Swapping needs exactly 32 characters, so a null key gives a null encryptKey.
            String encryptKey = swapHalves(key, 32);
            String iv = randomIv();
            String encrypted = (encryptKey == null || iv == null) ? null : AesCipher.encrypt(message, iv, encryptKey);
            return "3" + key + iv + encrypted;
        }
        // Null or empty input is returned as it came.
        return message;
    }

    public static String randomIv() {
        String nonce = randomHex(8);
        return nonce != null && nonce.length() == 16 ? nonce : null;
    }

    public static String swapHalves(String content, int len) {
        if (content != null && content.length() == len) {
            int half = len / 2;
            // Example: len 4 and "abcd" give half 2, so the result is "cd" + "ab" = "cdab".
            return content.substring(half, len) + content.substring(0, half);
        } else {
            return null;
        }
    }

    @JProtect
    @Keep
    public static JSONObject a(JSONObject msg) {
        JSONObject object = new JSONObject();
        if (msg == null) {
            return object;
        }
        try {
            String encryptMessage = a(msg.toString());
            if (!TextUtils.isEmpty(encryptMessage)) {
                object.put("message", encryptMessage);
                // Cypher tells the reader what message holds: 3 for the prefixed cipher form, 0
                // for plain JSON text.
                object.put("cypher", 3);
            } else {
                object.put("message", msg.toString());
                object.put("cypher", 0);
            }
        } catch (Throwable e) {
            try {
                object.put("message", msg.toString());
                object.put("cypher", 0);
            } catch (Throwable ignore) {
            }
        }
        return object;
    }
}
