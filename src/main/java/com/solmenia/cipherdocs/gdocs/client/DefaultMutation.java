/*
 * Wraps an already built JSON object as a mutation, and encoding returns that same object
 * unchanged; TYPE is reported by getType but never written into the JSON.
 */
package com.solmenia.cipherdocs.gdocs.client;

import com.solmenia.util.EncodingException;

import org.json.JSONObject;

public class DefaultMutation extends Mutation {

	public static final String TYPE = "default_mutation";

	private JSONObject internalObj;

	public DefaultMutation(JSONObject jsonObj) {
		super(DefaultMutation.TYPE);
		this.internalObj = jsonObj;
	}

	@Override
	protected JSONObject encodeToJSONObject() throws EncodingException {
		return this.internalObj;
	}

}
