/*
 * Builds a POST request to a document's leave endpoint. The query string holds the document id
 * plus any non-null sid, token and tfe, and the form body holds the session id. Both URI and body
 * are fixed in the constructor, and a URI syntax error surfaces as EncodingException.
 */
package com.solmenia.cipherdocs.gdocs.client;

import com.solmenia.cipherdocs.protocols.Request;
import com.solmenia.util.EncodingException;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

public class LeaveRequest implements Request {

	private String docId;
	private String sid;
	private URI uri;
	private List<Mutation> mutations;
	private byte[] requestBody;

	public LeaveRequest(String docId, String token, String sid, String tfe)
			throws EncodingException {
		this.docId = docId;
		this.sid = sid;
		this.mutations = this.mutations != null ? new LinkedList<Mutation>(
				mutations) : new LinkedList<Mutation>();
		try {
			// Null parts are dropped from the query. For example, docId abc, sid s1, token null
			// and tfe null give /document/d/abc/leave?id=abc&sid=s1. Values are concatenated
			// without URL encoding, so characters invalid in a URI end in the EncodingException
			// below.
			this.uri = new URI(("/document/d/" + docId)
					+ "/leave?id="
					+ docId
					+ ((sid == null) ? "" : ("&sid=" + sid))
					+ ((token == null) ? "" : ("&token=" + token))
					+ ((tfe == null) ? "" : ("&tfe=" + tfe)));
			this.buildBody();
		} catch (URISyntaxException e) {
			throw new EncodingException(
					"Failed to encode request due to syntax error in URI");
		}
	}

	public String getDocumentId() {
		return docId;
	}

	public String getSID() {
		return sid;
	}

	@Override
	public String getOperation() {
		return "POST";
	}

	@Override
	public URI getURI() {
		return this.uri;
	}

	@Override
	public String getContentType() {
		return "application/x-www-form-urlencoded;charset=utf-8";
	}

	@Override
	public byte[] getBody() {
		return this.requestBody;
	}

	@Override
	public void setBody(byte[] body) {
		this.requestBody = body;

	}

	private void buildBody() throws EncodingException {
		try {
			this.requestBody = ("sid=" + this.sid).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new EncodingException(e.getMessage());
		}
	}

}
