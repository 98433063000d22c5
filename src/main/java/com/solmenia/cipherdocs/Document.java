package com.solmenia.cipherdocs;

import java.net.URI;

/**
 * Base of the documents that a session opens, identified by their URI.
 */
public abstract class Document {
	protected URI documentURI;

	public Document(URI documentURI) {
		this.documentURI = documentURI;
	}
}
