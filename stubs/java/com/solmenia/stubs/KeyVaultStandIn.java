/*
 * Stand-in for the CipherDocs key vault server (PluginFacade.baseServerURI): registration with its
 * own CA issuing the users' certificates, certificate search, keychain sync behind an HMAC
 * challenge, and the key hub's share store. State is kept in memory; it is not the real server.
 */
package com.solmenia.stubs;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONArray;
import org.json.JSONObject;

import com.solmenia.util.Base64;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class KeyVaultStandIn {
	private static class Chain {
		String uuid, uuidMac;
		byte[] authKey;
		List<JSONObject> ops = new ArrayList<>();
		String challenge;
		boolean authorized;
		long requestedBase;
	}

	private final Map<String, List<String>> certsByEmail = new HashMap<>();
	private final Map<String, Chain> chains = new HashMap<>();
	private final Map<String, byte[]> shares = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final KeyPair caKeys;
	private long serial = 1;

	public KeyVaultStandIn() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDSA", "BC");
		generator.initialize(256, random);
		caKeys = generator.generateKeyPair();
	}

	public void register(HttpServer server) {
		server.createContext("/", ex -> StandIns.handle(ex, () -> StandIns.send(ex, 200, "text/plain", "key vault stand-in")));
		server.createContext("/register", ex -> StandIns.handle(ex, () -> register(ex)));
		server.createContext("/search", ex -> StandIns.handle(ex, () -> search(ex)));
		server.createContext("/sync/", ex -> StandIns.handle(ex, () -> sync(ex)));
		server.createContext("/share/", ex -> StandIns.handle(ex, () -> share(ex)));
	}

	private synchronized void register(HttpExchange ex) throws Exception {
		JSONObject request = new JSONObject(StandIns.body(ex));
		if (!request.has("csrs") || !request.has("keychain_desc")) {
			StandIns.error(ex, 400, "csrs and keychain_desc are required");
			return;
		}
		JSONArray csrs = request.getJSONArray("csrs");
		JSONArray certs = new JSONArray();
		String email = null;
		for (int i = 0; i < csrs.length(); i++) {
			Object read = new PEMReader(new StringReader(csrs.getString(i))).readObject();
			if (!(read instanceof PKCS10CertificationRequest) || !((PKCS10CertificationRequest) read).verify("BC")) {
				StandIns.error(ex, 400, "certificate request " + i + " does not verify");
				return;
			}
			PKCS10CertificationRequest csr = (PKCS10CertificationRequest) read;
			X509Name subject = csr.getCertificationRequestInfo().getSubject();
			email = (String) subject.getValues(X509Name.EmailAddress).get(0);
			if (certsByEmail.containsKey(email)) {
				StandIns.error(ex, 409, email + " is already registered");
				return;
			}
			certs.put(toPEM(issue(csr, subject)));
		}
		List<String> stored = new ArrayList<>();
		for (int i = 0; i < certs.length(); i++)
			stored.add(certs.getString(i));
		certsByEmail.put(email, stored);

		JSONObject desc = request.getJSONObject("keychain_desc");
		Chain chain = new Chain();
		chain.uuid = desc.getString("uuid");
		chain.uuidMac = desc.getString("uuid_mac");
		chain.authKey = Base64.decode(desc.getString("auth_key"));
		chains.put(handleOf(email), chain);
		StandIns.send(ex, 200, "application/json", new JSONObject().put("certs", certs).toString());
	}

	private X509Certificate issue(PKCS10CertificationRequest csr, X509Name subject) throws Exception {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(BigInteger.valueOf(serial++));
		generator.setIssuerDN(new X500Principal("CN=Key Vault Stand-in CA"));
		generator.setSubjectDN(subject);
		generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
		generator.setPublicKey(csr.getPublicKey("BC"));
		generator.setSignatureAlgorithm("SHA256WithECDSA");
		ASN1Set attributes = csr.getCertificationRequestInfo().getAttributes();
		for (int i = 0; attributes != null && i < attributes.size(); i++) {
			Attribute attribute = Attribute.getInstance(attributes.getObjectAt(i));
			if (attribute.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
				X509Extension keyUsage = X509Extensions.getInstance(attribute.getAttrValues().getObjectAt(0)).getExtension(X509Extensions.KeyUsage);
				if (keyUsage != null)
					generator.addExtension(X509Extensions.KeyUsage, keyUsage.isCritical(), keyUsage.getValue().getOctets());
			}
		}
		return generator.generate(caKeys.getPrivate(), "BC");
	}

	private synchronized void search(HttpExchange ex) throws Exception {
		String query = ex.getRequestURI().getRawQuery();
		String email = query == null ? "" : URLDecoder.decode(query.replaceFirst("^email=", ""), "UTF-8");
		List<String> certs = certsByEmail.getOrDefault(email, new ArrayList<>());
		StandIns.send(ex, 200, "application/json", new JSONObject().put("certs", new JSONArray(certs)).toString());
	}

	private synchronized void sync(HttpExchange ex) throws Exception {
		Chain chain = chains.get(ex.getRequestURI().getPath().substring("/sync/".length()));
		if (chain == null) {
			StandIns.error(ex, 404, "no keychain under this handle");
			return;
		}
		if (ex.getRequestMethod().equals("GET")) {
			StandIns.send(ex, 200, "application/json", new JSONObject().put("uuid", chain.uuid).put("uuid_mac", chain.uuidMac).toString());
			return;
		}
		JSONObject request = new JSONObject(StandIns.body(ex));
		String type = request.getString("ty");
		if (type.equals("req_sync")) {
			byte[] challenge = new byte[24];
			random.nextBytes(challenge);
			chain.challenge = Base64.encode(challenge);
			chain.authorized = false;
			chain.requestedBase = request.getLong("base_version_no");
			StandIns.send(ex, 200, "application/json", new JSONObject().put("uuid", chain.uuid).put("challenge", chain.challenge).toString());
		} else if (type.equals("auth_response")) {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(chain.authKey, "HmacSHA256"));
			byte[] expected = chain.challenge == null ? null : mac.doFinal(chain.challenge.getBytes("UTF-8"));
			chain.challenge = null;
			if (expected == null || !MessageDigest.isEqual(expected, Base64.decode(request.getString("response")))) {
				StandIns.error(ex, 401, "challenge response does not match");
				return;
			}
			chain.authorized = true;
			int base = (int) Math.min(chain.requestedBase, chain.ops.size());
			JSONObject rev = new JSONObject().put("base_version_no", chain.requestedBase).put("end_version_no", chain.ops.size())
					.put("ops", new JSONArray(chain.ops.subList(base, chain.ops.size())));
			StandIns.send(ex, 200, "application/json", new JSONObject().put("ty", "changes").put("rev", rev).toString());
		} else if (type.equals("changes") && chain.authorized) {
			chain.authorized = false;
			JSONArray ops = request.getJSONObject("rev").getJSONArray("ops");
			for (int i = 0; i < ops.length(); i++)
				chain.ops.add(ops.getJSONObject(i));
			StandIns.send(ex, 200, "application/json", new JSONObject().put("sync_version_no", chain.ops.size()).toString());
		} else {
			StandIns.error(ex, 401, "no passed challenge for this request");
		}
	}

	private synchronized void share(HttpExchange ex) throws Exception {
		String tag = ex.getRequestURI().getPath().substring("/share/".length());
		if (ex.getRequestMethod().equals("PUT")) {
			shares.put(tag, ex.getRequestBody().readAllBytes());
			StandIns.send(ex, 200, "text/plain", "stored");
		} else if (shares.containsKey(tag)) {
			StandIns.send(ex, 200, "application/octet-stream", shares.get(tag));
		} else {
			StandIns.error(ex, 404, "nothing shared under this tag");
		}
	}

	private static String handleOf(String email) throws Exception {
		return new String(Hex.encodeHex(MessageDigest.getInstance("SHA-256").digest(email.getBytes("UTF-8"))));
	}

	private static String toPEM(Object object) throws Exception {
		StringWriter out = new StringWriter();
		PEMWriter writer = new PEMWriter(out);
		writer.writeObject(object);
		writer.flush();
		return out.toString();
	}
}
