package com.solmenia.cipherdocs.gdocs.security;

import com.solmenia.cipherdocs.gdocs.DocumentPortion;
import com.solmenia.cipherdocs.gdocs.GDocsDocument;
import com.solmenia.cipherdocs.gdocs.ResponseParsingHelper;
import com.solmenia.cipherdocs.gdocs.client.HTTPConnectionWrapper;
import com.solmenia.cipherdocs.gdocs.client.Mutation;
import com.solmenia.cipherdocs.gdocs.client.ReplacementPair;
import com.solmenia.cipherdocs.gdocs.revisions.Revision;
import com.solmenia.cipherdocs.gdocs.revisions.RevisionManager;
import com.solmenia.cipherdocs.gdocs.revisions.RevisionSyncAgent;
import com.solmenia.cipherdocs.protocols.Request;
import com.solmenia.cipherdocs.protocols.RequestSpec;
import com.solmenia.cipherdocs.protocols.Response;
import com.solmenia.cipherdocs.protocols.ResponseSpec;
import com.solmenia.util.EncodingHelper;
import com.solmenia.util.transform.Transformation;
import com.solmenia.util.transform.TransformationException;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encrypted content for Google Docs.
 * <p>
 * Content transformations are done in a manner similar to GDocsDocument; when insertions and models are
 * processed during the normal course of editing, it is intercepted, and the plaintext is replaced with
 * ciphertext. Following the transformations, the reverse operation is performed at the browser end,
 * decrypting the content. As a result, the server never sees plaintext, while the end result, to the user,
 * is still Google Docs.
 *
 * <p>
 * Incoming deltas from collaborators are also transformed and decrypted using the shared secret.
 * These instances are tracked using a {@link RevisionManager}.
 *
 */
public class SecureGDocsDocument extends GDocsDocument {

	/**
	 * Document-bound cipher
	 */
	private ContentCipher contentCipher;

	/**
	 * Cipher for encrypting outgoing content and decrypting changes by other users
	 */
	private BlockContentCipher bContentCipher;

	/**
	 * Tracks remote revisions
	 */
	private RevisionManager revisionManager;

	/**
	 * Process remote revisions as they come
	 */
	private RevisionSyncAgent revisionSyncAgent;

	/**
	 * Requests processed
	 */
	private int nProcessedRequests = 0;

	/**
	 * Number of responses processed
	 */
	private int nProcessedResponses = 0;

	/**
	 * Contiguous portions of split-up stream
	 */
	private List<String> bindChunks;

	/**
	 * Stream buffer
	 */
	private String bufferedBody;

