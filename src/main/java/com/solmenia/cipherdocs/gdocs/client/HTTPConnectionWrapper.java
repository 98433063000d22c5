/*
 * Sends Request objects over a pooled Apache HttpClient and turns each HTTP reply into a
 * ResponseSpec. The Request overload records the request, merges its content type into the
 * headers, and delegates to the method-level overload. That overload builds a GET, POST or PUT
 * against baseURL plus the request URI, executes it, and reads the reply either as UTF-8 text or
 * as raw bytes. Proxy settings come from system properties, and disconnect shuts the connection
 * manager down.
 */
package com.solmenia.cipherdocs.gdocs.client;

import com.solmenia.cipherdocs.protocols.Request;
import com.solmenia.cipherdocs.protocols.Response;
import com.solmenia.cipherdocs.protocols.ResponseSpec;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class HTTPConnectionWrapper {

	protected DataInputStream in;
	protected DataOutputStream out;
	/**
	 * Set only by sendRequest(Request, Map), and attached to every ResponseSpec built afterwards.
	 */
	protected Request lastRequest;
	protected String baseURL;
	protected HttpClient client;

	/**
	 * Constructs an HTTPConnectionWrapper object
	 * with read and send timeouts set to the default
	 * values of the underlying client
	 * @param prefix base url to prepend to the request
	 */
	public HTTPConnectionWrapper(String prefix) {
		// Registers plain sockets for http on port 80 and the SSL socket factory for https on 443.
		// The pool allows up to 200 connections overall and at most 20 per route, so one client
		// can serve several threads.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory
				.getSocketFactory()));
		schemeRegistry.register(new Scheme("https", 443,
				SSLSocketFactory.getSocketFactory()));
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
				schemeRegistry);
		cm.setMaxTotal(200);
		cm.setDefaultMaxPerRoute(20);
		this.client = new DefaultHttpClient(cm);
		// The proxy is applied only when the proxySet system property parses as true; any other
		// value, including an absent property, keeps direct connections.
		if(Boolean.parseBoolean(System.getProperty("proxySet"))){
			setProxy((DefaultHttpClient)client);
		}
		this.baseURL = prefix;
		this.lastRequest = null;
	}
	
	/**
	 * Constructs an HTTPConnectionWrapper object
	 * with read timeout set to the default values
	 * of the underlying client and with connection timeout
	 * as specified
	 * @param prefix base url to prepend to the request
	 * @param sendTimeOut connection timeout in milliseconds
	 */
	public HTTPConnectionWrapper(String prefix, int sendTimeOut) {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory
				.getSocketFactory()));
		schemeRegistry.register(new Scheme("https", 443,
				SSLSocketFactory.getSocketFactory()));
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
				schemeRegistry);
		cm.setMaxTotal(200);
		cm.setDefaultMaxPerRoute(20);
		// Only the connection timeout is set here, in milliseconds; the read timeout stays at the
		// client default.
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, sendTimeOut);
		this.client = new DefaultHttpClient(cm, httpParams);
		if(Boolean.parseBoolean(System.getProperty("proxySet"))){
			setProxy((DefaultHttpClient) client);
		}
		this.baseURL = prefix;
		this.lastRequest = null;
	}
	
