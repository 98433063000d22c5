/*
 * Serializes a key pair entry in this order: the public key's algorithm name, the public key, the
 * private key, the certificate type and the certificate bytes. decode reads the fields back in the
 * same order, so the two methods must change together. Decoding builds both keys with one
 * KeyFactory for that algorithm, and the certificate with an X.509 CertificateFactory. Each
 * factory comes from the configured provider or, when none was given, from the default lookup.
 */
package com.solmenia.cipherdocs.keychain;

import com.solmenia.util.EncodingException;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.KeySpec;

/**
 * Default encoding and decoding of KeyPairEntry with X.509 or PKCS#8 keys and X.509 certs.
 */
public class KeyPairEntryEncoding implements EntryEncoding
{

    /**
     * Provider to use for loading keys and certificates
     */
    private Provider provider;

    private static final String CERT_TYPE_X509 = "X.509";

    /**
     * Creates a new encoding using the given provider.
     * @param provider the provider to use for loading keys and certificates
     */
    public KeyPairEntryEncoding(Provider provider)
    {
        this.provider = provider;
    }

    public KeyPairEntryEncoding()
    {
        // A null provider makes decode use the default KeyFactory and CertificateFactory lookups.
        provider = null;
    }



    @Override
    public void encode(Entry entry, DataOutput out) throws EncodingException
    {
        // Checked before the cast below, so a different entry type gives an EncodingException
        // rather than a ClassCastException.
        if ( !entry.getType().equals(KeyPairEntry.TYPE) )
        {
            throw new EncodingException("Unsupported entry type exception");
        }

        try
        {
            KeyPairEntry kpe = (KeyPairEntry)entry;

            // Key pair
            KeyPair keyPair = kpe.getKeyPair();
            out.writeUTF(keyPair.getPublic().getAlgorithm());
            EncodingUtils.writeKeyEncoding(out, keyPair.getPublic());
            EncodingUtils.writeKeyEncoding(out, keyPair.getPrivate());

            // Certificate
            Certificate cert = kpe.getCertificate();
            // The keys are already written when this check runs, so a rejected certificate leaves
            // a partial record in out.
            if ( !cert.getType().equals(CERT_TYPE_X509) )
            {
                throw new EncodingException("Unsupported certificate format");
            }

            out.writeUTF(CERT_TYPE_X509);
            EncodingUtils.writeByteArrayField(out, cert.getEncoded());
        }
        catch (Exception e)
        {
            // Every failure reaches the caller as an EncodingException, including the one thrown
            // by the certificate check above, which gets wrapped again.
            throw new EncodingException(e);
        }
    }



    @Override
    public Entry decode(DataInput in) throws EncodingException
    {
        try
        {
            String algorithm = in.readUTF();
            KeyFactory keyFactory = provider == null ?
                    KeyFactory.getInstance(algorithm) : KeyFactory.getInstance(algorithm, provider);

            KeySpec pubSpec = EncodingUtils.readAsymmetricKeySpec(in);
            PublicKey pubKey = keyFactory.generatePublic(pubSpec);

            KeySpec prvSpec = EncodingUtils.readAsymmetricKeySpec(in);
            // The private key is rebuilt with the public key's algorithm, so both keys of a pair
            // must share one algorithm name.
            PrivateKey prvKey = keyFactory.generatePrivate(prvSpec);

            KeyPair keyPair = new KeyPair(pubKey, prvKey);
            
            String certType = in.readUTF();
            byte[] encodedCert = EncodingUtils.readByteArrayField(in);

            // The certificate bytes are read before the type is checked, so the field is consumed
            // even when the type is rejected.
            if ( !certType.equals(CERT_TYPE_X509) )
            {
                throw new IOException("Unsupported certificate format");
            }

            CertificateFactory factory = provider == null ?
                    CertificateFactory.getInstance(CERT_TYPE_X509) : CertificateFactory.getInstance(CERT_TYPE_X509, provider);

            ByteArrayInputStream bis = new ByteArrayInputStream(encodedCert);
            Certificate cert = factory.generateCertificate(bis);

            return new KeyPairEntry(keyPair, cert);
        }
        catch (Exception e)
        {
            throw new EncodingException(e);
        }
    }
}
