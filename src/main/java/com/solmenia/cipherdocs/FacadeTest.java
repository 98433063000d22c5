/*
 * Manual harness that drives a PluginFacade and related classes by hand rather than through a test
 * runner. Construction runs setUp, which initialises the facade, then blocks on standard input for
 * the keystore password and fails if the key chain will not unlock. main then replays a recorded
 * exchange: a raw request from the file requests and a body from the file response go through
 * processResponse. The static and other instance methods separately exercise key-store sync,
 * cipher policy limits, share requests and a content cipher round trip.
 */
package com.solmenia.cipherdocs;

import com.solmenia.cipherdocs.gdocs.client.HTTPConnectionWrapper;
import com.solmenia.cipherdocs.gdocs.security.BlockContentCipher;
import com.solmenia.cipherdocs.keychain.SimpleSyncedKeyStore;
import com.solmenia.cipherdocs.protocols.Request;
import com.solmenia.cipherdocs.protocols.RequestSpec;
import com.solmenia.cipherdocs.protocols.Response;
import com.solmenia.cipherdocs.protocols.ResponseSpec;
import com.solmenia.util.EncodingHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;

public class FacadeTest {

	/**
	 * Set up in setUp and used by testProcessRequest and testProcessResponse; testSharing builds
	 * its own instance.
	 */
	private PluginFacade facade;

	public FacadeTest() throws Exception {
		setUp();
	}

	public void setUp() throws Exception {
		facade = new PluginFacade();
		// The log location comes from the system property read here when it is set, else the fixed
		// file URI; the user-agent string is passed as is.
		facade.init("Mozilla/5.0 (Windows NT 6.1; rv:8.0) Gecko/20100101 Firefox/8.0",
				System.getProperty("com.solmenia.cipherdocs.FacadeTest.log", "file:///D:/Documents/workspace/Solmenia/cipherdocs.log"));
		Scanner s1 = new Scanner(System.in);
		System.err.print("enter keystore password: ");
		String pass = s1.nextLine();

		// A failed unlock aborts construction, so no FacadeTest exists without an unlocked key
		// chain.
		if (!facade.unlockKeyChain(pass))
			throw new Exception("Unable to open keychain");
		System.out.println("done setup");
	}

	public void tearDown() {
		facade = null;
	}