	/**
	 * Constructor. Initializes the ciphers and a revision sync agent.
	 *
	 * @param uri the base URI of the document
	 * @param sessionProperties the document properties which need to be persisted
	 * @param key the shared secret
	 * @param connection associated connection
	 *
	 * @see GDocsDocument
	 * @see RevisionManager
	 */
	public SecureGDocsDocument(URI uri, Properties sessionProperties, Key key, HTTPConnectionWrapper connection) throws Exception {
		super(uri, sessionProperties, connection);
		try {

			// Both ciphers use the same key bytes, and contentCipher is additionally bound to the
			// document ID.
			contentCipher = new ContentCipher(client.getDocumentId(), key.getEncoded());
			bContentCipher = new BlockContentCipher(key.getEncoded());

			revisionManager = new RevisionManager();
			revisionSyncAgent = new RevisionSyncAgent(editController, revisionManager,
					new CipherTransformation(bContentCipher, ""));

			revisionSyncAgent.start();

			// This must be non-null before validateChunk concatenates onto it.
			bufferedBody = "";
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public Request processRequest(Request request) {
		Request procReq = request;
		try {
			// Requests wait on the sync agent first. An interrupt is only logged, and the request
			// is still processed.
			revisionSyncAgent.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		try {
			String path = request.getURI().getPath();

			// Only paths containing "/save" or "/bind" are changed. All others pass through, but
			// still count toward nProcessedRequests.
			if (path.matches(".*/save.*")) {
				Map<String, String> paramMap = EncodingHelper.extractQueryParameters(new String(request.getBody(),"UTF-8"));
				processMutateRequest(request, paramMap);
				procReq =  reassembleMutateRequest(request, paramMap);
			} else if (path.matches(".*/bind.*")) {
				procReq = processBindRequest(request);
			}
		} catch (Exception e) {
			e.printStackTrace();
			procReq = null; // never forward the unencrypted request
		}
		nProcessedRequests++;
		return procReq;
	}

	/**
	 * Reconstruct mutate request
	 * @param request the request to process
	 * @param paramMap map of extracted URL parameters
	 * @return an encrypted request
	 * @throws UnsupportedEncodingException
	 */
	private Request reassembleMutateRequest(Request request, Map<String, String> paramMap) throws UnsupportedEncodingException {
		if (paramMap.containsKey("rev")) {
			// A non-numeric "rev" throws here, and processRequest then drops the request.
			editController.updateRevision(Integer.parseInt(paramMap.get("rev")));
		}
		// This is only an initial capacity; the builder grows as needed.
		int initBufCapacity = paramMap.size() * 80;
		StringBuilder resultBuffer = new StringBuilder(initBufCapacity);
		// Values are joined as they stand, so they must still be URL-encoded. processMutateRequest
		// re-encodes "bundles" for this reason. An empty map yields an empty body.
		for (Map.Entry<String, String> param : paramMap.entrySet()) {
			resultBuffer.append(param.getKey() + "=" + param.getValue() + "&");
		}
		if (paramMap.size() > 0) {
			resultBuffer.deleteCharAt(resultBuffer.length()-1);
		}
		byte[] newBody = resultBuffer.toString().getBytes("UTF-8");
		Request procReq = new RequestSpec(request.getURI(), request.getOperation(), request.getContentType(), newBody);
		return procReq;
	}

	@Override
	public Response processResponse(Response response) {
		Response procResp = response;
		try {
			String path = response.getURI().getPath();

			if (path.matches(".*/edit.*")) {
				procResp = processEditResponse(response);
			}

			// The counter is skipped when processing throws.
			nProcessedResponses++;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return procResp;
	}

	/**
	 * Buffers information received so far from Google's servers, and splits it into processable chunks, or JSON objects
	 * <p>
	 * Each chunk is preceded by its length followed by a newline. Data is buffered until the complete chunks have arrived.
	 *
	 * </p>
	 * @param newPortion contiguous chunk of document information sent by Google's servers
	 * @return true if it contained complete chunks, or false if more information is required
	 *
	 */
	public boolean validateChunk(String newPortion) {
			String body = "";
			if (bufferedBody.equalsIgnoreCase("")) {
				body = newPortion;
			} else {
				body = bufferedBody.concat(newPortion);
			}

			bufferedBody=body;
			int endOfLengthPos = 0;

			// bindChunks is only replaced when null or empty, so chunks pile up across calls until
			// processBindRequest clears them.
			if (bindChunks == null || bindChunks.isEmpty()) {
				bindChunks = new LinkedList<String>();
			}

			try {
				for (endOfLengthPos = body.indexOf('\n'); endOfLengthPos != -1; endOfLengthPos = body.indexOf('\n')) {
						int lengthOfJSONBody = Integer.parseInt(body.substring(0, endOfLengthPos));
						// The chunk is taken from the newline onward, so it includes that newline
						// and spans lengthOfJSONBody characters. If the length prefix is
						// incomplete or the data is short, parseInt or substring throws, and the
						// method returns false.
						String JSONbody = body.substring(endOfLengthPos, endOfLengthPos + lengthOfJSONBody);
						bindChunks.add(JSONbody);
						body = body.substring(endOfLengthPos + lengthOfJSONBody + 1);
						// bufferedBody is advanced after every complete chunk, so when a later
						// chunk throws, only the unfinished tail stays buffered for the next call.
						// Chunks already taken stay in bindChunks.
						bufferedBody = body;
				}

				bufferedBody = body;
			} catch (Exception e) {
				return false;
			}
		return true;
	}

	/**
	 * Uploads are handled using POST requests. This method encrypts the mutations in the request from the browser using the cipher, before forwarding to Google for normal document handling.
	 * @param request the request relaying JSON objects corresponding to changes made by the user
	 * @param paramMap key-value groupings from the request body
	 * @throws Exception
	 */
	private void processMutateRequest(Request request, Map<String, String> paramMap) throws Exception {

			if (paramMap.containsKey("bundles")) {
				String json =  URLDecoder.decode(paramMap.get("bundles"),"UTF-8");
				JSONArray bundles  = new JSONArray(json);
				// Only the first bundle's commands are transformed.
				JSONArray commands = bundles.getJSONObject(0).getJSONArray("commands");

				commands = transformOutgoingMutations(commands, paramMap);
				bundles.getJSONObject(0).put("commands", commands);
				json = bundles.toString();
				paramMap.put("bundles", URLEncoder.encode(bundles.toString(),"UTF-8"));

			}

	}

	/**
	 * <p>
	 * Bind requests carry multi-part stream traffic.
	 * In our case, this is used to piggy-back information about collaborator work. Changes made by a collaborator are
	 * decrypted using {@link BlockContentCipher} and run through the {@link RevisionManager}.
	 * </p>
	 * @param request the request containing the body of the request to be processed
	 * @return the request with its body rebuilt from the buffered chunks
	 * @see RevisionManager
	 * @see BlockContentCipher
	 */
	private Request processBindRequest(Request request) {

			try {

				determineSessionID(request.getURI());

				editController.setSID(sessionProperties.getProperty("sid"));

				String newBody = "";
				for (String chunk : bindChunks) {
					String newContents = handleBindData(chunk).body+"\n";
					// Each chunk is framed again with its new length, which counts the appended
					// newline. For example, body "[1]" becomes "[1]\n" with length 4, giving
					// "4\n[1]\n".
					newBody = newBody.concat(newContents.length()+"\n"+newContents);
				}

				bindChunks.clear();
				request.setBody(newBody.getBytes("UTF-8"));
				return request;
			} catch (Exception e) {
				e.printStackTrace();
			}
		return request;
	}

	/**
	 * Updated document information is encoded into the body of the stream in the form of JSON objects.
	 * This method is used to decrypt changes made by collaborators to conform to the local rendition.
	 * @param JSONbody the contents of the stream
	 * @return an object containing a flag indicating if a change was made, and the modified body
	 * @see RecursionReturnStruct
	 */
	private RecursionReturnStruct handleBindData(String JSONbody) throws JSONException, ContentCipherException, UnsupportedEncodingException {

		JSONArray bindContents = new JSONArray(JSONbody);
		boolean changeMade = false;

		for (int i = 0; i < bindContents.length(); i++) {
			JSONArray bindArray = null;

			try {
				bindArray  = bindContents.getJSONArray(i);
			} catch (Exception e ){
				bindArray = null;// not a JSON array, this index has nothing we can use
			}
			if (bindArray != null)  {
				// Nested arrays are written back only when something inside them was decrypted.
				RecursionReturnStruct newBody = handleBindData(bindArray.toString());
				if (newBody.changeMade) {
					bindContents.put(i, new JSONArray(newBody.body));
					changeMade = true;
				}
			} else {
				JSONObject revisionObj = null;
				try {
					revisionObj = bindContents.getJSONObject(i);
				} catch (Exception e) {
					continue; // not revision object or an array
				}

				// A collaborator change is an "mlti" object with "mts". The enclosing array
				// carries the session ID at index 4 and the revision at index 3.
				if (revisionObj.has("ty") && revisionObj.getString("ty").equalsIgnoreCase("mlti") && revisionObj.has("mts")) {
					try {
									String bindSid = "";
									boolean notNullSession = false;
									try {
										bindSid = bindContents.getString(4);
										// A missing sid, or the literal string "null", means the
										// change is not treated as coming from a collaborator.
										notNullSession = !bindSid.equalsIgnoreCase("null");
										if (!notNullSession) {
											throw new Exception();
										}
									} catch (Exception e) {
										notNullSession = false;
									}
									String thisSid = (String) sessionProperties.get("sid");
									// Changes carrying this session's own sid are left as they
									// are. If no sid is stored yet, equalsIgnoreCase(null) is
									// false, so every non-null sid counts as foreign.
									boolean notSameSession = !bindSid.equalsIgnoreCase(thisSid);

										if (notNullSession && notSameSession) {

											System.err.println("Decrypting change from collaborator");
											Map<String, String> paramMap = new LinkedHashMap<String, String>();
											paramMap.put("sid", bindSid);
											// The revision handed on is one less than the one in
											// the packet. For example, 12 becomes "11".
											paramMap.put("rev", "" + ((bindContents.getInt(3)) - 1));

											JSONArray mutations = revisionObj.getJSONArray("mts");
											mutations = new JSONArray(transformBindMutations(mutations, paramMap).toString());
											revisionObj.put("mts", mutations);

											bindContents.put(i, revisionObj);
											changeMade = true;
										}

					} catch(Exception e) {
							e.printStackTrace();
					}
				}
			}
		}
		return new RecursionReturnStruct(changeMade, bindContents.toString());
	}


	/**
	 * Decrypts the mutations transmitted via bind packets, descending into nested multi-op mutations.
	 * @param mutations the JSONArray containing mutations (insert or delete, inter alia)
	 * @param paramMap session ID and revision number of the mutations
	 * @return the decrypted mutations
	 * @throws Exception
	 * @see RevisionSyncAgent
	 * @see RevisionSyncAgent#JSONMutationsToList(JSONArray)
	 *
	 */
	private List<Mutation> transformBindMutations(JSONArray mutations, Map<String, String> paramMap) throws Exception {
		for (int i = 0; i < mutations.length(); i++) {
			try {
				JSONObject mutObj = mutations.getJSONObject(i);

				if (mutObj.has("ty") && mutObj.getString("ty").equalsIgnoreCase("mlti") && mutObj.has("mts")) {
					JSONArray recursiveMutations = mutObj.getJSONArray("mts");
					// Inner multi-op lists are decrypted first and put back as arrays. A failure
					// on one mutation is logged, and that mutation is left unchanged.
					recursiveMutations = new JSONArray(transformBindMutations(recursiveMutations, paramMap).toString());
					mutObj.put("mts", recursiveMutations);
					mutations.put(i, mutObj);
			}
		} catch(Exception e) {
				e.printStackTrace();
			}
		}

		int revNo = Integer.parseInt(paramMap.get("rev"));
		List<Mutation> mts = RevisionSyncAgent.JSONMutationsToList(mutations);

		Revision rev = new Revision("", paramMap.get("sid"), revNo, -1, mts);
		rev.categoriseMutations();
		CipherTransformation transformation = new CipherTransformation(bContentCipher, "");
		return transformation.transformationalDecrypt(rev);
	}
	/**
	 * Retrieves the session ID from the request URI, and adds it to the session properties
	 * @param uri the complete URL for the request
	 */
	private void determineSessionID(URI uri) {
		Map<String, String> params = EncodingHelper.extractParametersLowerCase(uri);
		// The first sid seen is kept; later request sids never replace it. Parameter names are
		// matched in lower case.
		if (params.containsKey("sid") && !sessionProperties.containsKey("sid")) {
			sessionProperties.put("sid", params.get("sid"));
		}
	}

	/**
	 * Modifies response received from Google's servers by decrypting mutations made by other collaborators before forwarding to the browser.
	 * @param response the response from Google, relaying remote mutations
	 * @return a processed response
	 */
	private Response processEditResponse(Response response) {
		System.err.println("processing edit response");
		Response procResp = response;
		try {

			String content = new String(response.getBody(), "UTF-8");
			int[] indices = ResponseParsingHelper.findDocumentObject(content);
			int startIndex = indices[ResponseParsingHelper.START], endIndex = indices[ResponseParsingHelper.END];
			// The found indices lie inside the array brackets. Widening by one on each side gives
			// a parseable array spanning startIndex-1 through endIndex.
			JSONArray mutations = new JSONArray(content.substring(startIndex - 1, endIndex + 1));
			revisionSyncAgent.join();

			transformIncomingMutations(mutations, new CipherTransformation(bContentCipher, ""));

			StringBuilder resultBuffer = new StringBuilder(content.length());
			// This relies on transformIncomingMutations having put the whole reconstituted content
			// into the first object's "s".
			String modifiedMutation = mutations.getJSONObject(0).getString("s");
			DocumentPortion[] kxMutationsStructures = ResponseParsingHelper.getAllDocumentMutationPortions(content);
			if (kxMutationsStructures.length > 1) {

				int numKxMutations = 0;
				int relativeDocStartPos = -1;
				int lastEndPos = 0;
				JSONArray prevKxStructMutations = null;

				int startOfKxMutationPos = 0, relativeDocIndex = 0, endOfKxMutationPos = 0;
				for (DocumentPortion kxMutationsStruct : kxMutationsStructures) {
					numKxMutations++;
					startOfKxMutationPos = kxMutationsStruct.getStart();
					endOfKxMutationPos = kxMutationsStruct.getEnd();
					JSONArray kxStructMutations = new JSONArray(content.substring(startOfKxMutationPos - 1,
							endOfKxMutationPos + 1));
					relativeDocIndex = kxStructMutations.getJSONObject(0).getInt("ibi");
					if (relativeDocStartPos > 0) {
						String mutationPart = modifiedMutation.substring(relativeDocStartPos - 1, relativeDocIndex - 1);
						prevKxStructMutations.getJSONObject(0).put("s", mutationPart);
						String toInsert = prevKxStructMutations.toString();
						// The brackets are dropped for the same reason: the text between portions,
						// appended next, still holds the original brackets.
						toInsert = toInsert.substring(1, toInsert.length() - 1);
						resultBuffer.append(toInsert);
						resultBuffer.append(content.substring(lastEndPos, startOfKxMutationPos));
						lastEndPos = endOfKxMutationPos;
						relativeDocStartPos = relativeDocIndex;
						prevKxStructMutations = kxStructMutations;
					} else if (relativeDocStartPos < 0) {
						relativeDocStartPos = relativeDocIndex;
						resultBuffer.append(content.substring(0, startOfKxMutationPos));
						lastEndPos = endOfKxMutationPos;
						prevKxStructMutations = kxStructMutations;
					}
				}
				if (prevKxStructMutations != null) {
					String mutationPart = modifiedMutation.substring(relativeDocStartPos - 1);
					prevKxStructMutations.getJSONObject(0).put("s", mutationPart);
					String toInsert = prevKxStructMutations.toString();
					resultBuffer.append(toInsert.substring(1, toInsert.length() - 1));
				}
				resultBuffer.append(content.substring(lastEndPos));
				byte[] newBody = resultBuffer.toString().getBytes("UTF-8");
				procResp = new ResponseSpec(response.getRequest(), response.getStatus(), response.getContentType(),
						newBody);
				return procResp;

			}

			resultBuffer.append(content.substring(0, startIndex));

			String muts = mutations.toString();

			// The outer brackets are stripped because content.substring(0, startIndex) and
			// content.substring(endIndex) already carry the original '[' and ']'.
			muts = muts.substring(1, muts.length() - 1);
			resultBuffer.append(muts);
			resultBuffer.append(content.substring(endIndex));

			byte[] newBody = resultBuffer.toString().getBytes("UTF-8");
			procResp = new ResponseSpec(response.getRequest(), response.getStatus(), response.getContentType(), newBody);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return procResp;
	}

	/**
	 * Transforms change objects to be relayed to other users or Google's servers acting on their behalf
	 * @param mutations the mutation objects (insert, stylize, delete, recursive)
	 * @param params other parameters associated with the mutations; currently unused
	 * @return an encrypted set of objects, or the original objects if none remain after processing
	 * <p>
	 * Mutations representing a single delta corresponding to a user-entered change in content are comprised of an array of objects.
	 * Object types include index-based insertions and deletions and style applications.
	 * </p>
	 * @throws JSONException
	 * @throws ContentCipherException
	 */
	private JSONArray transformOutgoingMutations(JSONArray mutations, Map<String, String> params) throws JSONException,
			ContentCipherException {
		JSONArray origMutations = mutations;
		// Quote insertions that a later deletion undoes are removed first, so that only the
		// remaining inserts are encrypted. All three steps edit the same array in place.
		Context context = preprocessMutations(mutations, null);
		mutations = handleContext(mutations, context);
		mutations = processMutationsArray(mutations);
		if (mutations.length() == 0) {
			mutations = origMutations;
		}

		return mutations;
	}

	/**
	 * Processes change objects to be relayed
	 * @param mutations the mutation objects (insert, stylize, delete, recursive)
	 * @return an encrypted set of objects
	 */
	private JSONArray processMutationsArray(JSONArray mutations) throws JSONException {
		List<SeenPosition> seenPositions = new ArrayList<SeenPosition>();
		HashMap<Integer, MetaDataInsertStruct> metaDataQueue = new HashMap<Integer, MetaDataInsertStruct>();
		for (int i = 0; i < mutations.length(); i++) {
			JSONObject mutation = mutations.getJSONObject(i);
			String type = mutation.getString("ty");
			if (type.equals("mlti")) {// multiop mutation
				mutation.put("mts", processMutationsArray(mutation.getJSONArray("mts")));
			} else if (type.equals("is")) {// insert mutation
				int p = mutation.getInt("ibi");
				String content = mutation.getString("s");
				seenPositions.add(new SeenPosition(i, mutation.getInt("ibi")));

				String[] pair = bContentCipher.encryptAndSplit(content);
				String ciphertext = pair[0];

				String replacementInfo = "";
				if (content.contains("\n")) {
					// Each plaintext newline index gets '\n' in the ciphertext, so newline-based
					// styling still lines up. The ciphertext characters it overwrites are kept in
					// replacementInfo. The ciphertext must be at least as long as the plaintext at
					// those indices, or charAt throws.
					ReplacementPair rps[] = getReplacements('\n', content, ciphertext);
					ciphertext = replaceUsingIndicesInPairs(rps, '\n', ciphertext);
					replacementInfo = Arrays.toString(rps);
				}

				// retain newlines for styling
				mutation.put("s", ciphertext);
				// The queued metadata reads pair[1], then "&", then the newline replacements, or
				// nothing after the "&" when there were none. It is keyed by the insert's index in
				// this array.
				metaDataQueue.put(i, new MetaDataInsertStruct(pair[1] + "&" + replacementInfo, p));
			} else if (type.equals("ds")) {// delete mutation
				int startPos = mutation.getInt("si");

				SeenPosition temp = new SeenPosition(0, startPos);
				// SeenPosition equality compares position only, so this finds the first recorded
				// insert whose ibi equals the delete's si.
				int matchPos = seenPositions.indexOf(temp);
				if (matchPos >= 0) {
					int posOfInsert = seenPositions.get(matchPos).index;

					JSONObject matchingInsertion = mutations.getJSONObject(posOfInsert);
					// A typed-then-deleted insert is dropped only when it has no newline. Inserts
					// with newlines are kept and still encrypted.
					if (!matchingInsertion.getString("s").contains("\n")) {

						// The delete is removed before the insert. Since the insert was seen
						// earlier, its index is lower and is still valid after the first removal.
						mutations.remove(i);
						mutations.remove(posOfInsert);
						metaDataQueue.remove(posOfInsert);
						seenPositions.remove(matchPos);
						// the inserts recorded after the removed one move up by one
						HashMap<Integer, MetaDataInsertStruct> shiftedQueue = new HashMap<Integer, MetaDataInsertStruct>();
						for (Map.Entry<Integer, MetaDataInsertStruct> queued : metaDataQueue.entrySet()) {
							shiftedQueue.put(queued.getKey() > posOfInsert ? queued.getKey() - 1 : queued.getKey(), queued.getValue());
						}
						metaDataQueue = shiftedQueue;
						for (SeenPosition seen : seenPositions) {
							if (seen.index > posOfInsert) {
								seen.index--;
							}
						}
						if (posOfInsert < i) {
							// Two elements at or before i are gone, so after the loop's i++ the
							// element that followed the delete is visited next. For example, with
							// the insert at 2 and the delete at 5, i becomes 3 and then 4, where
							// the old element 6 now sits.
							i -= 2;
						}
					}
				}

			} else if (type.equals("as") && mutation.getString("st").equals("link")) {
				try {

					JSONObject specialMutation = mutation.getJSONObject("sm");
					JSONObject linkMutation = specialMutation.getJSONObject("lnks_link");

					String content = linkMutation.getString("ulnk_url");
					String ciphertext = bContentCipher.encryptNoSplit(content) + "&";

					// The encrypted URL, with "&" appended, is URL-encoded into the path of a
					// placeholder link, so the stored link target holds ciphertext.
					linkMutation.put("ulnk_url", "http://fake.domain.x/" + URLEncoder.encode(ciphertext, "UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Metadata is appended only after every mutation is handled. HashMap gives no particular
		// order among the queued entries.
		for (MetaDataInsertStruct m : metaDataQueue.values()) {
			addHiddenInformation(m.text, m.pos, mutations);
		}

		return mutations;
	}

	/**
	 * Appends meta-data information to the JSON array
	 * @param text text to be added as the set of mutations, namely a section containing metadata needed for decryption,
	 * followed by a deletion of the same range
	 * @param pos the position on which to insert the meta-data
	 * @param mutations the list of mutations corresponding to this change
	 */
	private void addHiddenInformation(String text, int pos, JSONArray mutations) {
		try {
			int len = text.length();

			// The text is placed between quotes without escaping. A quote or backslash in it makes
			// the parse fail, and that pair is only logged and skipped.
			mutations.put(mutations.length(),
					new JSONObject("{\"ty\":\"is\",\"ibi\":" + pos + ",\"s\":\"" + text + "\"}"));
			// The deletion covers exactly the inserted range, so the document is left unchanged.
			// For example, 10 characters at pos 4 give si 4 and ei 13.
			mutations.put(mutations.length(), new JSONObject("{\"ty\":\"ds\",\"si\":" + pos + ",\"ei\":" + (pos + len - 1)
					+ "}"));
		} catch (Exception e) {
			System.err.println("exception for input " + text + " : ");
			e.printStackTrace();
		}
	}

	/**
	 * Retrieves all pairs of (index, replacement) for all occurrences of a character
	 * @param toFind the character to look for in the plaintext
	 * @param plain plaintext
	 * @param cipher encrypted character sequence
	 * @return the index of each occurrence with the ciphertext character at that index
	 */
	private ReplacementPair[] getReplacements(char toFind, String plain, String cipher) {
		ArrayList<ReplacementPair> occurences = new ArrayList<ReplacementPair>(plain.length());
		for (int i = 0; i < plain.length(); i++) {
			if (plain.charAt(i) == toFind) {
				occurences.add(new ReplacementPair(i, cipher.charAt(i)));
			}
		}

		return occurences.toArray(new ReplacementPair[occurences.size()]);
	}

	/**
	 * Performs the newline substitutions
	 * @param replacements complete list of substitution pairs
	 * @param toRetain the character to write at each index
	 * @param text input text
	 * @return the transformed text
	 */
	private String replaceUsingIndicesInPairs(ReplacementPair[] replacements, char toRetain, String text) {
		StringBuilder builder = new StringBuilder(text);
		for (ReplacementPair pair : replacements) {
			builder.setCharAt(pair.index, toRetain);
		}

		return builder.toString();
	}

	private static int[] indicesFromString(String input) {
		// This parses a list in Arrays.toString form, for example "[3, 7]" into {3, 7}. "[]"
		// leaves one empty string, and parseInt throws.
		String[] strings = input.replace("[", "").replace("]", "").split(", ");
		int[] result = new int[strings.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = Integer.parseInt(strings[i]);
		}
		return result;
	}


	private Context preprocessMutations(JSONArray mutations, Context context) throws JSONException {
		JSONObject mutation = null;
		int quotePosition = 0;
		int quoteMutationIndex = 0;
		if (context == null) {
			context = new Context();
		}
		for (int i = 0; i < mutations.length(); i++) {

			mutation = mutations.getJSONObject(i);
			String type = mutation.getString("ty");
			if (type.equals("mlti")) {// multiop mutation
				// Nested multi-op mutations share one context, so a deletion can match a quote
				// insertion recorded at any depth.
				context = preprocessMutations(mutation.getJSONArray("mts"), context);
			}
			if (type.equals("is") && (mutation.getString("s").contains("'") || mutation.getString("s").contains("\""))) {

				quoteMutationIndex = i;
				quotePosition = mutation.getInt("ibi");

				context.entries.add(new ContextEntry(mutation, quotePosition, quoteMutationIndex, new QuoteMutationOp()));
			} else if (type.equals("ds")) {
				quotePosition = mutation.getInt("ei");
				// ContextEntry equality compares fixedIndex only, so a deletion whose ei equals a
				// recorded quote insertion's ibi marks that entry active. The deletion itself is
				// then dropped.
				int contextEntryPos = context.entries.indexOf(new ContextEntry(null, quotePosition, 0, null));
				if (contextEntryPos > -1) {
					ContextEntry contextEntry = context.entries.get(contextEntryPos);
					contextEntry.op.active = true;
					context.entries.set(contextEntryPos, contextEntry);
					mutations.remove(i);
					i--;
				}
			}
		}

		return context;
	}

	// removes the quote insertions recorded in the context that a deletion undid
	private JSONArray handleContext(JSONArray mutations, Context context) throws JSONException {
		for (ContextEntry entry : context.entries) {
			if (entry.op.active) {
				handleContextEntry(mutations, entry);
			}
		}
		return mutations;
	}


	private boolean handleContextEntry(JSONArray mutations, ContextEntry entry) throws JSONException {
		for (int i = 0; i < mutations.length(); i++) {
			JSONObject mutation = mutations.getJSONObject(i);
			String type = mutation.getString("ty");
			if (type.equals("mlti")) {// multiop mutation
				boolean done = handleContextEntry(mutation.getJSONArray("mts"), entry);
				if (done) {
					return true;
				}
			} else if (type.equals("is") && mutation.equals(entry.obj) && mutation.getInt("ibi") == entry.fixedIndex) {
				mutations.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * <p>
	 * Replaces the content of the first insertion with the reconstituted content of the document, and
	 * decrypts the link targets of matching link style applications.
	 * </p>
	 * @param mutations the mutation objects (insert, stylize, delete, recursive)
	 * @param transformation the transformation used to reconstitute the content
	 * @throws JSONException
	 * @throws TransformationException
	 */
	private void transformIncomingMutations(JSONArray mutations, Transformation<RevisionManager.Piece, RevisionManager.Piece> transformation)
			throws JSONException, TransformationException {

		for (int i = 0; i < mutations.length(); i++) {
			JSONObject mutation = mutations.getJSONObject(i);
			String type = mutation.getString("ty");
			if (type.equals("is")) {// insert mutation
				// Only the first insert receives the content, and it receives the whole document
				// as rebuilt by the revision manager.
				String body = revisionManager.reconstituteContent(transformation);
				mutation.put("s", body);
				break;
			}
		}

		SortedSet<RevisionManager.StyleApplication> styleApplications = revisionManager.getStyleApplications();
		if (styleApplications == null) {
			return;
		}
		StyleTransformation styleTransformer = new StyleTransformation(bContentCipher);

		for (RevisionManager.StyleApplication style : styleApplications) {
			for (int i = 0; i < mutations.length(); i++) {
				JSONObject mutation = mutations.getJSONObject(i);
				String type = mutation.getString("ty");
				if (type.equals("as") && mutation.getString("st").equals("link")) {
					try {
						String plaintext = styleTransformer.transform(style).getContent();

						// A link is matched to a style application by its start and public end.
						// Only the first matching link per style is rewritten.
						if (mutation.getInt("si") == style.start && mutation.getInt("ei") == style.getPublicEnd()) {

							JSONObject specialMutation = mutation.getJSONObject("sm");
							JSONObject linkMutation = specialMutation.getJSONObject("lnks_link");

							String content = linkMutation.getString("ulnk_url");
							// Without a '?', indexOf gives -1, so the whole URL is treated as
							// parameters and the prefix is empty.
							String parameterString = content.substring(content.indexOf('?') + 1);
							String beforeParameters = content.substring(0, content.indexOf('?') + 1);
							String[] params = parameterString.split("&");
							Map<String, String> paramMap = new LinkedHashMap<String, String>();
							for (String param : params) {
								String[] components = param.split("=");
								// Parameters without exactly one '=' are dropped. The plaintext is
								// then stored as "q", and the other parameters keep their order.
								if (components.length != 2) {
									continue;
								}
								paramMap.put(components[0], components[1]);
							}
							paramMap.put("q", URLEncoder.encode(plaintext, "UTF-8"));
							int initBufCapacity = paramMap.size() * 80;
							StringBuilder resultBuffer = new StringBuilder(initBufCapacity);
							for (Map.Entry<String, String> param : paramMap.entrySet()) {
								resultBuffer.append(param.getKey() + "=" + param.getValue() + "&");
							}
							if (paramMap.size() > 0) {
								resultBuffer.deleteCharAt(resultBuffer.length()-1);
							}

							linkMutation.put("ulnk_url", beforeParameters + resultBuffer.toString());
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Collection of pending operations
	 */
	private class Context {
		ArrayList<ContextEntry> entries = new ArrayList<ContextEntry>();

		public Context() {
		}
	}

	/**
	 * <p>
	 * Pending operation on a quote insertion at a fixed index.
	 * Entries are equal when their fixed indices are equal.
	 * </p>
	 */
	private class ContextEntry {
		int fixedIndex;
		int localIndex;
		Object obj;
		Operation op;

		public ContextEntry(Object object, int quotePosition, int quoteMutationIndex, Operation operation) {
			this.obj = object;
			this.fixedIndex = quotePosition;
			this.localIndex = quoteMutationIndex;
			this.op = operation;
		}

		public boolean equals(Object other) {
			if (((ContextEntry) other).fixedIndex == this.fixedIndex) {
				return true;
			} else {
				return false;
			}
		}

		public String toString() {
			return ("object=" + obj + ";fixedIndex=" + fixedIndex + ";localIndex=" + localIndex + ";op=" + op);
		}
	}

	/**
	 * Base class for type-specific operations
	 */
	private class Operation {
		public static final String OP_NULL = "OP_NULL";
		public static final String QUOTE_MUTATION = "QUOTE_MUTATION";

		String type;
		/**
		 * Set by preprocessMutations when a later deletion undoes the recorded insertion.
		 */
		public boolean active = false;

		public Operation() {
			type = OP_NULL;
		}

		public String toString() {
			return ("Op  : type=" + type + " ; active = " + active);
		}
	}


	private class QuoteMutationOp extends Operation {
		public QuoteMutationOp() {
			type = QUOTE_MUTATION;
		}
	}

	/**
	 * Result of recursive bind data handling: whether a change was made, and the resulting body
	 */
	private class RecursionReturnStruct {
		public boolean changeMade;
		public String body;

		public RecursionReturnStruct(boolean changed, String bodyText) {
			this.changeMade = changed;
			this.body = bodyText;
		}
	}

	/**
	 * helper class for meta-data transformations
	 */
	private class SeenPosition {
		public int index;
		public int position;

		public SeenPosition(int i, int p) {
			index = i;
			position = p;
		}

		public boolean equals(Object other) {
			if (position == ((SeenPosition) other).position) {
				return true;
			} else {
				return false;
			}
		}

		public int compareTo(SeenPosition other) {
			// This orders by descending position.
			return other.position - this.position;
		}
	}

	/**
	 * helper struct
	 */
	private class MetaDataInsertStruct {
		public String text;
		public int pos;

		public MetaDataInsertStruct(String s, int p) {
			this.text = s;
			this.pos = p;
		}
	}

}
