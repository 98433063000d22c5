/*
 * Checked exception carrying a message about input in an invalid format.
 */
package com.solmenia.util;

public class InvalidFormatException extends Exception {
	public InvalidFormatException( String message ) {
		super( message );
	}
}
