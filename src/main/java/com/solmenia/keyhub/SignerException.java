package com.solmenia.keyhub;

/**
 * Carries only the message text of the BouncyCastle or setup failure; the original exception is
 * not kept.
 */
public class SignerException extends Exception {
	public SignerException(String message) {
		super(message);
	}
}
