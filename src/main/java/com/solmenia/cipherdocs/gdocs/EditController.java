package com.solmenia.cipherdocs.gdocs;

import com.solmenia.cipherdocs.gdocs.client.DocsClient;
import com.solmenia.cipherdocs.gdocs.client.LeaveRequest;
import com.solmenia.cipherdocs.gdocs.client.PullDownRequest;
import com.solmenia.cipherdocs.gdocs.client.RevisionLoadRequest;
import com.solmenia.cipherdocs.protocols.Request;
import com.solmenia.cipherdocs.protocols.Response;
import com.solmenia.util.EncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the sid, token, tfe and revision taken from one pull-down, so that later revision loads
 * and the final leave can reuse them.
 */
public class EditController {
	
	/** The number of attempts to establish a connection with the remote host, which is used during instantiation. */
	private static final int NUM_ESTABLISMENT_ATTEMPTS = 1;
	
	
	/** The last revision that was loaded from the current document so far. */
	private int revision;
	
	/** The position in the contents of this document to start with. */
	private int position;
	
	/** The DocsClient instance that receives the general docs requests and provides access
	 * to transport layer-specific properties. */
	private DocsClient client;
	
	/** The last request that was passed for execution. */
	private Request lastRequest;
	
	/** The last response that was received after executing a request. */
	private Response lastResponse;
	
	/** The current session id (sid) that was used to interact with the remote host so far. */
	private String sid;
	
	private String token;
	
	private String tfe;
	
	/** The current request id (id) that was used during the last interaction with the remote host. */
	private int reqId;
	
	/** 
	 * Test String
	 * TODO To be removed as soon as it's clear how to manage all the DocumentPortions that are created during the transformation process.
	 */
	private String textualContent;
	
	
	/**
	 * Instantiates a new EditController that is able to manage a set of subsequent editing
	 * requests on the given document (specified as URI). When done with the new controller, one has
	 * to call {@link #leave()} and remove all references to it afterwards.
	 * @param client a DocsClient instance that is connected to a GDocs document specified by URI.
	 * @throws SessionSetupException if no connection could be established with the remote host
	 * specified in the given URI.
	 */
	public EditController(DocsClient client) throws SessionSetupException {
		// The constructor does network work. It sends a pull-down, and with the attempt count at 1
		// it tries exactly once before throwing.
		this.client = client;
		this.position = -1;
		this.reqId = 0;
		int numTries = 0;
		boolean established = false;
		while(numTries < NUM_ESTABLISMENT_ATTEMPTS && !established) {
			established = establishSession();
			numTries++;
		}
		if(!established) {
			throw new SessionSetupException("Failed to establish session with remote host");
		}
	}
	
