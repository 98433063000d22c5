package com.solmenia.cipherdocs.gdocs;

import com.solmenia.cipherdocs.gdocs.client.Mutation;
import com.solmenia.cipherdocs.gdocs.revisions.Revision;
import com.solmenia.cipherdocs.gdocs.revisions.RevisionSyncAgent;
import com.solmenia.cipherdocs.gdocs.security.BlockContentCipher;
import com.solmenia.cipherdocs.gdocs.security.CipherTransformation;
import com.solmenia.cipherdocs.gdocs.security.ContentCipherException;
import com.solmenia.cipherdocs.protocols.Request;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects length-prefixed bind chunks from a stream and rewrites each chunk's revisions from
 * other sessions through the content cipher.
 */
public class BindRequestHandler implements Runnable {

	private List<String> bindChunks;
	private String bufferedBody;
	private String sid;
	private BlockContentCipher bContentCipher;
	public static final int NOTHING = 0;
	public static final int VALIDATE = 1;
	public static final int PROCESS = 2;
	public int currMessage;
	
	public BindRequestHandler(String session_id, Key k) {
		this.bContentCipher = new BlockContentCipher(k.getEncoded());
		this.sid = session_id;
		this.bufferedBody = "";
	}

	@Override
	public synchronized void run() {
		 // The switch below runs only when the wait is interrupted. A notify returns normally and
		 // run ends without acting.
		 currMessage = NOTHING; 
		 
		 try {
			wait();
		 } catch (InterruptedException e) {
			System.err.println("woke up");
			 
			switch ( currMessage )
			{
			 
			case VALIDATE: 
				this.validateChunk("some text goes here"); 
				break; 
				
			}
		 }
	}
	
	/**
	 * Each packet is a decimal length, a newline, and then data. For example, "4\n[1]\n" yields
	 * the chunk "\n[1]" and an empty remainder. The length counts the newline plus three
	 * characters, and one more character is skipped after them. A partial packet makes substring
	 * throw, the method returns false, and the unread tail stays in bufferedBody. Chunks already
	 * added are kept.
	 */
	public boolean validateChunk ( String newPortion ) {

		
		// First, append newChunk to previous data. If this contains a whole row, process it into requests, 
		// otherwise store it in temp storage.
		
		// TODO: A bind request contains two slices. The parsing method to be employed is readily available 
		// TODO: in the Sync agent. 
		
		String body = "";
		
		// TODO: This isn't needed. It's more efficient to parse the http header
		if ( bufferedBody.equalsIgnoreCase("") )
			body = newPortion;
		else
			body = bufferedBody.concat(newPortion);
		
		bufferedBody = body;
		
		//Validate 
		
		if ( (bindChunks == null) || bindChunks.isEmpty() ){
			// Chunks are kept across calls until processBindRequest clears them.
			bindChunks = new LinkedList<String> ();
		}
		
		try {
			
			// TODO: All stream processing code must ensure to not miss data and therefore reset the state
			// and throw exceptions at the first indication of an error. 
			
			int endOfLengthPos = body.indexOf('\n');
			
			// Extract all complete chunks present and reconstruct and invalid packet
			while(endOfLengthPos != -1) {
				// Extract packet size from the beginning of the packet
				int lengthOfJSONBody = Integer.parseInt(body.substring(0, endOfLengthPos));
				
				String JSONbody = body.substring(endOfLengthPos, endOfLengthPos + lengthOfJSONBody);
				bindChunks.add(JSONbody);
				
				body = body.substring(endOfLengthPos + lengthOfJSONBody + 1);
				// The buffer is advanced after each complete packet, so a failure on a later
				// packet keeps only the unread part.
				bufferedBody = body;
				// Extract next packet size if it available
				endOfLengthPos = body.indexOf('\n');
			}
			
			bufferedBody = body;
			return true;
		}
		catch (Exception e) {
			System.err.println("full chunk not available yet, buffering and waiting.. " + e.getMessage());
			return false;
		}
		
		
	}
	
