package com.bytedance.sdk.openadsdk.api.plugin.b;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of b.a: AES in CBC mode with PKCS5 padding.
 */
public class AesCipher {
    /**
     * Encrypts message with the bytes of key (32 characters, AES-256) and iv (16 characters); the ciphertext comes
     * back as Base64 without line breaks, or null when the cipher refuses the key or IV.
     */
    public static String encrypt(String message, String iv, String key) {
        try {
            // PKCS5 padding rounds up to whole 16-byte blocks. A 20-byte message becomes 32 bytes,
            // which is 44 Base64 characters.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Both lengths count UTF-8 bytes, not characters. A key that is not 16, 24 or 32
            // bytes, or an IV that is not 16 bytes, makes init throw.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            byte[] encrypted = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
