/*
 * Starts the stand-ins for the servers CipherDocs talks to (the key vault, and Google Docs) on one
 * HTTP server on 127.0.0.1, and prints the settings that point the applet at them.
 * Usage: StandIns [port]   (0 or none: any free port)
 */
package com.solmenia.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandIns {
	interface Work {
		void run() throws Exception;
	}

	public static DocsStandIn docs;

	public static HttpServer start(int port) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		new KeyVaultStandIn().register(server);
		docs = new DocsStandIn();
		docs.register(server);
		server.start();
		return server;
	}

	public static String address(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("-Dcom.solmenia.cipherdocs.baseServerURI=" + address(server) + " -Dcom.solmenia.cipherdocs.docsServerURI=" + address(server));
	}

	static void handle(HttpExchange ex, Work work) throws IOException {
		try {
			work.run();
		} catch (Exception e) {
			e.printStackTrace();
			error(ex, 500, String.valueOf(e));
		}
	}

	static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), "UTF-8");
	}

	static void error(HttpExchange ex, int status, String message) throws IOException {
		send(ex, status, "application/json", new JSONObject().put("error", message).toString());
	}

	static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
		send(ex, status, contentType, body.getBytes("UTF-8"));
	}

	static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
