/*
 * Static helpers for elliptic-curve key material: generating a key pair on one fixed named curve,
 * building a signed PKCS#10 certification request that carries a key usage extension, and
 * computing a hex SHA-256 fingerprint of a public key. generateCSR signs with ECDSA, so it needs
 * an EC key pair such as one from generateKeyPair. Failures are rethrown as KeyGenerationException
 * or CSRGenerationException with the original message.
 */
package com.solmenia.cipherdocs.share;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;

public class PKIAssistant {
    private static final String PROVIDER = "BC";
    private static final String CURVE_NAME = "sect571k1";

    /**
     * The curve is fixed, so algo must name an algorithm whose generator accepts EC curve
     * parameters; otherwise getInstance or initialize throws, and the message is rethrown as
     * KeyGenerationException.
     */
    public static KeyPair generateKeyPair(String algo) throws KeyGenerationException {

        ECNamedCurveParameterSpec parameterSpec = ECNamedCurveTable
                .getParameterSpec(CURVE_NAME);

        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance(algo, PROVIDER);
            g.initialize(parameterSpec, new SecureRandom());
            KeyPair keyPair = g.generateKeyPair();

            return keyPair;
        } catch (Exception e) {
            throw new KeyGenerationException(e.getMessage());
        }
    }

    public static PKCS10CertificationRequest generateCSR(X500Principal subject,
            KeyPair keyPair, KeyUsage usage) throws CSRGenerationException {

        PublicKey publicKey = keyPair.getPublic();
        PrivateKey privateKey = keyPair.getPrivate();

        // The two vectors pair by index: the keyUsage OID added here belongs to the single
        // extension added to values.
        Vector oids = new Vector();
        oids.add(X509Extension.keyUsage);

        Vector values = new Vector();
        // Marks key usage as critical and wraps the encoded usage in an octet string, the form
        // X.509 extension values take.
        values.add(new X509Extension(true, new DEROctetString(usage)));

        Attribute attr = new Attribute(
                PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(
                        new X509Extensions(oids, values)));

        try {
            return new PKCS10CertificationRequest("SHA256WithECDSA",
                    subject, publicKey, new DERSet(attr), privateKey);
        } catch (Exception e) {
            throw new CSRGenerationException(e.getMessage());
        }
    }
    
    public static String fingerprint(PublicKey pk) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(pk.getEncoded());
            byte[] fingerprintRaw = digest.digest();
            // Hex.encodeHex yields two lowercase characters per byte, so the 32-byte digest
            // becomes a 64-character string.
            return new String(Hex.encodeHex(fingerprintRaw));
        } catch (NoSuchAlgorithmException e) {
            // Returns null when SHA-256 is unavailable, so callers get no fingerprint rather than
            // an exception.
            e.printStackTrace();
            return null;
        }
    }

}
