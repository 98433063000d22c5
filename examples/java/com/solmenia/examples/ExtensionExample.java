/*
 * Example: plays the browser extension's part for one profile directory. It hands the applet what
 * the extension hands it (registration, sync, unlock, and the Google Docs traffic of the browser)
 * and prints what the applet answers. Commands, one a line on standard input:
 *   register EMAIL PASSWORD | sync EMAIL PASSWORD | unlock PASSWORD | status
 *   open DOC | type DOC POSITION TEXT | delete DOC FROM TO | bind DOC | share DOC EMAIL
 *   isnew DOC | close DOC | revert DOC REVISION
 * Usage: ExtensionExample PROFILE_DIR  (with -Dcom.solmenia.cipherdocs.baseServerURI=... and
 * -Dcom.solmenia.cipherdocs.docsServerURI=..., both printed by the stand-ins)
 */
package com.solmenia.examples;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.solmenia.cipherdocs.PluginFacade;

public class ExtensionExample {
	public final PluginFacade applet = new PluginFacade();
	private final HttpClient http = HttpClient.newHttpClient();
	private final String docsServer = System.getProperty("com.solmenia.cipherdocs.docsServerURI", "https://docs.google.com");
	/** The browser's session (the id, sid and token query it sends) and revision for each open document. */
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, Integer> revisions = new HashMap<>();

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

	public static String documentURI(String id, String action) {
		return "https://docs.google.com/document/d/" + id + "/" + action;
	}

	/** What the applet's {"responseBody":[bytes]} answer holds. */
	public static String responseBody(String answer) {
		JSONArray bytes = new JSONObject(answer).getJSONArray("responseBody");
		byte[] body = new byte[bytes.length()];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) bytes.getInt(i);
		return new String(body, java.nio.charset.StandardCharsets.UTF_8);
	}

	/** Opens the document: the edit page, passed through the applet; returns the text shown. */
	public String open(String id) throws Exception {
		String page = send("GET", docsServer + "/document/d/" + id + "/edit", null, null).body();
		String shown = responseBody(applet.processResponse(documentURI(id, "edit"), page, ""));
		sessions.put(id, "id=" + id + "&sid=" + between(page, "_createKixApplication('", "'") + "&token=" + between(page, "\"token\":\"", "\""));
		revisions.put(id, Integer.parseInt(between(page, "DOCS_warmStartDocumentLoader.startLoad(", ",")));
		return new JSONArray(between(shown, "DOCS_modelChunk = ", "; DOCS_modelChunkLoadStart")).getJSONObject(0).getString("s");
	}

	static String between(String text, String before, String after) {
		int start = text.indexOf(before) + before.length();
		return text.substring(start, text.indexOf(after, start));
	}

	/** The browser's save of one command, through the applet to Google Docs; returns the new revision. */
	public int save(String id, JSONObject command) throws Exception {
		String query = "?" + sessions.get(id);
		String bundles = new JSONArray().put(new JSONObject().put("commands", new JSONArray().put(command))).toString();
		String body = "rev=" + revisions.get(id) + "&bundles=" + URLEncoder.encode(bundles, "UTF-8");
		String sent = applet.processRequest(documentURI(id, "save") + query, "POST", "application/x-www-form-urlencoded", body, "");
		int rev = new JSONObject(send("POST", docsServer + "/document/d/" + id + "/save" + query, sent, "application/x-www-form-urlencoded").body()).getInt("rev");
		revisions.put(id, rev);
		return rev;
	}

	/** The bind stream since the browser's revision, through the applet; returns the changes it shows. */
	public String bind(String id) throws Exception {
		String uri = "/document/d/" + id + "/bind?" + sessions.get(id) + "&rev=" + revisions.get(id);
		String stream = send("GET", docsServer + uri, null, null).body();
		if (!applet.validateChunk("https://docs.google.com" + uri, stream))
			return "incomplete chunk";
		String shown = responseBody(applet.processBindRequest("https://docs.google.com" + uri));
		StringBuilder changes = new StringBuilder();
		for (String line : shown.split("\n")) {
			if (line.startsWith("[")) {
				JSONArray revision = new JSONArray(line).getJSONArray(0).getJSONArray(1);
				revisions.put(id, Math.max(revisions.get(id), revision.getInt(3)));
				changes.append(revision.getJSONObject(0).getJSONArray("mts")).append('\n');
			}
		}
		return changes.toString();
	}

	public String share(String id, String email) throws Exception {
		String info = new JSONObject().put("recipient", "\"" + email.split("@")[0] + "\" <" + email + ">,").toString();
		return applet.processSharingRequest("https://docs.google.com/sharing/commonshare", "itemIds=" + id + "&notificationInfo=" + URLEncoder.encode(info, "UTF-8"));
	}

	public HttpResponse<String> send(String method, String uri, String body, String contentType) throws Exception {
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
		case "open":
			return "text: " + JSONObject.quote(open(words[1]));
		case "type":
			return "revision " + save(words[1], new JSONObject().put("ty", "is").put("ibi", Integer.parseInt(words[2]))
					.put("s", line.split(" ", 4)[3]));
		case "delete":
			return "revision " + save(words[1], new JSONObject().put("ty", "ds").put("si", Integer.parseInt(words[2])).put("ei", Integer.parseInt(words[3])));
		case "bind":
			return bind(words[1]);
		case "share":
			return share(words[1], words[2]);
		case "isnew":
			return new String[] { "new document", "not a new document", "error" }[applet.isNewDocument(documentURI(words[1], "edit"))];
		case "close":
			applet.notifyDocumentClose(documentURI(words[1], "edit"));
			return "closed: " + applet.getLastOperationSuccess();
		case "revert":
			applet.notifyRevisionRevert(documentURI(words[1], "edit"), "rev=" + words[2] + "&id=" + words[1]);
			return "reverted: " + applet.getLastOperationSuccess();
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
