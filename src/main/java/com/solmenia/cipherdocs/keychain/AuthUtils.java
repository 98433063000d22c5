package com.solmenia.cipherdocs.keychain;

import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.params.KDFParameters;

public class AuthUtils {

    private static final int AUTH_KEY_LENGTH = 32;  // 256 bits
    private static final byte[] AUTH_KEY_LABEL = { 'A', 'U', 'T', 'H' };

    public static Key deriveAuthKey(String password)
    {
        // KDF2 over SHA-256, as SimpleKeyChain derives its keys; the same password gives the same key
        KDF2BytesGenerator kdf = new KDF2BytesGenerator(new SHA256Digest());
        kdf.init(new KDFParameters(password.getBytes(), AUTH_KEY_LABEL));
        byte[] keyBuf = new byte[AUTH_KEY_LENGTH];
        kdf.generateBytes(keyBuf, 0, keyBuf.length);
        return new SecretKeySpec(keyBuf, "AES");
    }

    public static byte[] computeUUIDAuthTag(String password, byte[] uuid)
    {
        // HMAC-SHA256 of the keychain UUID under the authentication key
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(deriveAuthKey(password).getEncoded(), "HmacSHA256"));
            return mac.doFinal(uuid);
        }
        catch(Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

}
