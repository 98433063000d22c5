/*
 * Common base for document mutations. It stores a type code and a settable integer category, and
 * accepts only the application/json encoding. The actual JSON building is delegated to each
 * subclass's encodeToJSONObject.
 */
package com.solmenia.cipherdocs.gdocs.client;

import com.solmenia.util.Encodable;
import com.solmenia.util.EncodingException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Algebraic model of possible mutations in a Google Docs document
 *
 */

public abstract class Mutation implements Encodable {

	private String type;
	/**
	 * Defaults to 42 until setCategory is called; within this class only getCategory reads it.
	 */
	private int category = 42;

	public static final int REG_INSERT = 0;
	public static final int DEF_META_INSERT = 1;
	public static final int REG_DELETE = 2;

	private static Set<String> supportedEncodings;
	static {
		Set<String> encodings = new HashSet<String>();
		encodings.add("application/json");
		supportedEncodings = Collections.unmodifiableSet(encodings);
	}

	public Mutation(String type) {
		this.type = type;
	}

	@Override
	public final Object encode(String encoding) throws EncodingException {
		if (!encoding.equals("application/json")) {
			throw new EncodingException("Unsupported encoding: " + encoding);
		}

		return encodeToJSONObject();
	}

	protected abstract JSONObject encodeToJSONObject() throws EncodingException;

	public String getType() {
		return this.type;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int c) {
		category = c;
	}

	@Override
	public final Set<String> getSupportedEncodings() {
		return Mutation.supportedEncodings;
	}

	@Override
	public String toString() {
		// Bypasses the encoding check. When a subclass fails to encode, it prints the stack trace
		// and returns null.
		try {
			return this.encodeToJSONObject().toString();
		} catch (EncodingException e) {
			e.printStackTrace();
		}

		return null;
	}
}
