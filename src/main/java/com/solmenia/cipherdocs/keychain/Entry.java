package com.solmenia.cipherdocs.keychain;

/**
 * A single entry in a keychain.
 */
public abstract class Entry
{

    /**
     * Encodings compare this against their TYPE before casting, so a subclass must pass its own
     * TYPE.
     */
    private String type;

    protected Entry(String type)
    {
        this.type = type;
    }

    /**
     * Returns the type of this entry.
     */
    public final String getType()
    {
        return type;
    }

}
