/*
 * Pulls embedded document data out of a document page's script text by plain string searches for
 * fixed markers. Each object is located as a pair of indices in the text, read through START and
 * END, with END exclusive. findObjectBetween finds a chunk array between a chunk assignment and a
 * load-start marker, and findObjectFollowing finds an object after a flag assignment.
 * extractDocumentObject combines the first chunk with the revision and an optional sid, while
 * getAllDocumentMutationPortions walks every chunk in order.
 */
package com.solmenia.cipherdocs.gdocs;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParsingHelper {

	public static final int START = 0;
	public static final int END = 1;

	public static JSONObject extractDocumentObject(String content) throws Exception {
		int[] indices = findDocumentObject(content);
		// mutations is stored as raw text, not parsed JSON: it runs from the first '{' inside the
		// array through the last '}' before the closing bracket.
		String mutations = content.substring(indices[START], indices[END]);
		int rev = extractLastRevNo(content);
		String sid = extractSid(content);
		JSONObject obj = new JSONObject();
		obj.put("mutations", mutations);
		obj.put("rev", rev);
		if(sid != null) {
			obj.put("sid", sid);
		}
		return obj;
	}

	private static int extractLastRevNo(String content) {
		String searchTerm = "DOCS_warmStartDocumentLoader.startLoad(";
		// Reads the digits after the loader call's parenthesis up to the next comma, so
		// startLoad(42, gives 42; non-numeric text makes parseInt throw out of
		// extractDocumentObject.
		int x = content.indexOf(searchTerm) + searchTerm.length();
		int y = content.indexOf(',', x);
		return Integer.parseInt(content.substring(x, y));
	}

	private static String extractSid(String content) {
		try {
			String searchTerm = "_createKixApplication('";
			if (content.indexOf(searchTerm) < 0) {
				return null;
			}
			int x = content.indexOf(searchTerm) + searchTerm.length();
			// A missing closing quote gives -1, substring throws, and the catch turns that into
			// null.
			int y = content.indexOf('\'', x);
			return content.substring(x, y);
		}catch (Exception e) {
			return null;           
		}
	}

	public static DocumentPortion[] getAllDocumentMutationPortions(String content) {	
		Vector<DocumentPortion> portions = new Vector<DocumentPortion>();
		int[] indices;

		try {
			int tempEndPos;
			int offset = 0;
			indices = findDocumentObject(content);
			portions.add(new DocumentPortion(indices, content.substring(indices[START], indices[END])));
			offset+=indices[END];
 
			// Each search runs on the text after the previous chunk's end, and the relative
			// indices are shifted by offset, which equals that absolute end. For example, a first
			// chunk ending at 500 followed by one found at 20..300 is stored as 520..800, and
			// offset becomes 800. The loop normally ends when no further chunk is found and
			// findDocumentObject throws; the portions collected so far are returned, and none if
			// the first search fails.
			while ((indices[START] <= indices[END]) && (indices[START] > 0 && indices[END] >0)){		
				indices = findDocumentObject(content.substring(indices[END]));
				tempEndPos = indices[END];
				indices[START] += offset;
				indices[END] += offset;
				portions.add(new DocumentPortion(indices, content.substring(indices[START],indices[END])));
				// The offsets indicate where the searched content string needs to start from
				offset+= tempEndPos;
			}
 
		} catch (Exception e) {
			// Do nothing, catch to exit while loop.
		}

		return portions.toArray(new DocumentPortion[portions.size()]);
	}

	public static int[] findDocumentObject(String content) throws Exception {
		return findObjectBetween("DOCS_modelChunk = ", "DOCS_modelChunkLoadStart", content);
	}


	public static JSONObject extractInitialDataObject(String content) throws Exception {
		int[] indices = findObjectFollowing("_docs_flag_initialData=", content);

		// The slice starts at the '{' after the prefix and ends just after the first '};' that
		// follows it.
		return new JSONObject(content.substring(indices[START], indices[END]));	
	}


	public static String extractContentString(JSONObject docObj) throws JSONException {
		String content = null;
		// Returns null without a mutations key; otherwise it returns the s value of the last
		// mutation whose ty is is, or the empty string when none matches.
		if(docObj.has("mutations")) {
			JSONArray mutations = docObj.getJSONArray("mutations");
			content = "";
			for(int i = 0; i < mutations.length(); i ++) {
				JSONObject mutation = mutations.getJSONObject(i);

				if(mutation.getString("ty").equals("is")) {
					content = mutation.getString("s");
				}
			}
		} 
		return content;
	}
	
	public static int[] fixIndices(int startIndex, int endIndex, byte[] body){
		int i = 0, j = 0;
		// Both scans cast each byte to char and run with no bound, so a missing '{' or ';' ends in
		// ArrayIndexOutOfBoundsException.
		for (i = startIndex; (char) body[i] != '{'; i++);
		for (j = endIndex; (char) body[j] != ';'; j++ );
		// Set toReturn. 0 = startIndex, 1 = endIndex 
		
		int [] toReturn = new int[2];
		toReturn[START] = i;
		toReturn[END] = j;
		return toReturn;
	}

	private static int[] findObjectFollowing(String prefix,  String content) throws Exception {
		int startIndex = content.indexOf(prefix + '{');
		if(startIndex < 0) {
			throw new Exception("Failed to find object");
		}
		startIndex = startIndex + prefix.length();
		int endIndex = content.indexOf("};", startIndex);
		if(endIndex < 0) {
			throw new Exception("Failed to find complete object");
		}
		endIndex ++; // Adding 1 to endIndex to include the '}'
		int[] indices = new int[2];
		indices[START] = startIndex;
		indices[END] = endIndex;
		return indices;
	}
	
	private static int[] findObjectBetween(String prefix,  String suffix, String content) throws Exception {
		int startIndex = content.indexOf(prefix + "[{");
		if(startIndex < 0) {
			throw new Exception("Failed to find object");
		}
		startIndex = startIndex + prefix.length();
		// The suffix must follow the closing brace, bracket, semicolon and exactly one space; the
		// increment below keeps the '}' inside the range.
		int endIndex = content.indexOf("}]; " + suffix, startIndex);
		if(endIndex < 0) {
			throw new Exception("Failed to find complete object");
		}
		endIndex ++;
		int[] indices = new int[2];
		indices[START] = startIndex+1; // adding 1 to startIndex to skip over '['
		indices[END] = endIndex;
		return indices;
	}
}
