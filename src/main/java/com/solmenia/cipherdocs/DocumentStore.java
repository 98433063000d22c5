/*
 * Per-document key operations by URI: check, open, add a key, count documents.
 */
package com.solmenia.cipherdocs;

import java.net.URI;
import java.security.Key;

public interface DocumentStore {
	boolean hasKeyForDocument(URI docURI);

	Document tryOpenExistingDocument(URI docURI);

	boolean addDocument(URI docURI, Key key);

	int getNumDocuments();
}
