/*
 * Wraps a raw JSON mutation object: its "ty" value goes to the Mutation superclass, getType always
 * reports SPECIAL, and encoding hands back the stored object unchanged.
 */
package com.solmenia.cipherdocs.gdocs.client;

import com.solmenia.util.EncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecialMutation extends Mutation {
	public static final String TYPE = "SPECIAL";

	public JSONObject mutationObject;

	public SpecialMutation(JSONObject mutationObj) throws JSONException {
		// Throws JSONException when "ty" is absent.
		super(mutationObj.getString("ty"));
		mutationObject = mutationObj;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	protected JSONObject encodeToJSONObject() throws EncodingException {
		// Later edits to mutationObject are included in the encoded output.
		return mutationObject;
	}
}
