/*
 * Checked exception raised by KeyHub put and get, carrying only a message.
 */
package com.solmenia.keyhub;

public class KeyHubException extends Exception {
	public KeyHubException(String message) {
		super(message);
	}
}
