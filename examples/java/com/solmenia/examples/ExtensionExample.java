/*
 * Example: plays the browser extension's part for one profile directory. It hands the applet what
 * the extension hands it (registration, sync, unlock, and the Google Docs traffic of the browser)
 * and prints what the applet answers. Commands, one a line on standard input:
 *   register EMAIL PASSWORD | sync EMAIL PASSWORD | unlock PASSWORD | status
 * Usage: ExtensionExample PROFILE_DIR  (with -Dcom.solmenia.cipherdocs.baseServerURI=...)
 */
package com.solmenia.examples;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;

import com.solmenia.cipherdocs.PluginFacade;

public class ExtensionExample {
	public final PluginFacade applet = new PluginFacade();
	private final HttpClient http = HttpClient.newHttpClient();

	public ExtensionExample(File profile) {
		profile.mkdirs();
		applet.init("CipherDocs extension example", new File(profile, "cipherdocs.log").toURI().toString());
	}

	/** Registration as the extension runs it: request through the applet, to the vault, answer back. */
	public String register(String email, String password) throws Exception {
		String registerURI = PluginFacade.baseServerURI + "/register";
		String request = applet.processRegistrationRequest(registerURI, "POST", "application/json; charset=UTF-8",
				new JSONObject().put("email", email).put("password", password).toString(), "");
		if (!request.startsWith("{"))
			return request;
		String answer = send("POST", registerURI, request, "application/json").body();
		applet.processCollectResponse(registerURI, answer);
		return applet.getLastOperationSuccess() ? "registered " + email : "registration failed: " + answer;
	}

	HttpResponse<String> send(String method, String uri, String body, String contentType) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(uri));
		if (body == null)
			request.GET();
		else
			request.method(method, HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", contentType);
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	public String run(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		switch (words[0]) {
		case "register":
			return register(words[1], words[2]);
		case "sync":
			return "attemptSync: " + new String[] { "not registered", "wrong password", "network error", "synced" }[applet.attemptSync(words[1], words[2])];
		case "unlock":
			return "unlocked: " + applet.unlockKeyChain(words[1]);
		case "status":
			return "registered: " + applet.isUserRegistered() + ", local keychain: " + applet.localKeyChainExists()
					+ ", vault reachable: " + PluginFacade.checkNetworkConnectivity() + " at " + applet.getBaseServerURI();
		default:
			return "unknown command: " + words[0];
		}
	}

	public static void main(String[] args) throws Exception {
		ExtensionExample extension = new ExtensionExample(new File(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (!line.isBlank())
				System.out.println(extension.run(line));
		}
		System.exit(0);
	}
}
