/*
 * Builds a GET request for a document's revisions load endpoint covering a start and an end
 * revision, adding token and tfe to the query only when non-null. The request has no body and no
 * content type, so the wrapper sends the caller's header map unchanged, and setBody has no effect.
 */
package com.solmenia.cipherdocs.gdocs.client;

import com.solmenia.cipherdocs.protocols.Request;
import com.solmenia.util.EncodingException;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Represents a Revision Load Request, which, given a document id makes the
 * server return the page to which the GET request was sent
 *
 */
public class RevisionLoadRequest implements Request {

	private String docId;
	private String sid;
	private int startRevision;
	private int endRevision;
	private String token;
	private String tfe;

	private URI uri;

	public RevisionLoadRequest(String docId, int startRevision,
			int endRevision, String sid, String token, String tfe)
			throws EncodingException {
		this.docId = docId;
		this.startRevision = startRevision;
		this.endRevision = endRevision;
		this.sid = sid;
		this.token = token;
		this.tfe = tfe;
		try {
			// For example, docId abc, revisions 1 to 5, token null and tfe t give
			// /document/d/abc/revisions/load?id=abc&start=1&end=5&tfe=t. The sid is kept for
			// getSID but is not placed in the URI.
			this.uri = new URI(("/document/d/" + docId)
					+ "/revisions/load?id=" + docId + "&start="
					+ startRevision + "&end=" + endRevision
					+ ((token == null) ? "" : ("&token=" + token))
					+ ((tfe == null) ? "" : ("&tfe=" + tfe)));
		} catch (URISyntaxException e) {
			throw new EncodingException(
					"Failed to encode request due to syntax error in URI");
		}
	}

	public String getDocumentId() {
		return docId;
	}

	public String getToken() {
		return token;
	}

	public int getStartRevision() {
		return startRevision;
	}

	public int getEndRevision() {
		return endRevision;
	}

	public String getSID() {
		return sid;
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

	@Override
	public void setBody(byte[] body) {

	}

}
