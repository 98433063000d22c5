/*
 * Checked exception for encoding failures, built from a message or a cause.
 */
package com.solmenia.util;

public class EncodingException extends Exception {
	public EncodingException( String message ) {
		super( message );
	}
	
	public EncodingException( Throwable cause ) {
		super( cause );
	}
}
