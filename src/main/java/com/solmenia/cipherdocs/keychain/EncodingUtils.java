/*
 * Reads and writes the binary field layout that the entry encodings share. A byte field is a
 * four-byte big-endian length followed by that many bytes. A key is its format name in modified
 * UTF-8, followed by its encoded bytes as such a field. The readers map the format name back to a
 * matching KeySpec.
 */
package com.solmenia.cipherdocs.keychain;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.Key;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * Utility methods to read and write length-prefixed byte fields and key encodings.
 */
public class EncodingUtils
{

    private static final String KEY_ENC_FORMAT_X509 = "X.509";
    private static final String KEY_ENC_FORMAT_PKCS8 = "PKCS#8";
    private static final String KEY_ENC_FORMAT_RAW = "RAW";

    /**
     * Writes a byte[] field to the output stream, in binary form
     * (an int length followed by the bytes).
     */
    public static void writeByteArrayField(DataOutput out, byte[] data) throws IOException
    {
        out.writeInt(data.length);
        out.write(data);
    }



    public static void writeKeyEncoding(DataOutput out, Key key) throws IOException
    {
        // The readers accept only the format names X.509, PKCS#8 and RAW, so a key that reports
        // any other format can be written but not read back.
        out.writeUTF(key.getFormat());
        writeByteArrayField(out, key.getEncoded());
    }


    public static byte[] readByteArrayField(DataInput in) throws IOException
    {
        int len = in.readInt();
        // A negative length fails here with NegativeArraySizeException, and a stream shorter than
        // len fails in readFully with EOFException.
        byte[] buf = new byte[len];
        in.readFully(buf);
        return buf;
    }


    public static KeySpec readAsymmetricKeySpec(DataInput in) throws IOException
    {
        String format = in.readUTF();
        byte[] encoded = readByteArrayField(in);

        KeySpec spec;
        if ( format.equals(KEY_ENC_FORMAT_PKCS8) )
        {
            spec = new PKCS8EncodedKeySpec(encoded);
        }
        else if ( format.equals(KEY_ENC_FORMAT_X509) )
        {
            spec = new X509EncodedKeySpec(encoded);
        }
        else
        {
            // The format name and the whole byte field have already been consumed, so the stream
            // is past this key when the exception is thrown.
            throw new IOException("Unsupported key encoding format");
        }

        return spec;
    }


    public static SecretKeySpec readSymmetricKeySpec(DataInput in, String algorithm) throws IOException
    {
        String format = in.readUTF();
        byte[] encoded = readByteArrayField(in);

        SecretKeySpec spec;
        if ( format.equals(KEY_ENC_FORMAT_RAW) )
        {
            spec = new SecretKeySpec(encoded, algorithm);
        }
        else
        {
            throw new IOException("Unsupported key encoding format");
        }

        return spec;
    }

}
