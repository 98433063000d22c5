/*
 * Holds a span of a response, given by start and end positions, together with its content as a
 * byte array or a string.
 */
package com.solmenia.cipherdocs.gdocs;

public class DocumentPortion {

	private int start, end;
	
	private byte[] body;
	private String strBody;
	
	public DocumentPortion(){
		// Both positions start at -1 when no indices are given.
		start = end = -1;
	}
	
	public DocumentPortion(int[] indices) {
		start = indices[ResponseParsingHelper.START];
		end = indices[ResponseParsingHelper.END];
	}
	
	public DocumentPortion(int[] indices, String substring) {
		start = indices[ResponseParsingHelper.START];
		end = indices[ResponseParsingHelper.END];
		strBody = substring;
	}
	
	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public byte[] getBody() {
		return body;
	}
	
	public String getBodyString() {
		// Prefers the string set at construction; otherwise decodes the byte body with the
		// platform default charset.
		return strBody != null ? strBody : new String(body);
	}

	public void setBody(byte[] body) {
		this.body = body;
	}
	
}
