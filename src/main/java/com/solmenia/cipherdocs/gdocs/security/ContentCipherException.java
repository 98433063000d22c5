/*
 * Checked exception for content cipher failures, carrying only a message.
 */
package com.solmenia.cipherdocs.gdocs.security;

public class ContentCipherException extends Exception {

	public ContentCipherException(String message) {
		super(message);
	}

}
