package com.solmenia.cipherdocs.gdocs.client;

import com.solmenia.cipherdocs.protocols.Request;
import com.solmenia.util.EncodingException;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Represents a Pull Down Request, which, given a document id makes the server
 * return the document 'edit' page
 *
 */
public class PullDownRequest implements Request {

	private String docId;
	private URI uri;

	/**
	 * docId is placed in the path unescaped. A value that produces an invalid URI raises
	 * EncodingException.
	 */
	public PullDownRequest(String docId) throws EncodingException {
		this.docId = docId;
		try {
			this.uri = new URI("/document/d/" + docId + "/edit");
		} catch (URISyntaxException e) {
			throw new EncodingException(e.getMessage());
		}
	}

	@Override
	public String getOperation() {
		return "GET";
	}

	@Override
	public URI getURI() {
		return this.uri;
	}

	@Override
	public String getContentType() {
		return null;
	}

	@Override
	public byte[] getBody() {
		return null;
	}

	/**
	 * This is a GET with no body. setBody ignores its argument, and getBody always returns null.
	 */
	@Override
	public void setBody(byte[] body) {

	}

}
