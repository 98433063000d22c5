/*
 * Builds and opens ECIES envelopes around encoded key containers with the "BC" provider.
 * envelopeContainer writes a length, an ephemeral public key and a ciphertext, and
 * openContainerEnvelope reads them back in that same order, rebuilds the ephemeral key and
 * decrypts with the recipient's private key. Both methods go through AgreementKey and the shared
 * IES_PARAMS.
 */
package com.solmenia.keyhub.envelope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.interfaces.IESKey;
import org.bouncycastle.jce.spec.IESParameterSpec;

/**
 * Seals an encoded key container to a recipient's EC certificate with ECIES: an ephemeral key pair
 * on the recipient's curve agrees a key with the recipient's public key. The envelope is the length
 * of the ephemeral public key's encoding, that encoding, then the IES ciphertext with its MAC.
 */
public class Enveloper {
	private static final String PROVIDER = "BC";
	private static final String ALGORITHM = "ECIES";
	/**
	 * The third argument is the MAC key size in bits; both directions have to use the same spec,
	 * or the MAC check fails.
	 */
	private static final IESParameterSpec IES_PARAMS = new IESParameterSpec(new byte[0], new byte[0], 256);

	public byte[] envelopeContainer(byte[] encodedContainer, Certificate recipientCert) throws Exception {
		// A certificate without an EC key fails this cast.
		ECPublicKey recipientKey = (ECPublicKey) recipientCert.getPublicKey();
		KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM, PROVIDER);
		// A fresh ephemeral pair is generated on the recipient's curve for every call, because the
		// key agreement needs both keys on the same curve.
		generator.initialize(recipientKey.getParameters(), new SecureRandom());
		KeyPair ephemeral = generator.generateKeyPair();

		Cipher cipher = Cipher.getInstance(ALGORITHM, PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, new AgreementKey(ephemeral.getPrivate(), recipientKey), IES_PARAMS);
		byte[] sealed = cipher.doFinal(encodedContainer);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		byte[] ephemeralPublic = ephemeral.getPublic().getEncoded();
		// The 4-byte big-endian length tells the reader where the key ends; for example, a 91-byte
		// encoding puts the ciphertext at offset 95.
		out.writeInt(ephemeralPublic.length);
		out.write(ephemeralPublic);
		out.write(sealed);
		out.flush();
		return baos.toByteArray();
	}

	public byte[] openContainerEnvelope(byte[] enveloped, KeyPair recipientKeyPair) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(enveloped));
		byte[] ephemeralPublic = new byte[in.readInt()];
		in.readFully(ephemeralPublic);
		// On a byte-array stream, available() is exactly the number of bytes left, so everything
		// after the key is read as ciphertext.
		byte[] sealed = new byte[in.available()];
		in.readFully(sealed);

		PublicKey senderKey = KeyFactory.getInstance("EC", PROVIDER).generatePublic(new X509EncodedKeySpec(ephemeralPublic));
		Cipher cipher = Cipher.getInstance(ALGORITHM, PROVIDER);
		cipher.init(Cipher.DECRYPT_MODE, new AgreementKey(recipientKeyPair.getPrivate(), senderKey), IES_PARAMS);
		return cipher.doFinal(sealed);
	}

	/**
	 * Holds a private and public key pair in the IESKey form that the IES cipher's init accepts;
	 * it has no encoding of its own.
	 */
	private static class AgreementKey implements IESKey {
		private static final long serialVersionUID = 1L;
		private PrivateKey privateKey;
		private PublicKey publicKey;

		AgreementKey(PrivateKey privateKey, PublicKey publicKey) {
			this.privateKey = privateKey;
			this.publicKey = publicKey;
		}

		public PublicKey getPublic() { return publicKey; }
		public PrivateKey getPrivate() { return privateKey; }
		public String getAlgorithm() { return "IES"; }
		public String getFormat() { return null; }
		public byte[] getEncoded() { return null; }
	}
}
