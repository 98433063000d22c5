package com.solmenia.cipherdocs;

import java.net.URI;
import java.util.Set;
import java.util.TreeSet;

/**
 * A basic implementation of the ProviderRegistrar interface based on a tree set.
 * 
 */
public class SimpleProviderRegistrar implements ProviderRegistrar {
	
	/**The provider registry*/
	private Set<Provider> providers;
	
	/**
	 * Instantiates an initially empty ProviderRegistry.
	 */
	public SimpleProviderRegistrar() {
		// Providers are kept in TreeSet order, so Provider must be comparable, and two providers
		// that compare equal count as one entry. That same order decides which provider
		// findMatchingProvider returns.
		this.providers = new TreeSet<Provider>();
	}
	
	/* (non-Javadoc)
	 * @see com.solmenia.cipherdocs.ProviderRegistrar#deregisterProvider(com.solmenia.cipherdocs.Provider)
	 */
	@Override
	public boolean deregisterProvider(Provider provider) {
		// Returns false when no equal provider was registered.
		return this.providers.remove(provider);
	}

	/* (non-Javadoc)
	 * @see com.solmenia.cipherdocs.ProviderRegistrar#findMatchingProvider(java.net.URI)
	 */
	@Override
	public Provider findMatchingProvider(URI documentURI) {
		Provider matchingProvider = null;
		// The first provider in set order whose URI pattern matches wins. If none matches, or the
		// set is empty, the result is null.
		for(Provider provider : providers) {
			if((provider != null) && (provider.getURIPattern().matches(documentURI))) {
				matchingProvider = provider;
				break;
			}
		}
		return matchingProvider;
	}

	/* (non-Javadoc)
	 * @see com.solmenia.cipherdocs.ProviderRegistrar#isRegistered(com.solmenia.cipherdocs.Provider)
	 */
	@Override
	public boolean isRegistered(Provider provider) {
		return this.providers.contains(provider);
	}

	/* (non-Javadoc)
	 * @see com.solmenia.cipherdocs.ProviderRegistrar#registerProvider(com.solmenia.cipherdocs.Provider)
	 */
	@Override
	public boolean registerProvider(Provider provider) {
		// Returns false and keeps the existing entry when an equal provider is already present.
		return this.providers.add(provider);
	}
}
