/*
 * Checked exception reporting that a transformation failed, carrying only a message.
 */
package com.solmenia.util.transform;

public class TransformationException extends Exception {
	public TransformationException( String message ) {
		super( message );
	}
}
