/*
 * Keeps a local KeyChain in step with a copy on a remote service, addressed by the SHA-256 hex of
 * the chain name. createKeyChain fetches a chain's UUID with a GET and checks its MAC before
 * building a local chain. sync() runs a POST exchange on one connection: it requests a sync from
 * the last synchronized version, answers the server's challenge with an HMAC, then merges the
 * server's revision locally and sends the local changes back. The version the server acknowledges
 * becomes the base for the next sync.
 */
package com.solmenia.cipherdocs.keychain;

import com.solmenia.cipherdocs.gdocs.client.HTTPConnectionWrapper;
import com.solmenia.cipherdocs.protocols.Response;
import com.solmenia.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.security.Key;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides synchronization services for KeyChain objects.
 */
public class Synchronizer {
	
	private static final String DIGEST_ALGORITHM = "SHA-256";

	// State
	private URI serviceURI;
	private KeyChain localChain;
	/**
	 * Base version sent in each sync request. It is replaced only when the server acknowledges the
	 * uploaded changes.
	 */
	private long synchedVersionNo;
	/**
	 * HMAC-SHA256 keyed with the auth key, reused for every challenge.
	 */
	private Mac serverAuthMac;
	/**
	 * Lowercase hex SHA-256 of the chain name, so the URL carries the hash and not the name.
	 */
	private String chainHandle;
	
	/**
	 * Creates an instance of the Synchronizer class.
	 * 
	 * @param authKey The key for authenticating with the server.
	 */
	public Synchronizer(URI serviceURI, String chainName, Key authKey, 
			KeyChain localChain, long synchedVersionNo) {

		this.serviceURI = serviceURI;
		this.localChain = localChain;
		this.synchedVersionNo = synchedVersionNo;
		
		try
		{
			// Digest or MAC setup failures become an InternalError that carries only the message.
			this.chainHandle = deriveChainHandle(chainName);
			this.serverAuthMac = getInitializedMac(authKey); 
		}
		catch(Exception ex)
		{
			//rethrow Exception
			throw new InternalError(ex.getMessage());
		}
	}
	
	public long getSynchedVersionNo() {
		return this.synchedVersionNo;
	}
	
	public KeyChain getKeyChain() {
		return this.localChain;
	}
	
	public static KeyChain createKeyChain(URI serviceURI, String chainName, String masterPassword) throws IOException{
		SimpleKeyChain chain = null;
		HTTPConnectionWrapper conn = new HTTPConnectionWrapper("");
		
		try
		{
			// Uses the same hashing as sync(), so both calls address the same resource.
			String chainHandle = deriveChainHandle(chainName);
			URI synchURI = new URI(serviceURI.toString() + '/' + chainHandle);
			
			Response response = conn.sendRequest("GET", synchURI, null,new HashMap<String,String>());
			// A 404 means the server holds no chain for this name, which reaches the caller as
			// null.
			if(response.getStatus()==404){
				conn.disconnect();
				return null;
			}
			else if(response.getStatus()!=200){
				throw new IOException("Sync request unsuccessful." + extractError(response.getBody()));
			}
			
			String respJson = new String(response.getBody(), "UTF-8");
			JSONObject serverRespObj = new JSONObject(respJson);
			
			// Chain UUID
			String uuidStr = serverRespObj.getString("uuid");
			byte[] uuid = Base64.decode(uuidStr);
			
			// MAC over the UUID
			String uuidMacStr = serverRespObj.getString("uuid_mac");
			// The tag is recomputed from the master password and the UUID, then compared with
			// MessageDigest.isEqual. Any mismatch aborts before a chain is created.
			if(!MessageDigest.isEqual(AuthUtils.computeUUIDAuthTag(masterPassword, uuid), Base64.decode(uuidMacStr))){
				throw new IOException("Chain UUID failed authentication");
			}
			
			chain = new SimpleKeyChain(masterPassword,uuid); 
		}
		catch(Exception ex)
		{
			//rethrow Exception
			throw new IOException(ex.getMessage());
		}finally{
			conn.disconnect();
		}
		
		return chain; 
	}

