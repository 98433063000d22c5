/*
 * Describes a cursor position and a selection start, and encodes them as a JSON object through the
 * Encodable contract. Only the application/json encoding is accepted. encode checks the requested
 * encoding first, then builds a top-level object whose cl and sml entries are two location
 * descriptors made by the same helper.
 */
package com.solmenia.cipherdocs.gdocs.client;

import com.solmenia.util.Encodable;
import com.solmenia.util.EncodingException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CursorInfo implements Encodable {

	public static final String TYPE_MOVE_CURSOR = "mc";

	private String type;
	private int currentLocation;
	private int selectionStartLocation;

	/**
	 * Shared, read-only set of encodings returned by getSupportedEncodings; it is built once and
	 * wrapped so callers cannot modify it.
	 */
	private static Set<String> supportedEncodings;
	static {
		Set<String> encodings = new HashSet<String>();
		encodings.add("application/json");
		supportedEncodings = Collections.unmodifiableSet(encodings);
	}

	public CursorInfo(String type, int currentLocation, int selStart) {
		this.type = type;
		this.currentLocation = currentLocation;
		this.selectionStartLocation = selStart;

	}

	@Override
	public Object encode(String encoding) throws EncodingException {
		if (!encoding.equals("application/json")) {
			throw new EncodingException("Unsupported encoding: " + encoding);
		}

		return encodeToJSONObject();
	}

	public String getType() {
		return type;
	}

	public int getCurrentLocation() {
		return currentLocation;
	}

	public int getSelectionStartLocation() {
		return selectionStartLocation;
	}

	@Override
	public Set<String> getSupportedEncodings() {
		return CursorInfo.supportedEncodings;
	}

	private JSONObject encodeToJSONObject() throws EncodingException {
		JSONObject obj = new JSONObject();
		try {
			obj.put("ty", this.type);

			JSONObject clObj = makeLocationDescriptor(0, this.currentLocation,
					false);
			obj.put("cl", clObj);

			// The sml descriptor's apps flag is true only when a selection exists. For example,
			// current 5 and start 2 give apps true, while equal values give false. The cl
			// descriptor always carries false, and both descriptors use loc_type 0.
			boolean smlApps = !(this.selectionStartLocation == this.currentLocation);
			JSONObject smlObj = makeLocationDescriptor(0,
					this.selectionStartLocation, smlApps);
			obj.put("sml", smlObj);
		} catch (Exception e) {
			throw new EncodingException(e.getMessage());
		}
		return obj;
	}

	private JSONObject makeLocationDescriptor(int locType, int si, boolean apps)
			throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("loc_type", locType);
		obj.put("si", si);
		obj.put("apps", apps);
		return obj;
	}
}
