/*
 * Contract for a service that matches URIs by pattern and creates sessions; providers can be
 * compared with one another.
 */
package com.solmenia.cipherdocs;

import com.solmenia.cipherdocs.keychain.SyncedKeyStore;
import com.solmenia.util.Pattern;

import java.net.URI;
import java.util.Properties;

public interface Provider extends Comparable<Provider> {
	Pattern<URI> getURIPattern();

	Session newSession(SyncedKeyStore chain, Properties props);
}
