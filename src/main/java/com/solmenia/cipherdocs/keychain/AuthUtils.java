package com.solmenia.cipherdocs.keychain;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

public class AuthUtils {

    public static Key deriveAuthKey(String password)
    {
        // Stub: always returns an all-zero 256-bit AES key
        return new SecretKeySpec(new byte[32], "AES");
    }

    public static byte[] computeUUIDAuthTag(String password, byte[] uuid)
    {
        // Stub: always returns an all-zero 32-byte tag
        return new byte[32];
    }

}
