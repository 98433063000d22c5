/*
 * Base for providers that leaves creating a session from a key store and properties to subclasses.
 */
package com.solmenia.cipherdocs;

import com.solmenia.cipherdocs.keychain.SyncedKeyStore;

import java.util.Properties;

public abstract class AbstractProvider implements Provider {
	@Override
	public abstract Session newSession(SyncedKeyStore chain, Properties props);
}
