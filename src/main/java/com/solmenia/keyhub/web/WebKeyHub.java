/*
 * Stores and fetches key containers on an HTTP key service, filing each under a tag made by
 * hashing a resource URI together with the email address in a certificate subject. put envelopes
 * the encoded container for the target certificate and sends it with PUT to serviceURI/tag. get
 * rebuilds that tag, or takes one ready-made, sends a GET to the same address and opens the
 * envelope with the caller's key pair. A 404 yields null, and other statuses or caught exceptions
 * become a KeyHubException. The only state held is the base service URI.
 */
package com.solmenia.keyhub.web;

import com.solmenia.cipherdocs.gdocs.client.HTTPConnectionWrapper;
import com.solmenia.cipherdocs.protocols.Response;
import com.solmenia.cipherdocs.share.X500Utils;
import com.solmenia.keyhub.KeyContainer;
import com.solmenia.keyhub.KeyHub;
import com.solmenia.keyhub.KeyHubException;
import com.solmenia.keyhub.envelope.Enveloper;
import com.solmenia.util.Base64;

import java.net.URI;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

public class WebKeyHub implements KeyHub {
	
	private static final String DIGEST_ALGORITHM = "SHA-256";
	
	private static final String METADATA_ATTRIBUTE_SEPARATOR = ":";
	
	/**
	 * Base address that every tag is appended to after a '/'; it should not end in '/', or the
	 * path gets a double slash.
	 */
	private URI serviceURI;
	
	public WebKeyHub(URI serviceURI) {
		this.serviceURI = serviceURI;
	}
	
	@Override
	public void put(Certificate targetUserCert, KeyContainer container) 
			throws KeyHubException {
		Response response;
		try {
			// The tag depends on the container's URI and the target certificate's email, so a
			// later get finds this entry only with that same URI and a certificate bearing that
			// same email.
			String tag = generateTag(targetUserCert, container.getUri());
			URI shareURI = new URI(serviceURI.toString() + '/' + tag);
			Enveloper enveloper = new Enveloper();
			byte[] enveloped = enveloper.envelopeContainer(container.encode(), targetUserCert);

			System.err.println("envelope = " + Base64.encode(enveloped));

			HTTPConnectionWrapper conn = new HTTPConnectionWrapper("");
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/octet-stream");
			response = conn.sendRequest("PUT", shareURI, enveloped, headers);
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			throw new KeyHubException(e.getMessage());
		}
		// response is always set here because any exception in the try block rethrows. Only
		// exactly 200 counts as success, so for example a 201 or 204 still throws.
		if (response.getStatus() != 200) {
			throw new KeyHubException("KeyHub PUT unsuccessful");
		}
	}
	
	@SuppressWarnings("unused")
	private void decryptTest(KeyPair pair, byte[] enveloped) 
			throws KeyHubException {

		Enveloper enveloper = new Enveloper();
		try {
			byte[] encodedContainer = enveloper.openContainerEnvelope(enveloped, pair);
			KeyContainer myKey = KeyContainer.decode(encodedContainer);

			System.err.println("key length after decryption = " + myKey.getKey().getEncoded().length);

		} catch (Exception e) {
			e.printStackTrace();
			throw new KeyHubException(e.getMessage());
		} 

	}

	@Override
	public KeyContainer get(URI uri, Certificate userCert, KeyPair keypair)
			throws KeyHubException {
		Response response;
		try {
			// The tag is built from the caller's own certificate, so the lookup finds only
			// containers that were put for this certificate's email and this exact URI.
			String tag = generateTag(userCert, uri);
			URI shareURI = new URI(serviceURI.toString() + '/' + tag);
			HTTPConnectionWrapper conn = new HTTPConnectionWrapper("");

			response = conn.sendRequest("GET", shareURI, null, new HashMap<String, String>());
			conn.disconnect();
			
		} catch (Exception e) {
			throw new KeyHubException(e.getMessage());
		}

		if (response.getStatus() == 200) {
			byte[] enveloped = response.getBody();
			Enveloper enveloper = new Enveloper();
			try {
				byte[] encodedContainer = enveloper.openContainerEnvelope(enveloped, keypair);

				return KeyContainer.decode(encodedContainer);
			} catch (Exception e) {
				throw new KeyHubException(e.getMessage());
			}
		} else if (response.getStatus() == 404) {
			return null;
		} else {
			throw new KeyHubException("KeyHub GET request was unsuccessful: " + response.getStatus());
		}
	}

	/**
	 * Skips generateTag and puts the tag string straight into the path, so it matches a stored
	 * entry only if it equals the hex digest that put produced.
	 */
	public KeyContainer get(String tag, Certificate userCert, KeyPair keypair)
			throws KeyHubException {
		Response response;
		try {
			URI shareURI = new URI(serviceURI.toString() + '/' + tag);
			HTTPConnectionWrapper conn = new HTTPConnectionWrapper("");

			response = conn.sendRequest("GET", shareURI, null, new HashMap<String, String>());
			conn.disconnect();
		} catch (Exception e) {
			throw new KeyHubException(e.getMessage());
		}

		if (response.getStatus() == 200) {
			byte[] enveloped = response.getBody();
			Enveloper enveloper = new Enveloper();
			try {
				byte[] encodedContainer = enveloper.openContainerEnvelope(enveloped, keypair);

				return KeyContainer.decode(encodedContainer);
			} catch (Exception e) {
				throw new KeyHubException(e.getMessage());
			}
		} else if (response.getStatus() == 404) {
			return null;
		} else {
			throw new KeyHubException("KeyHub GET request was unsuccessful: " + response.getStatus());
		}
	}

	// Tag is the hex SHA-256 of "<uri>:<subject email>"
	private String generateTag(Certificate userCert, URI uri) throws Exception {
		// A certificate that is not X.509 throws ClassCastException here, which put and get wrap
		// into KeyHubException.
		X509Certificate cert = (X509Certificate) userCert;
		String email = X500Utils.extractEmailAddress(cert.getSubjectDN());
		String metadata = uri + METADATA_ATTRIBUTE_SEPARATOR + email;

		MessageDigest digest = MessageDigest.getInstance(DIGEST_ALGORITHM);
		digest.update(metadata.getBytes("UTF-8"));

		// The 32-byte SHA-256 digest becomes 64 lowercase hex characters.
		return new String(Hex.encodeHex(digest.digest()));
	}
}
