/*
 * Creates a session for a URI from properties and a synced key store, optionally reporting to a
 * print stream.
 */
package com.solmenia.cipherdocs;

import com.solmenia.cipherdocs.keychain.SyncedKeyStore;

import java.io.PrintStream;
import java.net.URI;
import java.util.Properties;

public interface Facade {
	Session createSession(URI baseURI, Properties props, SyncedKeyStore chain);

	Session createSession(URI sessURI, Properties props, SyncedKeyStore chain, PrintStream messageStream);
}
