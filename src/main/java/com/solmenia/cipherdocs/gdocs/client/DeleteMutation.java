/*
 * Models removal of a position range and encodes it as a JSON object carrying the ds type code and
 * both positions.
 */
package com.solmenia.cipherdocs.gdocs.client;

import com.solmenia.util.EncodingException;

import org.json.JSONObject;

public class DeleteMutation extends Mutation {

	public static final String TYPE = "ds";

	private int startPosition;
	private int endPosition;

	public DeleteMutation(int startPosition, int endPosition) {
		super(DeleteMutation.TYPE);
		this.startPosition = startPosition;
		this.endPosition = endPosition;
	}

	public int getStartPosition() {
		return startPosition;
	}

	public int getEndPosition() {
		return endPosition;
	}

	@Override
	protected JSONObject encodeToJSONObject() throws EncodingException {
		JSONObject obj = new JSONObject();
		try {
			// Positions 3 and 8 give {"ty":"ds","si":3,"ei":8}. Any failure from the JSON library
			// is rethrown as EncodingException with its message.
			obj.put("ty", DeleteMutation.TYPE);
			obj.put("si", this.startPosition);
			obj.put("ei", this.endPosition);
		} catch (Exception e) {
			throw new EncodingException(e.getMessage());
		}
		return obj;
	}

}
