/*
 * Checked exception raised when the system lacks the communication protocol the library requires.
 */
package com.solmenia.eazichain;

public class ProtocolNotSupportedException extends Exception {
	public ProtocolNotSupportedException(String message) {
		super(message);
	}
}
