package com.solmenia.cipherdocs;

import com.solmenia.cipherdocs.gdocs.GDocsProvider;
import com.solmenia.cipherdocs.keychain.SyncedKeyStore;

import java.io.PrintStream;
import java.net.URI;
import java.util.Properties;

/**
 * Routes a document URI to the first registered provider that matches and tags each new session
 * with this agent's id as its User-Agent.
 */
public class UserAgentFacade implements Facade {

	private String userAgentId;
	private ProviderRegistrar providerRegistrar;
	
	/**
	 * This constructor leaves the registrar null, so createSession must not be called on an
	 * instance built this way.
	 */
	public UserAgentFacade() {
		this.userAgentId = null;
		this.providerRegistrar = null;
	}
	
	/**
	 * Create a new user agent with the given identifier
	 * @param id	the string identifier for this user agent instance
	 */
	public UserAgentFacade(String id) {
		this.userAgentId = id;
		
		// Every agent built with an id starts with exactly one provider, the GDocs one.
		this.providerRegistrar = new SimpleProviderRegistrar();
		Provider gdocsProvider = new GDocsProvider();		
		this.providerRegistrar.registerProvider(gdocsProvider);
	}
	
	/**
	 * Creates a new session with the given URI
	 * @param docURI	The URI to be used for session creation
	 * @param props		A list of relevant session parameters (e.g. connection slices, metadata)
	 * @param chain		A keystore containing the necessary content en/decryption keys
	 * @return			An instance of a session instance
	 */
	@Override
	public Session createSession(URI docURI, Properties props, SyncedKeyStore chain, PrintStream errLog) {
		// When no provider matches the URI, the result is null and no session is created.
		Provider provider = this.providerRegistrar.findMatchingProvider(docURI);
		Session session = null;
		if ( provider != null ) {
			// The caller's properties act only as defaults here, so the caller's object is not
			// modified. The put below is a Properties put, so a null agent id is rejected with an
			// exception.
			Properties p = new Properties(props);
			p.put("User-Agent", this.userAgentId);
			session = provider.newSession(chain, p);
		}
		return session;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.solmenia.cipherdocs.Facade#createSession(java.net.URI, java.util.Properties, com.solmenia.cipherdocs.keychain.SyncedKeyStore)
	 */
	@Override
	public Session createSession(URI docURI, Properties props, SyncedKeyStore chain) {
		Provider provider = this.providerRegistrar.findMatchingProvider(docURI);
		Session session = null;
		if ( provider != null ) {
			Properties p = new Properties(props);
			p.put("User-Agent", this.userAgentId);
			session = provider.newSession(chain, p);
		}
		return session;
	}
}
