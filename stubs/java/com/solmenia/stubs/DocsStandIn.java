/*
 * Stand-in for Google Docs (GDocsProvider's "https://docs.google.com"): the edit page, revision
 * loading, save, the bind stream and leave, for documents whose text and revisions it keeps in
 * memory, applying the insertions ("is") and deletions ("ds") it is sent. It is not Google Docs.
 */
package com.solmenia.stubs;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import com.solmenia.util.EncodingHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DocsStandIn {
	private static class Doc {
		StringBuilder text = new StringBuilder();
		List<JSONArray> revisions = new ArrayList<>(); // revision n at index n - 1
	}

	private final Map<String, Doc> docs = new HashMap<>();
	/** The session ids that left, in order. */
	public final List<String> leaves = new ArrayList<>();

	public void register(HttpServer server) {
		server.createContext("/document/d/", ex -> StandIns.handle(ex, () -> route(ex)));
	}

	/** The document's text as stored here (what Google would hold). */
	public synchronized String text(String id) {
		return doc(id).text.toString();
	}

	/** The document's revisions as stored here. */
	public synchronized String revisions(String id) {
		return doc(id).revisions.toString();
	}

	private Doc doc(String id) {
		Doc doc = docs.get(id);
		if (doc == null) {
			doc = new Doc();
			docs.put(id, doc);
			record(doc, new JSONArray().put(new JSONObject().put("ty", "is").put("ibi", 1).put("s", "\n")), "creator");
		}
		return doc;
	}

	private synchronized void route(HttpExchange ex) throws Exception {
		String[] path = ex.getRequestURI().getPath().split("/"); // "", document, d, id, action[, load]
		Doc doc = doc(path[3]);
		Map<String, String> params = EncodingHelper.extractQueryParameters(ex.getRequestURI().getRawQuery());
		switch (path.length > 4 ? path[4] : "") {
		case "edit":
			String page = "<html><script>DOCS_modelChunk = [" + new JSONObject().put("ty", "is").put("ibi", 1).put("s", doc.text.toString())
					+ "]; DOCS_modelChunkLoadStart = new Date().getTime(); DOCS_warmStartDocumentLoader.startLoad(" + doc.revisions.size()
					+ ", {}); _createKixApplication('" + UUID.randomUUID().toString().replace("-", "").substring(0, 16) + "', {});"
					+ " _docs_flag_initialData={\"info_params\":{\"token\":\"" + UUID.randomUUID() + "\"},\"debugTask\":\"tfe-1\"};</script></html>";
			StandIns.send(ex, 200, "text/html; charset=utf-8", page);
			break;
		case "revisions":
			int start = Math.max(1, Integer.parseInt(params.get("start")));
			int end = Math.min(doc.revisions.size(), Integer.parseInt(params.get("end")));
			JSONArray changelog = new JSONArray(start <= end ? doc.revisions.subList(start - 1, end) : new ArrayList<>());
			StandIns.send(ex, 200, "text/plain; charset=utf-8", ")]}'\n" + new JSONObject().put("changelog", changelog));
			break;
		case "save":
			Map<String, String> form = EncodingHelper.extractQueryParameters(StandIns.body(ex));
			JSONArray commands = new JSONArray(URLDecoder.decode(form.get("bundles"), "UTF-8")).getJSONObject(0).getJSONArray("commands");
			apply(doc.text, commands);
			record(doc, commands, params.get("sid"));
			StandIns.send(ex, 200, "application/json", new JSONObject().put("rev", doc.revisions.size()).toString());
			break;
		case "bind":
			StringBuilder stream = new StringBuilder();
			for (int rev = Integer.parseInt(params.get("rev")) + 1; rev <= doc.revisions.size(); rev++) {
				String json = new JSONArray().put(new JSONArray().put(rev).put(doc.revisions.get(rev - 1))).toString();
				stream.append(json.length() + 1).append('\n').append(json).append('\n');
			}
			StandIns.send(ex, 200, "text/plain; charset=utf-8", stream.toString());
			break;
		case "leave":
			leaves.add(params.get("sid"));
			StandIns.send(ex, 200, "text/plain", "left");
			break;
		default:
			StandIns.error(ex, 404, "unknown document request");
		}
	}

	private static void record(Doc doc, JSONArray commands, String sid) {
		if (doc.revisions.isEmpty())
			apply(doc.text, commands);
		JSONObject change = new JSONObject().put("ty", "mlti").put("mts", commands);
		doc.revisions.add(new JSONArray().put(change).put(System.currentTimeMillis()).put("user-" + sid).put(doc.revisions.size() + 1).put(sid));
	}

	/** Applies commands to the text: positions are 1-based, "ds" deletes si..ei inclusive. */
	private static void apply(StringBuilder text, JSONArray commands) {
		for (int i = 0; i < commands.length(); i++) {
			JSONObject command = commands.getJSONObject(i);
			switch (command.getString("ty")) {
			case "is":
				text.insert(command.getInt("ibi") - 1, command.getString("s"));
				break;
			case "ds":
				text.delete(command.getInt("si") - 1, command.getInt("ei"));
				break;
			case "mlti":
				apply(text, command.getJSONArray("mts"));
				break;
			}
		}
	}
}
