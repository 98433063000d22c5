package com.solmenia.cipherdocs.gdocs;

/**
 * A checked exception carrying only a message; neither constructor attaches a cause.
 */
public class SessionSetupException extends Exception {
	
	// Keeps only the message of the given cause
	public SessionSetupException(Throwable e) {
		super(e.getMessage());
	}
	
	public SessionSetupException(String message) {
		super(message);
	}
}
