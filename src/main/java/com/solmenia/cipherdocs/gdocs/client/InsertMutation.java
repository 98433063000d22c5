/*
 * Models inserting text at a position and encodes it as JSON with the is type code, the position
 * under ibi and the text under s.
 */
package com.solmenia.cipherdocs.gdocs.client;

import com.solmenia.util.EncodingException;

import org.json.JSONObject;

public class InsertMutation extends Mutation {

	public static final String TYPE = "is";

	private int position;
	private String content;

	public InsertMutation(int position, String content) {
		super(InsertMutation.TYPE);
		this.position = position;
		this.content = content;
	}

	public int getPosition() {
		return position;
	}

	public String getContent() {
		return content;
	}

	/**
	 * Content is read only at encoding time, so a change made here appears in later encode or
	 * toString calls. For example, position 4 with content x encodes as
	 * {"ty":"is","ibi":4,"s":"x"}.
	 */
	public void setContent(String c) {
		this.content = c;
	}

	@Override
	protected JSONObject encodeToJSONObject() throws EncodingException {
		JSONObject obj = new JSONObject();
		try {
			obj.put("ty", InsertMutation.TYPE);
			obj.put("ibi", this.position);
			obj.put("s", this.content);
		} catch (Exception e) {
			throw new EncodingException(e.getMessage());
		}
		return obj;
	}
}
