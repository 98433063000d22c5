/*
 * Base session that maps document URIs to keys in a synced key store, and shares that store and a
 * defaults-backed copy of the properties with subclasses. Every key check, lookup and insert first
 * reduces the URI to a document ID through getIDFromURL, so all three use the same key name.
 */
package com.solmenia.cipherdocs;

import com.solmenia.cipherdocs.keychain.SyncedKeyStore;
import com.solmenia.util.EncodingHelper;

import java.net.URI;
import java.security.Key;
import java.util.Map;
import java.util.Properties;

public abstract class AbstractSession implements Session {
	protected Properties properties;
	protected SyncedKeyStore chain;

	public AbstractSession(SyncedKeyStore chain, Properties props) {
		this.chain = chain;
		// Wrapping props as defaults means lookups fall back to the caller's values, while values
		// set here stay in this session's own table.
		properties = new Properties(props);
	}

	@Override
	public final boolean hasKeyForDocument(URI docURI) {
		return chain.contains(getIDFromURL(docURI));
	}

	@Override
	public abstract Document tryOpenExistingDocument(URI docURI);

	@Override
	public final boolean addDocument(URI docURI, Key key) {
		try {
			// The key is added, then saved, then synced; a failure at any step returns false, but
			// steps already done are not undone.
			chain.addKey(getIDFromURL(docURI), key);
			chain.save();
			chain.sync();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	protected final Key getKey(URI docURI) {
		try {
			return chain.getKey(getIDFromURL(docURI));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private String userEmail;

	protected final String getUserEmail() {
		return userEmail;
	}

	protected void setUserEmail(String email) {
		userEmail = email;
	}

	protected String extractIdFromPath(String uri) {
		String[] parts = uri.split("/");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equalsIgnoreCase("d")) {
				return parts[i + 1];
			}
		}
		return null;
	}

	/**
	 * Prefers an id query parameter, else the path segment after a d segment:
	 * .../document/d/abc123/edit yields abc123, and a URI with neither yields null.
	 */
	protected String getIDFromURL(URI docURI) {
		Map<String, String> params = EncodingHelper.extractQueryParameters(docURI);
		if (!params.containsKey("id")) {
			String possID = extractIdFromPath(docURI.toString());
			params.put("id", possID);
		}
		return params.get("id");
	}
}
