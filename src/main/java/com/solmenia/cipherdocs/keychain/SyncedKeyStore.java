package com.solmenia.cipherdocs.keychain;

import java.security.Key;
import java.security.KeyPair;
import java.security.cert.Certificate;

/**
 * Key store whose contents can be synchronized with a remote copy.
 */
public interface SyncedKeyStore {

	/**
	 * Entries are looked up by these exact strings, so keys stored under old values are no longer
	 * found if they change.
	 */
	public static String ALIAS_SIGNING 			    = "GCNRAJAQYN";		// keypair used for signing
	public static String ALIAS_KEY_ENCIPHERMENT 	= "Z5TU7KT7N4";		// keypair used for key encipherment

	// adds a key to the key store to a specified alias.
	public abstract void addKey(String keyAlias, Key key);

	public abstract void addKeyPair(String keyAlias, KeyPair keyPair,Certificate certificate);

	public abstract boolean contains(String alias);

	public abstract Key getKey(String alias);

	public abstract KeyPair getKeyPair(String alias);

	public abstract boolean sync();
	
	public abstract void save();
	
}
