package com.solmenia.cipherdocs;

import com.solmenia.cipherdocs.protocols.Request;
import com.solmenia.cipherdocs.protocols.Response;
import com.solmenia.cipherdocs.protocols.TransactionMonitor;

/**
 * Session defines an interface that has to be implemented by each for entities that want to serve
 * as sessions for documents. A session virtually represents the connection to an external entity
 * and is therefore used by a document to obtain editing and metadata updates which it then pushes
 * back to the external server.
 */
public interface Session extends TransactionMonitor, DocumentStore {
	
	/**
	 * Disconnects the session from all resources.
	 */
	public void disconnect();
	
	
	/* (non-Javadoc)
	 * @see com.solmenia.cipherdocs.protocols.RequestProcessor#processRequest(com.solmenia.cipherdocs.protocols.Request)
	 */
	@Override
	public Request processRequest(Request request);
	
	/* (non-Javadoc)
	 * @see com.solmenia.cipherdocs.protocols.ResponseProcessor#processResponse(com.solmenia.cipherdocs.protocols.Response)
	 */
	@Override
	public Response processResponse(Response response);
	
	/**
	 * Process a given response and return it's contents as bytes
	 * @param response	the response to be processed
	 * @return a byte array containing the (de)processed response contents
	 */
	public byte[] processResponseAsBytes(Response response);
	
	/**
	 * Process a given response and return it's contents in JSON format
	 * @param response	the response to be processed
	 * @return a string containing the (de)processed response contents
	 */
	public String processResponseAsBytesJSON(Response response);

	/**
	 * Notify the session that the documentID with the given revision was successfully reverted to the current session request
	 * 
	 * @param documentID
	 * @param asRevision
	 */
	public void notifyDocumentRevert(String documentID, String asRevision);
	
	/**
	 * Reports whether the given chunk is accepted for the session named by sessionId. Any failure
	 * while checking may be thrown instead of being reported as false, so callers have to handle
	 * both outcomes.
	 */
	public boolean validateChunk(String chunk, String sessionId) throws Exception;
	
}
