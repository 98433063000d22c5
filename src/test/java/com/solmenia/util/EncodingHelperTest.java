package com.solmenia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;

import org.junit.jupiter.api.Test;

/** The request parameters that a bind request's session is read from. */
class EncodingHelperTest {
	@Test
	void parametersOfAUriWithAndWithoutAQuery() throws Exception {
		// Keys come back lowercased, so SID is read as sid.
		assertEquals("s1", EncodingHelper.extractParametersLowerCase(new URI("https://docs.google.com/document/d/a/bind?SID=s1")).get("sid"));
		// No query gives an empty map, not null.
		assertTrue(EncodingHelper.extractParametersLowerCase(new URI("https://docs.google.com/document/d/a/bind")).isEmpty());
	}
}
