package com.solmenia.cipherdocs.gdocs;

import com.solmenia.cipherdocs.Document;
import com.solmenia.cipherdocs.gdocs.client.DocsClient;
import com.solmenia.cipherdocs.gdocs.client.HTTPConnectionWrapper;
import com.solmenia.cipherdocs.protocols.Request;
import com.solmenia.cipherdocs.protocols.Response;
import com.solmenia.util.EncodingHelper;

import java.net.URI;
import java.util.Map;
import java.util.Properties;

/**
 *  This class provides the means of editing Google Documents. 
 */
public class GDocsDocument extends Document {
	
	/** A list of relevant session parameters passed in at instantiation time. */
	protected Properties sessionProperties;
	
	/** The lower protocol stack-related properties and settings that allow communication with GDocs. */
	protected DocsClient client;
	
	/** The EditController that manages a subset of interactions between the client's local state and the
	 * remote host. */
	protected EditController editController;

	/**
	 * The document id comes from the "id" query parameter, or else from the URI path. The token
	 * may be absent and is then passed as null.
	 */
	public GDocsDocument(URI documentURI, Properties sessionProps, HTTPConnectionWrapper connWrapper) throws Exception {
		super(documentURI);
		this.sessionProperties = sessionProps;
		
		Map<String, String> params = EncodingHelper.extractQueryParameters(documentURI);
		
		if(!params.containsKey("id")) {
			String possID = getIDFromURL(documentURI);
			params.put("id", possID);
		}
		String id = params.get("id");
		String token = params.get("token");
		try {
			this.client = new DocsClient(id, token, connWrapper);
			// Set cookie and user agent headers
			if(this.sessionProperties.getProperty("Cookie") != null) {
				this.client.setRequestProperty("Cookie", this.sessionProperties.getProperty("Cookie"));
			}
			if(this.sessionProperties.getProperty("User-Agent") != null) {
				this.client.setRequestProperty("User-Agent", this.sessionProperties.getProperty("User-Agent"));
			}
			// Building the controller performs a pull-down round trip, so constructing a document
			// needs the remote host to answer.
			this.editController = new EditController(this.client);
		}
		catch (SessionSetupException sse) {
			// A SessionSetupException passes through unchanged. Any other failure in this block is
			// wrapped, so callers see SessionSetupException for setup errors.
			throw sse;
		}
		catch(Exception ex) {
			throw new SessionSetupException(ex);
		}
	}
	
	/**
	 * Extracts the document id from a given URI.
	 * @param docURI the full document URI
	 */
	protected String getIDFromURL(URI docURI) {
		Map<String, String> params = EncodingHelper.extractQueryParameters(docURI);
		
		if(!params.containsKey("id")) {
			String possID = EncodingHelper.extractIdFromPath(docURI.toString());
			params.put("id", possID);
		}
		return params.get("id");
	}
	
	/* (non-Javadoc)
	 * @see com.solmenia.cipherdocs.protocols.RequestProcessor#processRequest(com.solmenia.cipherdocs.protocols.Request)
	 */
	public Request processRequest(Request request) {
		// Requests pass through unchanged.
		return request;
	}
	
	/** (non-Javadoc)
	 * @see com.solmenia.cipherdocs.protocols.ResponseProcessor#processResponse(com.solmenia.cipherdocs.protocols.Response)
	 */ 
	public Response processResponse(Response response) {
		return response;
	}

	
	
	/**
	 * Processes a slice of a response; currently yields no portion.
	 * 
	 * @param body	the response slice
	 * @return always <code>null</code>
	 */

	public DocumentPortion processResponseSlice(Response body) {
		return null;
	}
	

	/**
	 * Closes the document and disconnects from the remote host after sending a leave request.
	 * @see EditController#leave()
	 */
	public final void close() {
		// The controller's leave also disconnects the client. Its result is ignored, so close
		// gives no sign of a failed leave.
		this.editController.leave();
		
	}

}
