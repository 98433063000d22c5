/*
 * Checked exception that carries either a message or a wrapped cause.
 */
package com.solmenia.cipherdocs.keychain;

public class UnsupportedEntryException extends Exception{

	public UnsupportedEntryException(String message)
	{
		super(message);
	}

	public UnsupportedEntryException(Throwable t)
	{
		super(t);
	}
	
}
