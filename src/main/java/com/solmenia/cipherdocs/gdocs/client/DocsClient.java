/*
 * Holds a document id, a token and one map of HTTP headers, and forwards each request to a
 * connection wrapper together with that map. The constructor fills the map with default
 * browser-like headers, which callers can replace or extend before calling makeRequest. disconnect
 * shuts down the wrapper's connection manager.
 */
package com.solmenia.cipherdocs.gdocs.client;

import com.solmenia.cipherdocs.protocols.Request;
import com.solmenia.cipherdocs.protocols.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DocsClient {
	private String id; // document id
	private String token;
	private Map<String, String> headers;
	private HTTPConnectionWrapper con;

	public DocsClient(String id, String token, HTTPConnectionWrapper con) {
		this.id = id;
		this.token = token;
		this.headers = new HashMap<String, String>();
		this.con = con;
		this.initProperties();
	}

	/**
	 * Refuses only Content-Length and signals that with false; any other name is stored, replacing
	 * an earlier value. setHeaderField below has no such check.
	 */
	public boolean setRequestProperty(String property, String value) {
		boolean set = false;
		if (!property.equals("Content-Length")) {
			this.setHeaderField(property, value);
			set = true;
		}
		return set;
	}

	public String getDocumentId() {
		return id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * An IOException is printed and turned into a null result, so callers must treat null as a
	 * failed request.
	 */
	public Response makeRequest(Request request) {
		try {
			return con.sendRequest(request, headers);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void disconnect() {
		con.disconnect();
	}

	/**
	 * Runs from the constructor, so these defaults are present before the first request. The
	 * Content-Type set here is replaced per request by the wrapper whenever the request supplies
	 * its own.
	 */
	private void initProperties() {
		this.setRequestProperty("Host", "docs.google.com");
		this.setRequestProperty("Accept",
				"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		this.setRequestProperty("Accept-Language", "en-us,en;q=0.5");
		this.setRequestProperty("Accept-Encoding", "gzip,deflate");
		this.setRequestProperty("Accept-Charset",
				"ISO-8859-1,utf-8;q=0.7,*;q=0.7");
		this.setRequestProperty("Keep-Alive", "115");
		this.setRequestProperty("Connection", "keep-alive");
		this.setRequestProperty("X-Same-Domain", "1");
		this.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded;charset=utf-8");
		this.setRequestProperty("Pragma", "no-cache");
		this.setRequestProperty("Cache-Control", "no-cache");
	}

	public void setHeaderField(String fieldName, String fieldValue) {
		this.headers.put(fieldName, fieldValue);
	}

	public boolean hasHeaderFieldSet(String fieldName) {
		return this.headers.containsKey(fieldName);
	}

    public String getHeaderField(String fieldName) {
        return this.headers.get(fieldName);
    }
}