/**
 * 
 * @param method HTTP method to use
 * @param uri URI of resource
 * @param payload Payload of request
 * @param headers HTTP headers to be present in request
 * @return Response corresponding to the sent request
 * represented by parameters, or null for an unsupported method
 * @throws IOException
 */
	public Response sendRequest(String method, URI uri, byte[] payload,
			Map<String, String> headers) throws IOException {

		String url = baseURL + uri.toString();
		// the query may carry session tokens, so only the path is logged
		System.err.println("sending request to " + baseURL + uri.getPath());

		HttpResponse response = null;

		// Method names match regardless of case, and any method other than GET, POST or PUT
		// returns null without contacting the server. Every header in the map is copied onto the
		// request, and POST and PUT send the payload bytes as the entity.
		if (!method.equalsIgnoreCase("GET")) {
			if (method.equalsIgnoreCase("POST")) {
				HttpPost req = new HttpPost(url);
				Iterator<Entry<String, String>> it = headers.entrySet()
						.iterator();
				while (it.hasNext()) {
					Entry<String, String> entry = it.next();
					req.setHeader(entry.getKey(), entry.getValue());
				}
				req.setEntity(new ByteArrayEntity(payload));
				response = client.execute(req);
			} else if (method.equalsIgnoreCase("PUT")) {
				HttpPut req = new HttpPut(url);
				Iterator<Entry<String, String>> it = headers.entrySet()
						.iterator();
				while (it.hasNext()) {
					Entry<String, String> entry = it.next();
					req.setHeader(entry.getKey(), entry.getValue());
				}
				req.setEntity(new ByteArrayEntity(payload));
				response = client.execute(req);
			} else {
				return null;
			}

		} else {
			HttpGet req = new HttpGet(url);
			Iterator<Entry<String, String>> it = headers.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, String> entry = it.next();
				req.setHeader(entry.getKey(), entry.getValue());
			}
			response = client.execute(req);
		}

		int statusCode = response.getStatusLine().getStatusCode();
		System.err.println("response got status code " + statusCode);

		HttpEntity entity = response.getEntity();
		// With no entity, the reply gets an empty body and the Content-Type that was sent with the
		// request.
		if (entity == null) {
			return new ResponseSpec(this.lastRequest, statusCode, headers.get("Content-Type"), new byte[0]);
		}
		Header contentTypeHeader = entity.getContentType();
		// The reply's own Content-Type takes precedence; the request's Content-Type is reused only
		// when the reply has none.
		String contentType = (contentTypeHeader != null) ? contentTypeHeader
				.getValue() : headers.get("Content-Type");

		byte[] responseContent = null;

		// Only an exact application/octet-stream type, ignoring case, is read as raw bytes.
		// Anything else is decoded as UTF-8 text, and gunzipped first when Content-Encoding is
		// gzip.
		if (!contentType.equalsIgnoreCase("application/octet-stream")) {
			BufferedReader in = null;
			Header encodingHeader = response
					.getFirstHeader(HTTP.CONTENT_ENCODING);
			if (encodingHeader != null
					&& encodingHeader.getValue().equalsIgnoreCase("gzip")) {
				GZIPInputStream gzip = new GZIPInputStream(entity.getContent());
				in = new BufferedReader(new InputStreamReader(gzip, "UTF-8"));
			} else {
				in = new BufferedReader(new InputStreamReader(
						entity.getContent(), "UTF-8"));
			}

			StringBuilder builder = new StringBuilder();
			String partialResponse;
			// readLine drops line terminators, so a body of two lines a and b becomes the bytes of
			// ab after re-encoding to UTF-8.
			while ((partialResponse = in.readLine()) != null) {
				builder.append(partialResponse);
			}
			String resp = builder.toString();
			responseContent = resp.getBytes("UTF-8");
			in.close();
		} else {
			DataInputStream in = new DataInputStream(new BufferedInputStream(
					entity.getContent()));
			responseContent = in.readAllBytes();
			in.close();

		}

		return new ResponseSpec(this.lastRequest, statusCode, contentType,
				responseContent);
	}

	/**
	 * Records req as lastRequest before sending. When the request names a content type, a copy of
	 * the header map receives it as Content-Type, leaving the caller's map untouched; otherwise
	 * the caller's map is sent as given.
	 */
	public Response sendRequest(Request req, Map<String,String> headers) throws IOException {
		this.lastRequest = req;
		Map<String,String> requestHeaders = headers;
		if(req.getContentType() != null) {
			Map<String,String> modifiedHeaders = new HashMap<String,String>(headers);
			modifiedHeaders.put("Content-Type", req.getContentType());
			requestHeaders = modifiedHeaders;
		}
		
		return this.sendRequest(req.getOperation(), req.getURI(),
				req.getBody(), requestHeaders);
	}
	
	/**
	 * Reads host and port from https.proxyHost and https.proxyPort, and credentials from
	 * http.proxyUser and http.proxyPassword. It registers the credentials for that host and port
	 * and sets the host as the default proxy route. A missing or non-numeric port makes parseInt
	 * throw NumberFormatException out of the constructor.
	 */
	public void setProxy(DefaultHttpClient httpclient){
		String PROXY_IP = System.getProperty("https.proxyHost");
		int PROXY_PORT = Integer.parseInt(System.getProperty("https.proxyPort"));
		httpclient.getCredentialsProvider().setCredentials(
				new AuthScope(PROXY_IP, PROXY_PORT),
				new UsernamePasswordCredentials(
						System.getProperty("http.proxyUser"),
						System.getProperty("http.proxyPassword")));

		HttpHost proxy = new HttpHost(PROXY_IP, PROXY_PORT);
		httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
				proxy);
	}

	public void disconnect() {
		client.getConnectionManager().shutdown();
	}
}