	public boolean sync() throws IOException, AuthenticationException {

		boolean isSuccess = false;
		HTTPConnectionWrapper conn = new HTTPConnectionWrapper("");

		try
		{
			URI synchURI = new URI(serviceURI.toString() + '/' + chainHandle);
			
			JSONObject clientReqObj = new JSONObject();
			// The base version tells the server which revisions the client already has.
			clientReqObj.put("ty", "req_sync");
			clientReqObj.put("base_version_no", synchedVersionNo);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/json");
			
			Response response = sendObject(conn, synchURI, clientReqObj, headers);
			// A 409 means the remote chain is locked. It returns false instead of throwing, so
			// callers see an unsuccessful sync.
			if(response.getStatus() == 409){
				// Remote keychain is locked
				System.err.println("remote keychain is locked, cannot sync");
				conn.disconnect();
				return false;
			}
			else if(response.getStatus() != 200){
				throw new IOException("Sync request unsuccessful." + extractError(response.getBody()) + 
						"\nDetailed error: " + response);
			}
			
			String respJson = new String(response.getBody(), "UTF-8");
			JSONObject serverRespObj = new JSONObject(respJson);
			
			String uuidStr = serverRespObj.getString("uuid");
			Base64.decode(uuidStr);
			
			// Authenticate
			String authChallenge = serverRespObj.getString("challenge");
			// The answer is the Base64 HMAC-SHA256 of the challenge's UTF-8 bytes.
			String authResponse = generateChallengeResponse(authChallenge);
			
			JSONObject clientRespObj = new JSONObject();
			clientRespObj.put("ty", "auth_response");
			clientRespObj.put("response", authResponse);
			
			response = sendObject(conn, synchURI, clientRespObj, headers);
			// A 401 gets its own exception type, so wrong credentials can be told apart from
			// network or protocol failures.
			if(response.getStatus() == 401){
				throw new AuthenticationException("Authentication failed with supplied credentials");
			}
			else if(response.getStatus() != 200){
				throw new IOException("Sync unsuccessful." + extractError(response.getBody()));
			}
			
			respJson = new String(response.getBody(), "UTF-8");
			serverRespObj = new JSONObject(respJson);
			String type = serverRespObj.getString("ty");
			
			// Any other reply type skips the merge, and sync() returns false.
			if(type.equals("changes")){
				JSONObject revObj = serverRespObj.getJSONObject("rev");
				Revision rev = decodeRevision(revObj);
				
				// The server's revision must start at the synced version. For example, a base of 7
				// with a revision starting at 5 aborts the sync before the local chain is touched.
				if(rev.getStartVersionNo() != synchedVersionNo){
					throw new Exception("Version number mismatch with synched version number"); 
				}
				
				KeyChain.Synchronization synch = localChain.sync(rev);
				
				clientRespObj = new JSONObject();
				clientRespObj.put("ty", "changes");
				Revision localChanges = synch.getChanges();
				clientRespObj.put("rev", encodeRevision(localChanges));
				response = sendObject(conn, synchURI, clientRespObj, headers);
				
				// Only an accepted upload advances the version and finalizes the merge. Any other
				// status leaves both unchanged and returns false.
				if(response.getStatus() == 200){
					// Accept/Acknowledge response
					respJson = new String(response.getBody(), "UTF-8");
					serverRespObj = new JSONObject(respJson);
					synchedVersionNo = serverRespObj.getLong("sync_version_no");
					synch.finalize();
					isSuccess = true;
				}
			}
		}catch(AuthenticationException e){
			throw e;
		}catch(Exception e){
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}finally{
			conn.disconnect();
		}

		return isSuccess;
	}

	private static String deriveChainHandle(String chainName) throws Exception
	{
		// Any name yields 64 hex characters, from the 32 digest bytes.
		MessageDigest digest = MessageDigest.getInstance(DIGEST_ALGORITHM);
		digest.update(chainName.getBytes("UTF-8"));
		return new String(Hex.encodeHex(digest.digest()));
	}
	
	/**
	 * Maps JSON base_version_no and end_version_no to the revision's start and end. Each op's data
	 * field is Base64-decoded into raw bytes.
	 */
	private static Revision decodeRevision(JSONObject respJSON) throws Exception {
		long startVersionNo = respJSON.getLong("base_version_no");
		long endVersionNo = respJSON.getLong("end_version_no");
		
		JSONArray opsJSONArray = respJSON.getJSONArray("ops");
		Revision.Operation[] ops = new Revision.Operation[opsJSONArray.length()];
		
		for(int i = 0; i < opsJSONArray.length(); i++){
			JSONObject opJSON = opsJSONArray.getJSONObject(i);
			int type = opJSON.getInt("type");
			byte[] opData = Base64.decode(opJSON.getString("data"));
			ops[i] = new Revision.Operation(type, opData);
		}
		
		return new Revision(startVersionNo, endVersionNo, ops);
	}
	
	/**
	 * Inverse of decodeRevision, using the same JSON keys.
	 */
	private static JSONObject encodeRevision(Revision rev) throws Exception {
		JSONObject jsonRev = new JSONObject();
		jsonRev.put("base_version_no", rev.getStartVersionNo());
		jsonRev.put("end_version_no", rev.getEndVersionNo());
		
		JSONArray jsonOps = new JSONArray();
		Revision.Operation[] ops = rev.getOperations();
		for(int i = 0; i < ops.length; i++){
			JSONObject jsonOp = new JSONObject();
			Revision.Operation op = ops[i];
			jsonOp.put("type", op.getType());
			jsonOp.put("data", Base64.encode(op.getEncoded()));
			jsonOps.put(jsonOp);
		}
		
		jsonRev.put("ops", jsonOps);
		
		return jsonRev;
	}

	private static Mac getInitializedMac(Key key) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(key);
		return mac;
	}

	/**
	 * Returns "" unless the trimmed body is a JSON object with an "error" field. For
	 * {"error":"locked"} it returns "locked".
	 */
	private static String extractError(byte[] data) throws Exception {
		String str = new String(data, "UTF-8").trim();
		String errMsg = "";
		if(str.startsWith("{")){
			JSONObject errObj = new JSONObject(str);
			if(errObj.has("error"))
				errMsg = errObj.getString("error");
		}
		return errMsg;
	}

	private String generateChallengeResponse(String challenge) throws Exception {
		// The one Mac instance is shared across calls, so it is reset before each challenge.
		serverAuthMac.reset();
		byte[] respBytes = serverAuthMac.doFinal(challenge.getBytes("UTF-8"));
		return Base64.encode(respBytes);
	}
	
	private static Response sendObject(HTTPConnectionWrapper conn, URI synchURI, JSONObject obj, Map<String, String> headers) throws IOException {
		
		byte[] clientRespContent = obj.toString().getBytes("UTF-8");
		
		return conn.sendRequest("POST", synchURI, clientRespContent, headers);
		
		
	}
	
	/**
	 * Within this class it is thrown only for a 401 reply to the challenge response.
	 */
	public static class AuthenticationException extends Exception {

		public AuthenticationException(String msg){
			super(msg);
		}

		public AuthenticationException(Throwable t){
			super(t);
		}
	}
}
