/*
 * Converts a value of one type into another and may fail with a checked exception.
 */
package com.solmenia.util.transform;

public interface Transformation< S, T > {
	public T transform( S input ) throws TransformationException;
}
