package com.solmenia.cipherdocs.keychain;

import com.solmenia.util.EncodingException;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * Interface for encoding and decoding type-specific keychain entries.
 */
public interface EntryEncoding
{

    /**
     * Encodes the given entry with this encoding scheme and writes it to the output stream.
     * @param entry the entry to encode and store
     * @param out the output stream to write the encoded data to
     * @throws EncodingException if an error occurs during encoding or writing to the output stream
     */
    void encode(Entry entry, DataOutput out) throws EncodingException;

    /**
     * Reads an encoded entry from the given input stream and decodes it, returning the decoded entry.
     * @param in the input stream to read the encoded data from
     * @return the decoded entry
     * @throws EncodingException if an error occurs during decoding or reading from the input stream
     */
    Entry decode(DataInput in) throws EncodingException;

}
