/*
 * Contract for objects that can render themselves in named formats.
 */
package com.solmenia.util;

import java.util.Set;

public interface Encodable {
	public Object encode( String format ) throws EncodingException;
	public Set< String > getSupportedEncodings();
}
