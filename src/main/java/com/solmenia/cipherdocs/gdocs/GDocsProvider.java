/*
 * Intercepts traffic for documents on the docs.google.com host and routes each request, response,
 * revert notice and chunk check to a per-document encrypting document object. A session keeps a
 * cache from a normalized document URI to its open document. getDocumentByURI resolves every call
 * in one of three ways: it reuses a cached document, opens one with a key already in the key
 * store, or generates a new AES key, stores and syncs it, and creates the document. Most
 * processing methods print exceptions and return null, so null means the traffic was not handled.
 */
package com.solmenia.cipherdocs.gdocs;

import com.solmenia.cipherdocs.AbstractProvider;
import com.solmenia.cipherdocs.AbstractSession;
import com.solmenia.cipherdocs.Document;
import com.solmenia.cipherdocs.Provider;
import com.solmenia.cipherdocs.Session;
import com.solmenia.cipherdocs.gdocs.client.HTTPConnectionWrapper;
import com.solmenia.cipherdocs.gdocs.security.SecureGDocsDocument;
import com.solmenia.cipherdocs.keychain.SyncedKeyStore;
import com.solmenia.cipherdocs.protocols.Request;
import com.solmenia.cipherdocs.protocols.Response;
import com.solmenia.util.EncodingHelper;
import com.solmenia.util.Pattern;

