/*
 * Stores key containers for a client certificate and fetches them back by URI, given the client's
 * certificate and key pair.
 */
package com.solmenia.keyhub;

import java.net.URI;
import java.security.KeyPair;
import java.security.cert.Certificate;

public interface KeyHub {
	public void put(Certificate clientCert, KeyContainer keyContainer) throws KeyHubException;
	
	public KeyContainer get(URI uri, Certificate clientCert, KeyPair clientKeyPair) throws 
	KeyHubException;
}
