/*
 * Writes a secret key entry as its algorithm name followed by the key's format name and encoded
 * bytes. Reading it back requires the RAW format.
 */
package com.solmenia.cipherdocs.keychain;

import com.solmenia.util.EncodingException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.Key;

import javax.crypto.SecretKey;

/**
 * Default encoding and decoding of SecretKeyEntry with RAW symmetric keys.
 */
public class SecretKeyEntryEncoding implements EntryEncoding
{

    public SecretKeyEntryEncoding()
    { }

    @Override
    public void encode(Entry entry, DataOutput out) throws EncodingException
    {
        // Checked before the cast, so any other entry type fails as an EncodingException.
        if ( !entry.getType().equals(SecretKeyEntry.TYPE) )
        {
            throw new EncodingException("Unsupported entry type exception");
        }

        SecretKeyEntry ske = (SecretKeyEntry)entry;
        Key key = ske.getKey();

        try
        {
            out.writeUTF(key.getAlgorithm());
            EncodingUtils.writeKeyEncoding(out, key);
        }
        catch (IOException e)
        {
            throw new EncodingException(e);
        }
    }

    @Override
    public Entry decode(DataInput in) throws EncodingException
    {
        try
        {
            String algorithm = in.readUTF();
            // SecretKeySpec implements SecretKey, and the algorithm name read first is attached
            // here to the raw key bytes.
            SecretKey key = EncodingUtils.readSymmetricKeySpec(in, algorithm);

            return new SecretKeyEntry(key);
        }
        catch (Exception e)
        {
            // A wrong format, a truncated stream or a bad length all reach the caller wrapped as
            // an EncodingException.
            throw new EncodingException(e);
        }
    }
}
