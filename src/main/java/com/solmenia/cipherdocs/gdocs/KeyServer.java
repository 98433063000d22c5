/*
 * Stores and fetches shared document keys on a key server whose base address comes from the
 * com.solmenia.cipherdocs.baseServerURI system property. Each key lives at /share/ followed by the
 * hex SHA-256 of the document id joined with a user email, so getKey and putKey reach the same
 * path for the same pair.
 */
package com.solmenia.cipherdocs.gdocs;

import com.solmenia.cipherdocs.gdocs.client.HTTPConnectionWrapper;
import com.solmenia.cipherdocs.protocols.Response;

import java.net.URI;
import java.security.MessageDigest;
import java.util.HashMap;

import org.apache.commons.codec.binary.Hex;

public class KeyServer {

	/**
	 * Returns the key bytes on status 200 and null on 404. Any other status or failure also gives
	 * null, because the thrown exception is caught below and printed.
	 */
	public byte[] getKey(String documentID, String userEmail) throws Exception {
		try {
			
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Id and email are joined with no separator and hashed as UTF-8; the 32-byte digest
			// becomes a 64-character hex path segment.
			digest.update((documentID + userEmail).getBytes("UTF-8"));
	
		    byte[] hashedEntry = digest.digest(); 
			
		    String baseURI = System.getProperty("com.solmenia.cipherdocs.baseServerURI");
	
			URI shareURI = new URI(baseURI +  "/share/" + new String(Hex.encodeHex(hashedEntry)));
			
			//send the request to the key server
			HTTPConnectionWrapper conn = new HTTPConnectionWrapper("");
			Response response = conn.sendRequest("GET", shareURI, null, new HashMap<String, String>());
			
			// extract the body from the response
			if (response.getStatus() == 200) {
				return response.getBody();
			} else if(response.getStatus() == 404) {
				return null;
			}else {
				throw new Exception("KeyServer GET request was unsuccessful: " + response.getStatus());
			}
		} catch(Exception e) {
			System.err.println("KeyServer GET request failed due to exception:");
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Unlike getKey, failures reach the caller, rethrown as a new Exception that carries only the
	 * message, not the original type or stack.
	 */
	public void putKey(String documentID, String recipientEmail, byte[] documentKey) throws Exception {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update((documentID + recipientEmail).getBytes("UTF-8"));

			byte[] hashedEntry = digest.digest(); 

			String baseURI = System.getProperty("com.solmenia.cipherdocs.baseServerURI");
			URI shareURI = new URI(baseURI +  "/share/" + new String(Hex.encodeHex(hashedEntry)));

			//send the request to the key server
			HTTPConnectionWrapper conn = new HTTPConnectionWrapper("");
			Response response = conn.sendRequest("PUT", shareURI, documentKey, new HashMap<String, String>());
			if (response.getStatus() != 200) 
				throw new Exception("KeyServer PUT request was unsuccessful: " + response.getStatus());

		} catch(Exception e) {
			System.err.println("KeyServer PUT request failed due to exception:");
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
	}
	
}
