/*
 * Checks the envelope returned by b.a for a JSON message: "cypher" must be 3 and "message" must be
 * '3', a lowercase 32-char key, a 16-char IV and Base64 ciphertext. The test decrypts that
 * ciphertext with AES/CBC/PKCS5Padding, using the key with its halves swapped, and expects the
 * original JSON text back.
 */
package com.bytedance.sdk.openadsdk.api.plugin.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CipherTest {
    @Test
    public void envelopeDecryptsBackWithTheKeyAndIvItCarries() throws Exception {
        JSONObject msg = new JSONObject().put("event", "click").put("count", 3);
        JSONObject envelope = b.a(msg);
        assertEquals(3, envelope.getInt("cypher"));

        String message = envelope.getString("message");
        assertEquals('3', message.charAt(0));
        // Characters 1 to 32 are read as the key and 33 to 48 as the IV; the rest from 49 on is
        // the ciphertext.
        String key = message.substring(1, 33);
        String iv = message.substring(33, 49);
        assertEquals(key.toLowerCase(), key);
        // the cipher's key is the carried key with its halves swapped
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(b.swapHalves(key, 32).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(message.substring(49)));
        assertEquals(msg.toString(), new String(plain, StandardCharsets.UTF_8));

        // A second call on the same message must give a different message string, and a null
        // message must give an empty object.
        assertNotEquals(message, b.a(msg).getString("message"));
        assertEquals(0, b.a((JSONObject) null).length());
    }
}