	/**
	 * Reframes each chunk as length, newline, data and newline, which is the same form
	 * validateChunk reads. If anything throws, the result is null and the buffered chunks are left
	 * in place.
	 */
	private Request processBindRequest ( Request request ) {

		try {
			
			// Encrypt each one in temp storage, and send the new request out. //
			
			String newBody = "";
			
			for ( String chunk : bindChunks) {
				
				System.err.println (request);
				
				RecursionReturnStruct save = handleBindData(chunk);
				
				String newContents = save.body + "\n";
				
				// Prefix each transformed chunk with its length
				newBody = newBody.concat(String.valueOf(newContents.length()) + "\n" + newContents);
			}
			
			bindChunks.clear();
			
			// Create a new request
			request.setBody(newBody.getBytes("UTF-8"));
			
			return request;
			
		} catch ( Exception e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	/**
	 * changeMade tells the caller whether to replace the nested array with body.
	 */
	private class RecursionReturnStruct{
		
		public boolean changeMade;
		public String body;
		
		public RecursionReturnStruct(boolean b, String s)
		{	
			this.changeMade = b;
			this.body = s;
		}
	}
	
	/**
	 * Walks the array recursively. Elements that are neither arrays nor objects, and objects
	 * lacking either "mutations" or "sid", are left as they are.
	 */
	private RecursionReturnStruct handleBindData(String JSONbody) throws JSONException, ContentCipherException, UnsupportedEncodingException {
		
		JSONArray bindContents = new JSONArray (JSONbody);
		boolean changeMade = false;
		
		for ( int i = 0; i < bindContents.length(); i++ ) {
			
			JSONArray bindArray = null;
			
			try {
				
				bindArray = bindContents.getJSONArray(i);
				
			} catch (Exception e ){
				bindArray = null;
			}
			
			if ( bindArray != null ) {

				// Nested array, process it recursively
				
				RecursionReturnStruct newBody = handleBindData(bindArray.toString());
				
					if ( newBody.changeMade )
					{
						bindContents.put(i, new JSONArray(newBody.body));
						changeMade = true;
					}
				
			} else {
				
				JSONObject revisionObj = null;
				
				try {
					revisionObj = bindContents.getJSONObject(i);
				} catch ( Exception e ) {
					continue;
				}
				
				if ( revisionObj.has("mutations") && revisionObj.has("sid")) {
					
				try {
					
					String bindSid = "";
					
					boolean notNullSession = false;
					
					// A missing sid, a sid that is not a string, or the text "null" in any case
					// all mean no usable sid. The throw only routes control into the catch.
					try {
						bindSid = revisionObj.getString("sid");
						notNullSession = !(bindSid.equalsIgnoreCase("null"));
						
						if(!notNullSession) {
							throw new Exception();
						}
					} catch(Exception e) {
						/* No usable sid: drop the entry if it carries a "spellcheck" mutation. */
						
						try {
							JSONArray mutations = revisionObj.getJSONArray("mutations");
							JSONObject mutation;
							
							for(int j = 0; j < mutations.length(); j++) {
								mutation = mutations.getJSONObject(j);
								
								if(mutation.has("st") && mutation.getString("st").equalsIgnoreCase("spellcheck")) {
									// Removing an element shifts later indices, so the method
									// returns right away. At most one spellcheck entry per array
									// is removed per call.
									bindContents.remove(i);
									return new RecursionReturnStruct (true, bindContents.toString());
								}
							}
						} catch(Exception e2) {
							e2.printStackTrace();
							return new RecursionReturnStruct (false, bindContents.toString());
						}
					}
					
					final String thisSid = sid;
					
					// Revisions from this handler's own session are left untouched. Only other
					// sessions' revisions are decrypted.
					boolean notSameSession = !(bindSid.equalsIgnoreCase(thisSid));

					// FIXME: this needs to look much neater, as in there needs to be (much) less code between encrypted requests
					if ( notNullSession && notSameSession ) {
					
						// This is a revision with encrypted operations, with a sid that is not the same
						// TODO: This also happens when a client joins an already active document
						System.err.println("This is a revision, tranforming mutations");
						
						Map<String, String> paramMap = new LinkedHashMap<String, String> ();
						
						paramMap.put("sid", bindSid);
						
						// TODO: Is this correct? Shouldn't the bind request give us the information as to what revision it is the diff from
						paramMap.put("rev", String.valueOf(revisionObj.getInt("rev")-1));
						
						JSONArray mutations = revisionObj.getJSONArray("mutations");
						
						List<Mutation> transformedMutations = transformBindMutations(mutations, paramMap);
						
						// This relies on the list's string form being valid JSON array text.
						mutations = new JSONArray(transformedMutations.toString());
						
						System.err.println("new mutations are " + mutations.toString());
						
						// after updating the mutations, put them in the gdoc message.
						// TODO: does this affect the surrounding structures?
						
						revisionObj.put("mutations", mutations);
						bindContents.put(i, revisionObj);
								
						changeMade = true;
								
						 
					}
						
				} catch ( Exception e) {
					// Any failure on one revision fails the whole chunk.
					throw new ContentCipherException("revision not decrypted: " + e.getMessage());
				}
			
				}
				
			}
				
		} 
		
		// TODO: Reorganise this part to make it more sensible
		
		return new RecursionReturnStruct(changeMade, bindContents.toString());

		
	}

	/**
	 * The "rev" entry must parse as an int, or this throws NumberFormatException.
	 */
	private List<Mutation> transformBindMutations(
			JSONArray mutations,
			Map<String, String> mapParams 
			) throws Exception {
		
		int revNo = Integer.parseInt(mapParams.get("rev"));

		List<Mutation> mts = RevisionSyncAgent.JSONMutationsToList(mutations);

		// TODO: Find a substitute for the varibles the constructor needed
		Revision rev = new Revision("", mapParams.get("sid"), revNo, -1, mts);
		
		// Keep only the interesting contents;
		rev.categoriseMutations();
		
		// use the transformation object
		CipherTransformation docTransform = new CipherTransformation(this.bContentCipher, "");
		
		return (docTransform.transformationalDecrypt(rev) );

	}
	
}
