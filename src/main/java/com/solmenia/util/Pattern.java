/*
 * Predicate that tests whether a single input matches.
 */
package com.solmenia.util;

public interface Pattern< T > {
	public boolean matches( T input );
}
