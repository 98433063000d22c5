/*
 * Checked exception carrying only a message, thrown by certificate finders when setup or lookup
 * fails.
 */
package com.solmenia.cipherdocs.share;

public class CertFinderException extends Exception {
	
	public CertFinderException(String what) {
		super(what);
	}

}
