package com.solmenia.cipherdocs.protocols;

/**
 * Each callback returns a message, so an implementation may hand back the given one or a
 * replacement.
 */
public interface TransactionMonitor {

	/* 
	 * Callback for processing request messages
	 */
	public Request processRequest(Request request);

	/* 
	 * Callback for processing response messages
	 */
	public Response processResponse(Response response);

}
