/*
 * Checked exception carrying only a message, thrown when key pair generation fails.
 */
package com.solmenia.cipherdocs.share;

public class KeyGenerationException extends Exception {
	
	public KeyGenerationException(String what) {
		super(what);
	}

}