import java.net.URI;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public class GDocsProvider extends AbstractProvider {
	
	/**
	 * Only http or https URIs whose host is exactly docs.google.com match; the URI must have both
	 * a scheme and a host set.
	 */
	private Pattern<URI> uriPattern = new Pattern<URI>() {
		@Override
		public boolean matches(URI u) {
			if ((u.getScheme().equals("http") || u.getScheme().equals("https"))
						&&
					u.getHost().equals("docs.google.com"))
				return true;
			return false;
		}
	};
	

	@Override
	public Session newSession(SyncedKeyStore chain, Properties sessionProperties) {
		// The server base comes from the com.solmenia.cipherdocs.docsServerURI system property,
		// defaulting to the https docs.google.com address; one connection is made per session and
		// shared by all its documents.
		HTTPConnectionWrapper connection = new HTTPConnectionWrapper(System.getProperty("com.solmenia.cipherdocs.docsServerURI", "https://docs.google.com"));		
		
		return new GDocsSession(chain, sessionProperties, connection);
	}

	@Override
	public Pattern<URI> getURIPattern() {
		return uriPattern;
	}

	@Override
	public int compareTo(Provider other) {
		// Compares the pattern object by identity, so only this same provider instance gives 0;
		// any other provider, even another GDocsProvider, gives 1.
		if (other.getURIPattern() == uriPattern)
			return 0;
		else
			return 1;
	}

	private class GDocsSession extends AbstractSession {
		/**
		 * Keyed by the canonical URI carrying only the id parameter, so all URIs of one document
		 * share one entry.
		 */
		private Map<URI, GDocsDocument> workingDocuments;
		
		HTTPConnectionWrapper connection;
		
		public GDocsSession(SyncedKeyStore chain, Properties properties, HTTPConnectionWrapper connection) {
			super(chain, properties);
			this.connection = connection;
			
			workingDocuments = new HashMap<URI, GDocsDocument>(); 
			setUserEmail(properties.getProperty("UserEmail"));
		}
		
		@Override
		public Document tryOpenExistingDocument(URI docURI) {
			// A failure while opening is printed and also yields null, the same as having no key.
			Document doc = null;
			try {
				if (workingDocuments.containsKey(docURI))
					doc = workingDocuments.get(docURI);
				else if (hasKeyForDocument(docURI)) {
					doc = new SecureGDocsDocument(docURI, properties, getKey(docURI), connection);
					workingDocuments.put(docURI, (GDocsDocument)doc);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return doc;
		}
	
		@Override
		public int getNumDocuments() {
			return workingDocuments.size();
		}
		
		@Override
		public Request processRequest(Request request) {
			Request procReq = null;
			try {
				GDocsDocument gdoc = getDocumentByURI(request.getURI());
				if (gdoc == null)
					return null;
				
				Map<String, String> params = EncodingHelper.extractQueryParameters(request.getURI());
				// The first token seen in a request's query is kept on the document's client;
				// later token values are ignored while one is held.
				if (gdoc.client.getToken() == null && params.containsKey("token")) {
					gdoc.client.setToken(params.get("token"));
				}					
				
				procReq = gdoc.processRequest(request);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return procReq;
		}
	
		@Override
		public Response processResponse(Response response) {
			Response procResp = null;
			try {
				GDocsDocument gdoc = getDocumentByURI(response.getURI());
				if (gdoc == null)
					return null;
				
				procResp = gdoc.processResponse(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return procResp;
		}
	
		@Override
		public byte[] processResponseAsBytes(Response response) {
			Response processedResponse = processResponse(response);
			
			if (processedResponse == null)
				return null;
			
			return processedResponse.getBody();
		}
	
		@Override
		public String processResponseAsBytesJSON(Response response) {
			Response processedResponse = processResponse(response);
			
			if (processedResponse == null)
				return null;
			
			// The processed body goes under the responseBody key; a JSONException also yields
			// null.
			JSONObject obj = new JSONObject();
			try {
				obj.put("responseBody", processedResponse.getBody());
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			return obj.toString();
		}
		
		@Override	
		public void notifyDocumentRevert(String uri, String revertBody){
			try {
				// The body is read as key=value pairs split on & and then =; a pair with no = or
				// more than one = is dropped, and for a repeated key the last value wins.
				String[] params = revertBody.split("&");
				Map<String, String> paramMap = new LinkedHashMap<String, String>();
				for (String param : params) {
					String[] components = param.split("=");
					if (components.length == 2) {
						paramMap.put(components[0], components[1]);
					}
				}
				
				GDocsDocument gdoc = getDocumentByURI(new URI(uri));

				if (gdoc != null) {
					// If rev is missing or not numeric, parseInt throws, the exception is caught
					// below, and the revision is left unchanged.
					gdoc.editController.updateRevision(Integer.parseInt(paramMap.get("rev")));
				}
			
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		@Override
		public boolean validateChunk(String uri, String body) throws Exception {
			// Unlike the other entry points, this method lets exceptions reach the caller instead
			// of printing them.
			SecureGDocsDocument gdoc = (SecureGDocsDocument) getDocumentByURI(new URI(uri));
			return gdoc.validateChunk(body);
		}
		
		@Override
		public void disconnect() {
			try {
				// A close that throws ends the loop, so the documents after it are not closed;
				// Closed session is printed in either case.
				for (Map.Entry<URI, GDocsDocument> e: workingDocuments.entrySet()){
					e.getValue().close();
				}

			} catch(Exception e) {
				System.err.println("Unable to close session due to exception:");
				e.printStackTrace();
			}
			
			System.err.println("Closed session");
		}	
	
		/**
		 * Takes the id from the id query parameter, else from the path, then rebuilds a canonical
		 * URI from it. For example, a URI with ?id=abc&rev=5 is reduced to one carrying only
		 * id=abc, so every variant maps to one cache entry and one key store entry.
		 */
		private GDocsDocument getDocumentByURI(URI uri){
			Map<String, String> params = EncodingHelper.extractQueryParameters(uri);
			if (!params.containsKey("id")) {
				String possID = extractIdFromPath(uri.toString());
				params.put("id", possID);
			}
			String id = params.get("id");
			
			try {
				URI docURI = new URI("https://docs.google.com?id=" + id);

				Document doc = tryOpenExistingDocument(docURI);
				if (doc == null && !hasKeyForDocument(docURI)) { // a document whose key is held but failed to open gets no new key
					// create the document..
					System.err.println("Creating new key for new document..");
					// The BC provider must be registered, or getInstance throws and the method
					// returns null.
					KeyGenerator keygen = KeyGenerator.getInstance("AES", "BC");
					final SecureRandom random = new SecureRandom();
					keygen.init(256, random);
					final SecretKey symmetricDocumentKey = keygen.generateKey();	
					
					SecureGDocsDocument sdoc = new SecureGDocsDocument(docURI, properties, symmetricDocumentKey, connection);				
					// The document is cached first; its key is then stored under the bare id,
					// saved and synced.
					workingDocuments.put(docURI, sdoc);
					doc = sdoc;
					chain.addKey(id, symmetricDocumentKey);
					chain.save();
					chain.sync();
				}
				
				// The cast relies on every cached document being a GDocsDocument.
				return (GDocsDocument) doc;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
	
		}
	
	}
	

}
