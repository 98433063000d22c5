/*
 * Serves two local endpoints from the JDK's HTTP server and checks that sendRequest returns the
 * full bytes of a body sent without a content length, and a 204 with an empty, non-null body.
 */
package com.solmenia.cipherdocs.gdocs.client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.solmenia.cipherdocs.protocols.Response;
import com.sun.net.httpserver.HttpServer;

/** Answers that the key server and the vault may give: streamed binary bodies and no body. */
class HTTPConnectionWrapperTest {
	@Test
	void streamedAndEmptyAnswersAreRead() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress to build
		// the URIs.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/key", ex -> {
			ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(200, 0); // chunked: no content length
			ex.getResponseBody().write(new byte[] { 1, 2, 3 });
			ex.close();
		});
		server.createContext("/none", ex -> {
			// A length of -1 tells HttpExchange that no response body follows.
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			HTTPConnectionWrapper conn = new HTTPConnectionWrapper("");
			assertArrayEquals(new byte[] { 1, 2, 3 }, conn.sendRequest("GET", new URI(base + "/key"), null, new HashMap<String, String>()).getBody());
			Response none = conn.sendRequest("GET", new URI(base + "/none"), null, new HashMap<String, String>());
			assertEquals(204, none.getStatus());
			assertEquals(0, none.getBody().length);
		} finally {
			// Stopping in finally frees the port and the server's threads even when an assertion
			// fails.
			server.stop(0);
		}
	}
}
