package com.solmenia.cipherdocs.keychain;

import java.security.Key;

/**
 * Entry type holding a single symmetric secret key
 */
public class SecretKeyEntry extends Entry
{

    /** The entry type (KEY) */
    public static final String TYPE = "KEY";


    private Key key;

    /**
     * Encoding writes whatever format the key reports, but decoding accepts only RAW. A key with
     * another format saves but does not load back.
     */
    public SecretKeyEntry(Key key)
    {
        super(TYPE);

        this.key = key;
    }

    /**
     * Returns the secret key stored in this entry.
     */
    public Key getKey()
    {
        return key;
    }

}
