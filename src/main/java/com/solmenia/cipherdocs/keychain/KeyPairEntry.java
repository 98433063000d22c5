package com.solmenia.cipherdocs.keychain;

import java.security.KeyPair;
import java.security.cert.Certificate;

/**
 * Entry type holding a pair of public and private keys, i.e., an asymmetric key pair.
 */
public class KeyPairEntry extends Entry
{

    /** The entry type (KEYPAIR) */
    public static final String TYPE = "KEYPAIR";

    private KeyPair keypair;
    private Certificate certificate;

    /**
     * Neither value is checked here. KeyPairEntryEncoding.encode needs both to be non-null and the
     * certificate to be X.509.
     */
    public KeyPairEntry(KeyPair keypair, Certificate certificate) {
        super(TYPE);

        this.keypair = keypair;
        this.certificate = certificate;
    }


    public KeyPair getKeyPair()
    {
        return keypair;
    }


    public Certificate getCertificate()
    {
        return certificate;
    }

}
