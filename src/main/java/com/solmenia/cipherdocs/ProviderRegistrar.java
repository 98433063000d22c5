/*
 * Registry contract: add, remove, check and find providers by URI.
 */
package com.solmenia.cipherdocs;

import java.net.URI;

public interface ProviderRegistrar {
	boolean registerProvider(Provider p);

	boolean deregisterProvider(Provider p);

	boolean isRegistered(Provider p);

	Provider findMatchingProvider(URI uri);
}