	public static void main(String[] args) {
		try {
			// Construction blocks on the password prompt before the recorded response is replayed;
			// any failure is only printed.
			System.out.println(new FacadeTest().testProcessResponse());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void stressTestKeyHub() {
	}

	public static void testKeyChainSync() {

		String file = "cipherDocsSyncedKS.ks";
		String user = "tester@mail.example";
		String pass = "<password>";
		long version = 12;
		// Opens the store from a local file for this user, password and version; the added entry
		// is then saved locally before sync is called, the same add, save, sync order
		// AbstractSession.addDocument uses.
		SimpleSyncedKeyStore s = SimpleSyncedKeyStore.createFromLocalFile(file, user, pass, version);
		System.err.println(Arrays.toString(s.getUUID()));

		s.addKey("testingKey5", new SecretKeySpec(new byte[32], "AES"));
		s.save();
		s.sync();
		System.err.println("version = " + s.keyChain.getVersion());
	}

	public static void testPolicyStrength() throws Exception {

		// The JCE reports the largest AES key length the installed policy allows; 256 or more
		// means nothing is copied.
		int maxKeyLen = Cipher.getMaxAllowedKeyLength("AES");

		if (maxKeyLen >= 256) {
			System.err.println("no change to policy needed");
			return;
		} else {
			System.err.println("policy too strict, changing");
		}

		String jreHome = System.getProperty("java.home");
		String sep = File.separator;

		// Replaces both policy jars in the running JRE's lib/security directory with copies from
		// the relative unlimitedPolicy folder; this needs write access there.
		copyFile(new File("unlimitedPolicy" + sep + "local_policy.jar"),
				new File(jreHome + sep + "lib" + sep + "security" + sep + "local_policy.jar"));
		copyFile(new File("unlimitedPolicy" + sep + "US_export_policy.jar"),
				new File(jreHome + sep + "lib" + sep + "security" + sep + "US_export_policy.jar"));

	}

	private static void copyFile(File sourceFile, File destFile) throws IOException {
		// A missing source is not an error: the copy is skipped without notice.
		if (!sourceFile.exists()) {
			return;
		}
		if (!destFile.exists()) {
			destFile.createNewFile();
		}
		// FileOutputStream truncates the destination, and transferFrom writes from position 0 up
		// to source.size() bytes; try-with-resources closes both channels, and closing a channel
		// closes its stream.
		try (FileChannel source = new FileInputStream(sourceFile).getChannel();
				FileChannel destination = new FileOutputStream(destFile).getChannel()) {
			destination.transferFrom(source, 0, source.size());
		}

	}

	public void testSavingProxySettings() {
	}

	public void testProcessRequest(String uri, String method, String contentType, String body, String cookie)
			throws Exception {
		URI requestURI = new URI(uri);
		String[] requestPathPieces = requestURI.getPath().split("/");
		String requestPath = requestPathPieces[requestPathPieces.length - 1];
		if (requestPath.equals("mutate")) {
			facade.processRequest(uri, method, contentType, body, cookie);
		} else if (requestPath.equals("bind")) {
			facade.processRequest(uri, method, contentType, body, cookie);
		} else if (requestPath.equals("spreadsheet")) {
			// nothing to do for spreadsheet requests
		} else if (requestPath.equals("commonshare")) {
			// Share requests bypass the facade and go to the key-sharing handler below with the
			// raw form body.
			testSharingRequest(requestPath, body);
		} else {
			// Any other segment is rejected, so each new endpoint needs its own branch here.
			throw new Exception("Unknown service request path: " + requestPath);
		}
	}

	public void testSharingRequest(String requestPath, String body) throws Exception {
		try {
			// The body is parsed as form-encoded parameters; both itemIds and notificationInfo
			// must be present, or the request is rejected.
			Map<String, String> params = EncodingHelper.extractQueryParameters(body);
			if (params == null || !params.containsKey("itemIds") || !params.containsKey("notificationInfo")) {
				throw new Exception(requestPath + " POST request not in expected format: " + body);
			}
			String documentID = params.get("itemIds");
			// notificationInfo arrives percent-encoded and must decode to a JSON object with a
			// recipient field; JSONObject.get throws if that field is absent.
			JSONObject notificationInfo = new JSONObject(URLDecoder.decode(params.get("notificationInfo"), "UTF-8"));
			// The share slot is the SHA-256 of the document ID followed by the recipient text in
			// UTF-8: 32 bytes, hex-encoded to 64 characters for the path under the base server URI
			// taken from a system property.
			String keyEntry = documentID + notificationInfo.get("recipient").toString();
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(keyEntry.getBytes("UTF-8"));
			byte[] hashedEntry = digest.digest();
			URI shareURI = new URI(System.getProperty("com.solmenia.cipherdocs.baseServerURI") + "/share/"
					+ new String(Hex.encodeHex(hashedEntry)));
			HTTPConnectionWrapper conn = new HTTPConnectionWrapper("");
			// The same 32 raw hash bytes are the PUT body, sent with no extra headers; only status
			// 200 counts as success.
			Response response = conn.sendRequest("PUT", shareURI, hashedEntry, new HashMap<String, String>());
			if (response.getStatus() != 200) {
				throw new Exception("Keysharing PUT request was unsuccessful: " + response.getStatus());
			}
		} catch (Exception e) {
			System.err.println("SharingRequest failed due to exception:");
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
	}

	public void testProcessRequests() throws Exception {
	}

	public String testProcessResponse() {
		// Replays a captured exchange from two files in the working directory: requests holds one
		// raw HTTP request, and response holds the response body.
		try (FileInputStream fis = new FileInputStream(new File("requests"));
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
			Properties properties = new Properties();
			// readRequest copies any Cookie header into properties; an empty requests file makes
			// it return null, and the method then ends in the catch and returns null.
			Request req = readRequest(reader, properties);

			new ResponseSpec(req, 200, "application/x-www-form-urlencoded;charset=utf-8",
					new String(readFile("response")).getBytes());
			// readFile decodes the response file with the platform charset; the cookie is null
			// when the request had none.
			String r = facade.processResponse(req.getURI().toString(), new String(readFile("response")),
					(String) properties.get("Cookie"));
			facade.notifyDocumentClose("http://www." + req.getURI());
			return r;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void testSharing() {
		// Uses a fresh facade, not the one from setUp, unlocked with a fixed password; the share
		// URL and its form body carry the same parameters in different orders.
		PluginFacade pfacade = new PluginFacade();

		pfacade.unlockKeyChain("<password>");

		pfacade.processSharingRequest("https://docs.google.com/commonshare?app=2&authuser=0&clientUser=00000000000000000000&confirmed=false&foreignService=explorer&hl=en_US&itemIds=1CVRjAnBYSDlNZuPhQKv4MKJaXiZznKldOIB7ZkKz7_w&notificationInfo=%7B%22messageType%22%3A%22invite%22%2C%22recipient%22%3A%22%5C%22Test%20Cip%3Cher%20Do%3Ecs%5C%22%20%3Ctester%40mail.example%3E%2C%22%2C%22optionValues%22%3A%7B%22ccMe%22%3Afalse%2C%22pasteInEmail%22%3Afalse%7D%7D&requestType=invite&role=30&sendEmail=false&shareProtocolVersion=2&shareService=explorer&subapp=10&token=YOUR_TOKEN&ui=3",
				"hl=en_US&token=YOUR_TOKEN&subapp=10&ui=3&app=2&shareService=explorer&authuser=0&clientUser=00000000000000000000&foreignService=explorer&requestType=invite&itemIds=1CVRjAnBYSDlNZuPhQKv4MKJaXiZznKldOIB7ZkKz7_w&confirmed=false&shareProtocolVersion=2&role=30&sendEmail=false&notificationInfo=%7B%22messageType%22%3A%22invite%22%2C%22recipient%22%3A%22%5C%22Test%20Cip%3Cher%20Do%3Ecs%5C%22%20%3Ctester%40mail.example%3E%2C%22%2C%22optionValues%22%3A%7B%22ccMe%22%3Afalse%2C%22pasteInEmail%22%3Afalse%7D%7D");
	}

	public void testCrypto() throws Exception {
		// A 256-bit AES key from the provider registered as BC; getInstance throws if that
		// provider is not installed.
		KeyGenerator keygen = KeyGenerator.getInstance("AES", "BC");
		SecureRandom random = new SecureRandom();
		keygen.init(256, random);
		SecretKey symmetricDocumentKey = keygen.generateKey();

		/* Crypto TEST */
		Scanner s = new Scanner(System.in);
		String plaintext;
		// Loops until standard input runs out, when nextLine throws; each line is encrypted, split
		// for transport, put back together and decrypted with the same key.
		while (true) {
			System.err.println("Input : ");
			plaintext = s.nextLine();

			BlockContentCipher cipher = new BlockContentCipher(symmetricDocumentKey.getEncoded());

			// encrypt returns the ciphertext in slot 0 and the IV in slot 1.
			String[] tuple = cipher.encrypt(plaintext);
			String ciphertext = tuple[0];
			String iv = tuple[1];

			int n = plaintext.length();
			// The first n ciphertext characters, where n is the plaintext length, become the
			// visible part, and the rest plus * plus the IV is hidden. For plaintext hi,
			// ciphertext ABCDEFGH and IV XYZ, visible is AB and hidden is CDEFGH*XYZ. The
			// ciphertext must be at least as long as the plaintext.
			String visible = ciphertext.substring(0, n);

			JSONObject obj = new JSONObject();
			obj.put("visibleInsert", visible);
			String hidden = ciphertext.substring(n, ciphertext.length()) + "*" + iv;
			obj.put("hiddenInsert", hidden);

			String transport = obj.toString();
			System.err.println(transport);

			JSONObject recObj = new JSONObject(transport);
			String recVisible = recObj.getString("visibleInsert");
			String recHidden = recObj.getString("hiddenInsert");
			// Reassembly splits at the first *, so the ciphertext tail must not contain *; the IV
			// may, because everything after the first * is taken as the IV.
			String recCiphertext = recVisible + recHidden.substring(0, recHidden.indexOf('*'));
			String recIV = recHidden.substring(recHidden.indexOf('*') + 1, recHidden.length());

			String deciphered = cipher.decrypt(recCiphertext, recIV);
			System.err.println("deciphered plaintext = " + deciphered);
		}

	}

	/**
	 * Raised by readRequest for a request line with fewer than two tokens, or a header line
	 * without a colon.
	 */
	private final static class MalformedRequestException extends Exception {

		public MalformedRequestException(String message) {
			super(message);
		}
	}

	/**
	 * Raised by readRequest when the method is neither GET nor POST; the message is the method
	 * token.
	 */
	private final static class UnsupportedMethodException extends Exception {

		public UnsupportedMethodException(String message) {
			super(message);
		}
	}

	/**
	 * Parses one HTTP-style request from text: optional blank lines, a request line, header lines
	 * up to a blank line, then a single body line for POST. Returns null when only blank lines or
	 * nothing remain.
	 */
	private static Request readRequest(BufferedReader reader, Properties properties)
			throws IOException, MalformedRequestException, UnsupportedMethodException, URISyntaxException {

		String line = reader.readLine();
		System.out.println("line = " + line);
		while (line != null && line.isEmpty()) {
			line = reader.readLine();
			System.out.println("line = " + line);
		}
		if (line == null) {
			return null;
		}
		// Tokens split on runs of whitespace: GET /doc/d/x HTTP/1.1 gives method, path and
		// protocol, and only the first two are used.
		String[] reqStrParts = line.split("\\s+");
		if (reqStrParts.length < 2) {
			throw new MalformedRequestException("Invalid request line");
		}

		String method;
		// The method match ignores case, but the stored name is upper case.
		if (reqStrParts[0].equalsIgnoreCase("GET")) {
			method = "GET";
		} else if (reqStrParts[0].equalsIgnoreCase("POST")) {
			method = "POST";
		} else {
			throw new UnsupportedMethodException(reqStrParts[0]);
		}

		Map<String, String> headers = new HashMap<String, String>(); // header names are case-sensitive here
		line = reader.readLine();
		while (line != null && line.isEmpty() == false) {
			System.out.println("line = " + line);
			// Splitting at the first colon only keeps colons that are inside values: Host: h:8443
			// gives name Host and value h:8443.
			String[] components = line.split(":", 2);
			if (components.length != 2) {
				throw new MalformedRequestException("Invalid header field format - " + line);
			}
			// A repeated header name keeps only its last value.
			headers.put(components[0].trim(), components[1].trim());
			line = reader.readLine();
		}

		for (int i = 0; i < reqStrParts.length; i++)
			System.out.println(reqStrParts[i]);

		// The scheme is always https and the authority comes from the Host header; the path token
		// is appended as is, query included.
		URI uri = new URI("https://" + headers.get("Host") + reqStrParts[1].trim());
		System.out.println("URI = " + uri.toString());

		byte[] body = null;
		// line is null only when the headers ran to end of file with no blank line, and then body
		// stays null. Otherwise a POST takes exactly the next line as its UTF-8 body, so a
		// multi-line body is cut at its first line break; a GET gets an empty body.
		if (line != null) {
			if (method.equals("POST")) {
				String content = reader.readLine();
				body = content.getBytes("UTF-8");
			} else {
				body = new byte[0];
			}
		}

		// The cookie goes back through properties because the headers map is not passed to
		// RequestSpec.
		if (headers.containsKey("Cookie")) {
			properties.put("Cookie", headers.get("Cookie"));
		}

		return new RequestSpec(uri, method, headers.get("Content-Type"), body);
	}

	public static String readFile(String path) throws IOException {
		// Maps the whole file read-only and decodes it with the JVM default charset, so non-ASCII
		// content depends on that setting; the stream is closed in finally even if mapping fails.
		FileInputStream stream = new FileInputStream(new File(path));
		try {
			FileChannel fc = stream.getChannel();
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			return Charset.defaultCharset().decode(bb).toString();
		} finally {
			stream.close();
		}
	}

}
