/*
 * Example of the library calls that the applet itself does not make, one subcommand a job:
 *   ldap       certificates found by LDAPCertFinder in an LDAP directory (UnboundID's in-memory server)
 *   sign       a key container signed with Signer, encoded, decoded and its signature verified
 *   keyserver  a document key put to and got from KeyServer (needs the key vault stand-in and
 *              -Dcom.solmenia.cipherdocs.baseServerURI)
 *   cipher     ContentCipher's keystream over a text, under two keys and two positions
 * Usage: LibraryExample SUBCOMMAND
 */
package com.solmenia.examples;

import java.math.BigInteger;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.solmenia.cipherdocs.gdocs.KeyServer;
import com.solmenia.cipherdocs.gdocs.security.ContentCipher;
import com.solmenia.cipherdocs.share.LDAPCertFinder;
import com.solmenia.cipherdocs.share.X500Utils;
import com.solmenia.keyhub.KeyContainer;
import com.solmenia.keyhub.Signer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/**
 * Builds the certificates, directory, selectors and sample data that the four subcommands use;
 * main runs exactly one subcommand, chosen by the first argument.
 */
public class LibraryExample {
	public static final String BASE_DN = "dc=example,dc=org";

	public static X509Certificate certificate(KeyPair keys, X500Principal subject) throws Exception {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		// The serial comes from System.nanoTime, so the two certificates made back to back in
		// ldap() get different serials.
		generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		// Issuer and subject are the same principal and the certificate is signed with the pair's
		// own private key, so it is self-signed.
		generator.setIssuerDN(subject);
		generator.setSubjectDN(subject);
		// The certificate is valid from one minute before now until 3600000 ms (one hour) after
		// now, so it is already valid when it is used straight away.
		generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
		generator.setPublicKey(keys.getPublic());
		generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
		return generator.generate(keys.getPrivate(), "BC");
	}

	public static KeyPair rsaKeys() throws Exception {
		// The "BC" provider has to be registered first; main does that before any subcommand runs.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/** An LDAP directory on 127.0.0.1 holding each certificate under cn=<its subject's email>. */
	public static InMemoryDirectoryServer directory(X509Certificate... certs) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		// With a null schema the in-memory server does no schema checking, so the inetOrgPerson
		// entries with a binary userCertificate are accepted as they are.
		config.setSchema(null);
		// Port 0 lets the system pick a free port; ldap() reads it back with getListenPort to
		// build the URL.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		// The base entry has to exist before the entries beneath it can be added.
		server.add(new Entry(BASE_DN, new Attribute("objectClass", "top", "domain"), new Attribute("dc", "example")));
		for (X509Certificate cert : certs) {
			// Each certificate's subject has to carry an email address, because the entry is named
			// cn=<that address>.
			String email = X500Utils.extractEmailAddress(cert.getSubjectX500Principal());
			server.add(new Entry("cn=" + email + "," + BASE_DN, new Attribute("objectClass", "top", "inetOrgPerson"),
					new Attribute("cn", email), new Attribute("sn", email), new Attribute("userCertificate", cert.getEncoded())));
		}
		server.startListening();
		return server;
	}

	public static X509CertSelector selector(String email) {
		X509CertSelector selector = new X509CertSelector();
		// The subject is built the same way as the certificate subjects in ldap(), so a lookup
		// matches only the certificate made for that address.
		selector.setSubject(X500Utils.makeX500PrincipalFromEmail(email));
		return selector;
	}

