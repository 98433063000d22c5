package com.solmenia.cipherdocs.gdocs;

/**
 * Exception indicating that a bad request was made by a module
 * Thrown any time a process within CipherDocs encounters a request in its communication with the GDocs server that cannot be recognised by the server
 * TODO: see if we still need the throwing of exceptions, or the non-recognition of a known syntax
 */
public class BadRequestException extends Exception {

	/**
	 * Only a message is kept. No constructor takes a cause.
	 */
	public BadRequestException(String message) {
		super(message);
	}
}
