/*
 * Callback that processes one input and reports a boolean result.
 */
package com.solmenia.util;

public interface Handler< T > {
	public boolean handle( T input );
}