	static void ldap() throws Exception {
		X509Certificate alice = certificate(rsaKeys(), X500Utils.makeX500PrincipalFromEmail("alice@example.org"));
		X509Certificate bob = certificate(rsaKeys(), X500Utils.makeX500PrincipalFromEmail("bob@example.org"));
		InMemoryDirectoryServer server = directory(alice, bob);
		String url = "ldap://127.0.0.1:" + server.getListenPort();
		LDAPCertFinder finder = new LDAPCertFinder(url, BASE_DN);
		// carol has no entry in the directory, so the third lookup shows the branch where nothing
		// is found.
		for (String email : new String[] { "alice@example.org", "bob@example.org", "carol@example.org" }) {
			Iterator<Certificate> found = finder.find(selector(email));
			System.out.println(email + ": " + (found.hasNext() ? ((X509Certificate) found.next()).getSubjectX500Principal() : "no certificate"));
		}
		server.shutDown(true);
		// The lookup runs again after the server has shut down, and any exception it raises is
		// printed.
		try {
			new LDAPCertFinder(url, BASE_DN).find(selector("alice@example.org"));
		} catch (Exception e) {
			System.out.println("directory down: " + e);
		}
	}

	static void sign() throws Exception {
		KeyPair keys = rsaKeys();
		X509Certificate cert = certificate(keys, new X500Principal("CN=signer@example.org"));
		KeyContainer container = new KeyContainer(new URI("docs.google.com:doc1"), new SecretKeySpec(new byte[32], "AES"));
		// These bytes are taken before signing and have their last four bytes dropped; at 350 they
		// serve as the detached content that the CMS signature is checked against.
		byte[] body = Arrays.copyOf(container.encode(), container.encode().length - 4);
		container.sign(new Signer(keys.getPrivate(), new Certificate[] { cert }));
		KeyContainer decoded = KeyContainer.decode(container.encode());
		// The signature data from the decoded container is paired with the bytes from 347, so the
		// printed result tells whether the signature covers exactly those bytes.
		CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(body), decoded.getCmsSignedData().getEncoded());
		// Only the first signer is read, since the container was signed with a single Signer.
		SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
		System.out.println("decoded " + decoded.getUri() + ", key of " + decoded.getKey().getEncoded().length
				+ " bytes, signature verifies: " + signer.verify(cert, "BC"));
		try {
			// Eight arbitrary bytes are not a container encoding, so whatever decode throws is
			// printed.
			KeyContainer.decode(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		} catch (Exception e) {
			System.out.println("not a container: " + e.getMessage());
		}
	}

	static void keyserver() throws Exception {
		KeyServer server = new KeyServer();
		server.putKey("doc1", "bob@example.org", "a document key".getBytes("UTF-8"));
		System.out.println("bob gets: " + new String(server.getKey("doc1", "bob@example.org"), "UTF-8"));
		// carol was never given a key for doc1, so this line shows what getKey returns for a
		// recipient without a key.
		System.out.println("carol gets: " + server.getKey("doc1", "carol@example.org"));
	}

	static void cipher() throws Exception {
		String text = "Meet at noon\nby the river";
		ContentCipher cipher = new ContentCipher("doc1", new byte[32]);
		// The first two calls take identical arguments, the third changes only the last argument
		// to 5, and the fourth changes only the key length from 32 bytes to 16.
		System.out.println(cipher.applyCipher(text, 0, text.length(), "seed", 0));
		System.out.println(cipher.applyCipher(text, 0, text.length(), "seed", 0));
		System.out.println(cipher.applyCipher(text, 0, text.length(), "seed", 5));
		System.out.println(new ContentCipher("doc1", new byte[16]).applyCipher(text, 0, text.length(), "seed", 0));
	}

	public static void main(String[] args) throws Exception {
		// Registers the provider that every "BC" lookup in this class depends on.
		Security.addProvider(new BouncyCastleProvider());
		// With no arguments the switch gets an empty string and falls through to the usage line.
		switch (args.length > 0 ? args[0] : "") {
		case "ldap": ldap(); break;
		case "sign": sign(); break;
		case "keyserver": keyserver(); break;
		case "cipher": cipher(); break;
		default: System.out.println("usage: LibraryExample ldap|sign|keyserver|cipher");
		}
		// Exits the JVM even if threads started by the libraries are still running.
		System.exit(0);
	}
}