	/**
	 * Loads a set of sequential revisions from the document defined by this controller instance.
	 * @param startRevision	the revision 
	 * @param endRevision	revisions will be retrieved up to the last revision before this parameter;
	 * pass <code>-1</code> to retrieve all subsequent revisions up to the most recent one.
	 * @return the <code>changelog</code> array that is defined in the revision load request response
	 */
	public JSONArray loadRevisions(int startRevision, int endRevision) {
		JSONArray revisions = null;
		String id = client.getDocumentId();
		try {
			// Tries with token and tfe, then without tfe, then without both. Null is returned only
			// if all three fail.
			revisions = attemptLoadRevisions(id, startRevision, endRevision, this.sid, token, tfe);
		} catch (Exception e1) {
			e1.printStackTrace();
			try {
				revisions = attemptLoadRevisions(id, startRevision, endRevision, this.sid, token, null);
			} catch (Exception e2) {
				e2.printStackTrace();
				try {
					revisions = attemptLoadRevisions(id, startRevision, endRevision, this.sid, null, null);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		return revisions;
	}
	
	/**
	 * Attempts to load a set of revisions as defined by a set of fundamental request parameters.
	 * @param id the document id
	 * @param startRevision	the revision 
	 * @param endRevision	revisions will be retrieved up to the last revision before this parameter;
	 * pass <code>-1</code> to retrieve all subsequent revisions up to the most recent one.
	 * @param sid
	 * @param token
	 * @return the <code>changelog</code> array that is defined in the revision load request response
	 * @throws Exception
	 */
	private JSONArray attemptLoadRevisions(String id, int startRevision, int endRevision, String sid, String token, String tfe) throws Exception {
		RevisionLoadRequest req = null;
		JSONArray revisions = null;
		try {
			req = new RevisionLoadRequest(id, startRevision, endRevision, sid, token, tfe);
		} catch (EncodingException e) {
			e.printStackTrace();
			// An encoding failure returns null instead of throwing, so loadRevisions takes null as
			// the result and skips its fallbacks.
			return null;
		}
		if(makeRequest(req)) {
			String content = new String(this.lastResponse.getBody(), "UTF-8");
			// The body carries a prefix before the JSON, so parsing starts at the first '{'. A
			// body with no '{' makes substring throw.
			JSONObject revObj = new JSONObject(content.substring(content.indexOf('{')));
			revisions = revObj.getJSONArray("changelog");
		}
		// The exception when no response arrives is what makes loadRevisions try its next variant.
		if(revisions == null) {
			throw new Exception("No response to the revision load request");
		}
		return revisions;
	}
	
	/**
	 * Deregisters this EditController instance from the remote host specified by document URI.
	 * @return <code>true</code> on success or <code>false</code> otherwise.
	 */
	public boolean leave() {
		return teardownSession();
	}
	
	/**
	 * Updates the current revision counter.
	 * @param revision  the new revision to be used
	 */
	public void updateRevision(int revision) {
		this.revision = revision;
	}
	
	/**
	 * Retrieves the current revision counter.
	 * @return the revision
	 */
	public int getRevision() {
		return this.revision;
	}
	
	/**
	 * Changes the current session identifier.
	 * @param newSID the new session identifier to be used
	 */
	public void setSID(String newSID) {
		this.sid = newSID;
	}
	
	/**
	 * Retrieves the current session identifier.
	 * @return the SID
	 */
	public String getSID() {
		return this.sid;
	}
	
	/**
	 * Retrieves the old/new position.
	 * @return integer value of the document position.
	 */
	public int getPosition() {
		return this.position;
	}
	
	/**
	 * Retrieves the content of the document.
	 * @return String value of the document contents.
	 */
	public String getTextualContent() {
		return this.textualContent;
	}
	
	/**
	 * Sends an initial pull down request to the remote host specified when this EditController was
	 * instantiated and uses the response retrieved thereof to store its properties for subsequent editing
	 * requests.
	 * @return <code>true</code> on success or <code>false</code> otherwise.
	 */
	private boolean establishSession() {
		PullDownRequest request = null;
		try {
			request = new PullDownRequest(this.client.getDocumentId());
		} catch (EncodingException e1) {
			return false;
		}
		boolean isSuccess = makeRequest(request);

		if(isSuccess) {
			String content = "";
			try {
				content = new String(this.lastResponse.getBody(), "UTF-8");
				
				// Extract revision, session id, token and tfe from the response
				JSONObject docObj = ResponseParsingHelper.extractDocumentObject(content);
				// Only rev and sid are required for success. A failure while reading token or tfe
				// is printed, and the session still counts as established.
				this.revision = docObj.getInt("rev");
				this.sid = docObj.getString("sid");
				try {
					JSONObject initDataObj = ResponseParsingHelper.extractInitialDataObject(content);
					
					// The token can sit either under "info_params" or at the top level of the
					// initial data.
					if(initDataObj.has("info_params")) {
						this.token = initDataObj.getJSONObject("info_params").getString("token");
					}
					else {
						this.token = initDataObj.getString("token");
					}
					
					this.tfe = initDataObj.getString("debugTask");
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				
			} catch (Exception e) {
				System.err.println("Problem establishing session, response was " + content);
				e.printStackTrace();
				isSuccess = false;
			}
		}
		
		// Leave the session for now until a call to loadRevisions is done
		teardownInternalSession();
		
		System.err.println("establishSession returning " + isSuccess);
		return isSuccess;
	}
	
	/**
	 * Sends a leave request using the current sid and token, retrying without the tfe
	 * if the first attempt fails, and disconnects the client afterwards.
	 * @return <code>true</code> on success or <code>false</code> otherwise.
	 */
	private boolean teardownSession() {
		// Same leave sequence as teardownInternalSession, with a client disconnect added. The
		// leave is only sent when the client, not this controller, holds a token.
		boolean success = false;
		// A leave will only be attempted if the token has been previously
		// retrieved
		if (this.client.getToken() != null) {
			try {
				LeaveRequest request = new
						LeaveRequest(this.client.getDocumentId(), this.client.getToken(), this.sid, this.tfe);
				success = makeRequest(request);
				if(!success) {
					request = new LeaveRequest(this.client.getDocumentId(), this.client.getToken(), this.sid, null);
					success = makeRequest(request);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		// The disconnect happens whether or not the leave succeeded.
		this.client.disconnect();
		return success;
	}
	
	/**
	 * Sends a leave request using the current sid and token, retrying without the tfe
	 * if the first attempt fails. The client stays connected.
	 * @return <code>true</code> on success or <code>false</code> otherwise.
	 */
	private boolean teardownInternalSession() {
		boolean success = false;
		// A leave will only be attempted if the token has been previously
		// retrieved
		if (this.client.getToken() != null) {
			try {
				LeaveRequest request = new
						LeaveRequest(this.client.getDocumentId(), this.client.getToken(), this.sid, this.tfe);
				success = makeRequest(request);
				if(!success) {
					request = new LeaveRequest(this.client.getDocumentId(), this.client.getToken(), this.sid, null);
					success = makeRequest(request);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return success;
	}
	
	/**
	 * Executes a request using the client and stores the request and the received
	 * response for further processing. 
	 * @param request the request to be executed on the remote host
	 * @return <code>true</code> on success or <code>false</code> otherwise.
	 */
	private boolean makeRequest(Request request) {
		this.lastRequest = request;
		// Clearing first ensures a throwing client leaves no stale response behind. Success means
		// only that the response is non-null, with no status check.
		this.lastResponse = null;
		
		this.lastResponse = client.makeRequest(request);
		
		if(this.lastResponse != null) {
				return true;
		}
		return false;
	}
}
