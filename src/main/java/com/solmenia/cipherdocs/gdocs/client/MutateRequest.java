/*
 * Builds a form-encoded POST to a document's mutate endpoint carrying the session id, revision,
 * cursor location, an optional list of mutations and a request id. The constructor copies the
 * mutation list and encodes the whole body once. Later changes to the caller's list, to the
 * mutations or to the cursor therefore do not reach the body unless setBody replaces it.
 */
package com.solmenia.cipherdocs.gdocs.client;

import com.solmenia.cipherdocs.protocols.Request;
import com.solmenia.util.EncodingException;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;

/**
 * Represents a Mutate Request, to, given a document id and a corresponding
 * session id, change the content by applying the given changes. It
 * differentiates itself from other request based on the fact that the payload
 * sent, represents changes in the document value itself.
 *
 */
public class MutateRequest implements Request {

	private String docId;
	private String sid;
	private int revision;
	private int reqId;
	private URI uri;
	private CursorInfo cursorInfo;
	private List<Mutation> mutations;
	private byte[] requestBody;

	public MutateRequest(String docId, int revision, String sid,
			CursorInfo cursorInfo, List<Mutation> mutations, int reqId)
			throws EncodingException {
		this.docId = docId;
		this.revision = revision;
		this.sid = sid;
		this.reqId = reqId;
		this.cursorInfo = cursorInfo;
		// A null list becomes an empty one, and copying keeps the caller's list separate from the
		// one getMutationIterator exposes.
		this.mutations = mutations != null ? new LinkedList<Mutation>(mutations)
				: new LinkedList<Mutation>();
		try {
			this.uri = new URI("/document/d/" + docId + "/mutate?id=" + docId
					+ "&tfe=eo_15");
			this.buildBody();
		} catch (URISyntaxException e) {
			throw new EncodingException(
					"Failed to encode request due to syntax error in URI");
		}
	}

	/**
	 * Shorthand for a request that carries only a cursor update and no mutations.
	 */
	public MutateRequest(String docId, int revision, String sid,
			CursorInfo cursorInfo, int reqId) throws EncodingException {
		this(docId, revision, sid, cursorInfo, null, reqId);
	}

	public String getDocumentId() {
		return this.docId;
	}

	public int getRevision() {
		return this.revision;
	}

	public String getSID() {
		return this.sid;
	}

	public CursorInfo getCursorInfo() {
		return cursorInfo;
	}

	public ListIterator<Mutation> getMutationIterator() {
		return this.mutations.listIterator();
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

		// Cleared first so that a failed encoding leaves no stale body. Any failure, including a
		// null cursorInfo, becomes a single EncodingException.
		this.requestBody = null;

		try {
			String enc = this.encodeToFormURLEnc();
			this.requestBody = enc.getBytes("UTF-8");
		} catch (Exception e) {
			throw new EncodingException("Error occured informing request body");
		}
	}

	private String encodeToFormURLEnc() throws Exception {
		StringBuilder builder = new StringBuilder();

		String JSON_TYPE = "application/json";

		// sid and the two numbers are appended as they are, while the cursor JSON and the
		// mutations array are URL-encoded. For example, sid s1, revision 7, no mutations and reqId
		// 3 give sid=s1&rev=7&cursorLoc=<encoded cursor JSON>&reqId=3.
		builder.append("sid=" + this.sid);

		builder.append("&rev=" + this.revision);

		builder.append("&cursorLoc=");

		String cursorJSON = this.cursorInfo.encode(JSON_TYPE).toString();

		builder.append(URLEncoder.encode(cursorJSON, "UTF-8"));

		// The mutations parameter is omitted entirely for an empty list; otherwise each mutation
		// is encoded in list order into one JSON array.
		if (!this.mutations.isEmpty()) {
			builder.append("&mutations=");
			JSONArray jsonArray = new JSONArray();

			Iterator<Mutation> it = this.mutations.iterator();

			while (it.hasNext()) {
				Mutation m = it.next();
				jsonArray.put(m.encode(JSON_TYPE));
			}

			String mutEnc = URLEncoder.encode(jsonArray.toString(), "UTF-8");
			builder.append(mutEnc);
		}

		builder.append("&reqId=" + this.reqId);

		return builder.toString();
	}

}
