/*
 * Derives a 256-bit key from a password with PBKDF2-HMAC-SHA256. It then uses that key for
 * HMAC-SHA256 over a keychain UUID, so the same password and UUID always give the same 32-byte
 * tag.
 */
package com.solmenia.cipherdocs.keychain;

import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AuthUtils {

    private static final int AUTH_KEY_LENGTH = 32;  // 256 bits
    /**
     * Passed to PBKDF2 as the salt, so the derived key depends only on the password.
     */
    private static final byte[] AUTH_KEY_LABEL = { 'A', 'U', 'T', 'H' };
    private static final int AUTH_KEY_ITERATIONS = 100000;

    public static Key deriveAuthKey(String password)
    {
        // PBKDF2 with HMAC-SHA256 over the password, slow by its iterations; the same password gives the same key
        try
        {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), AUTH_KEY_LABEL, AUTH_KEY_ITERATIONS, AUTH_KEY_LENGTH * 8);
            byte[] keyBuf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            // Labelled AES here, but computeUUIDAuthTag uses only the raw 32 bytes from
            // getEncoded.
            return new SecretKeySpec(keyBuf, "AES");
        }
        catch(Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] computeUUIDAuthTag(String password, byte[] uuid)
    {
        // HMAC-SHA256 of the keychain UUID under the authentication key
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            // Each call runs the full 100000-iteration derivation again before the MAC is
            // computed.
            mac.init(new SecretKeySpec(deriveAuthKey(password).getEncoded(), "HmacSHA256"));
            return mac.doFinal(uuid);
        }
        catch(Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

}
