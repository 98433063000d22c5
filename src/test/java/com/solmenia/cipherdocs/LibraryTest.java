/*
 * Tests library parts that the applet's own paths do not reach: LDAP certificate lookup, key
 * container encoding with a CMS signature, the key server, and the content cipher. It also runs
 * FacadeTest in a child JVM. Before any test, the BouncyCastle provider is registered and one
 * server's address is stored in both URI system properties. The FacadeTest case writes files named
 * requests and response into the temporary directory. replay then uses that directory as the
 * child's working directory and types a password on its standard input.
 */
package com.solmenia.cipherdocs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solmenia.cipherdocs.gdocs.KeyServer;
import com.solmenia.cipherdocs.gdocs.security.ContentCipher;
import com.solmenia.cipherdocs.share.CertFinderException;
import com.solmenia.cipherdocs.share.LDAPCertFinder;
import com.solmenia.cipherdocs.share.X500Utils;
import com.solmenia.examples.ExtensionExample;
import com.solmenia.examples.LibraryExample;
import com.solmenia.keyhub.KeyContainer;
import com.solmenia.keyhub.Signer;
import com.solmenia.stubs.StandIns;
import com.solmenia.util.EncodingException;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/** The library calls the applet does not make itself, and FacadeTest's replay program. */
class LibraryTest {
	static HttpServer server;

	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		// Registered before any test because the signature verification below asks for the
		// provider by the name "BC".
		Security.addProvider(new BouncyCastleProvider());
		server = StandIns.start(0);
		System.setProperty("com.solmenia.cipherdocs.baseServerURI", StandIns.address(server));
		System.setProperty("com.solmenia.cipherdocs.docsServerURI", StandIns.address(server));
	}

	@Test
	void ldapDirectoryIsSearchedBySubject() throws Exception {
		X509Certificate dana = LibraryExample.certificate(LibraryExample.rsaKeys(), X500Utils.makeX500PrincipalFromEmail("dana@example.org"));
		InMemoryDirectoryServer directory = LibraryExample.directory(dana);
		String url = "ldap://127.0.0.1:" + directory.getListenPort();
		LDAPCertFinder finder = new LDAPCertFinder(url, LibraryExample.BASE_DN);
		// dana's selector must return her certificate and nothing more. An address with no entry
		// gives an empty iterator.
		Iterator<Certificate> found = finder.find(LibraryExample.selector("dana@example.org"));
		assertEquals(dana, found.next());
		assertFalse(found.hasNext());
		assertFalse(finder.find(LibraryExample.selector("eve@example.org")).hasNext());
		directory.shutDown(true);
		// Once the directory is shut down, a lookup throws CertFinderException instead of
		// returning an empty iterator.
		assertThrows(CertFinderException.class, () -> finder.find(LibraryExample.selector("dana@example.org")));
	}

	@Test
	void signedContainerDecodesWithAVerifyingSignature() throws Exception {
		KeyPair keys = LibraryExample.rsaKeys();
		X509Certificate cert = LibraryExample.certificate(keys, new X500Principal("CN=signer@example.org"));
		KeyContainer container = new KeyContainer(new URI("docs.google.com:doc9"), new SecretKeySpec(new byte[] { 9, 8, 7, 6 }, "AES"));
		byte[] unsigned = container.encode();
		// An unsigned container decodes with no CMS data.
		assertNull(KeyContainer.decode(unsigned).getCmsSignedData());
		container.sign(new Signer(keys.getPrivate(), new Certificate[] { cert }));

		KeyContainer decoded = KeyContainer.decode(container.encode());
		assertEquals(new URI("docs.google.com:doc9"), decoded.getUri());
		assertArrayEquals(new byte[] { 9, 8, 7, 6 }, decoded.getKey().getEncoded());
		// The signed content is the unsigned encoding without its last 4 bytes. It is supplied
		// here as detached content so the signature can be checked against cert.
		byte[] body = Arrays.copyOf(unsigned, unsigned.length - 4);
		CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(body), decoded.getCmsSignedData().getEncoded());
		assertTrue(((SignerInformation) signed.getSignerInfos().getSigners().iterator().next()).verify(cert, "BC"));

		byte[] wrongMagic = unsigned.clone();
		// Flipping the low bit of the first byte must make decode throw EncodingException.
		wrongMagic[0] ^= 1;
		assertThrows(EncodingException.class, () -> KeyContainer.decode(wrongMagic));
	}

	@Test
	void keyServerReturnsAKeyToItsRecipientOnly() throws Exception {
		// Every call builds a new KeyServer, so a different instance must find the stored key. A
		// recipient other than gil gets null.
		new KeyServer().putKey("doc7", "gil@example.org", new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, new KeyServer().getKey("doc7", "gil@example.org"));
		assertNull(new KeyServer().getKey("doc7", "hal@example.org"));
	}

	@Test
	void contentCipherKeystreamDependsOnKeyAndPosition() throws Exception {
		String text = "Meet at noon\nby the river, all of us";
		// The same key, seed and last argument give identical output. The newline at index 12,
		// just after "Meet at noon", stays in place. A 16-byte key, or 3 instead of 0 as the last
		// argument, changes the output.
		String once = new ContentCipher("doc", new byte[32]).applyCipher(text, 0, text.length(), "seed", 0);
		assertEquals(once, new ContentCipher("doc", new byte[32]).applyCipher(text, 0, text.length(), "seed", 0));
		assertNotEquals(text, once);
		assertEquals('\n', once.charAt(12));
		assertNotEquals(once, new ContentCipher("doc", new byte[16]).applyCipher(text, 0, text.length(), "seed", 0));
		assertNotEquals(once, new ContentCipher("doc", new byte[32]).applyCipher(text, 0, text.length(), "seed", 3));
	}

	@Test
	void facadeTestReplaysAnEditPageWithTheTypedPassword() throws Exception {
		File profile = dir.resolve("profile").toFile();
		ExtensionExample fay = new ExtensionExample(profile);
		fay.register("fay@example.org", "pw-fay");
		// The typed text gives the recipe edit page stored content for the child process to
		// decrypt.
		fay.open("recipe");
		fay.run("type recipe 1 two eggs and flour");
		// The recorded request is an edit-page GET with Host and Cookie headers, ended by the
		// blank line that closes the headers.
		Files.writeString(dir.resolve("requests"), "GET /document/d/recipe/edit HTTP/1.1\nHost: docs.google.com\nCookie: SID=1\n\n");
		// The edit page as the server holds it, fetched without passing through the applet.
		Files.writeString(dir.resolve("response"), fay.send("GET", StandIns.address(server) + "/document/d/recipe/edit", null, null).body());

		File log = new File(profile, "cipherdocs.log");
		// With the right password, the child's printed answer shows the plaintext, yet the log it
		// shares with the profile must not contain it.
		String shown = replay("pw-fay\n");
		assertTrue(ExtensionExample.responseBody(shown).contains("two eggs and flour"), shown);
		assertFalse(Files.readString(log.toPath()).contains("two eggs and flour"));
		replay("not-pw-fay\n");
		// A wrong password shows up only in the log, as this exception text.
		assertTrue(Files.readString(log.toPath()).contains("java.lang.Exception: Unable to open keychain"));
	}

	private String replay(String typed) throws Exception {
		// The child runs with this JVM's class path and both server properties, with headless off
		// and its log pointed at the profile's cipherdocs.log. Its working directory is the one
		// holding the recorded files.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=false",
				"-Dcom.solmenia.cipherdocs.baseServerURI=" + StandIns.address(server), "-Dcom.solmenia.cipherdocs.docsServerURI=" + StandIns.address(server),
				"-Dcom.solmenia.cipherdocs.FacadeTest.log=" + dir.resolve("profile/cipherdocs.log").toUri(),
				"-cp", System.getProperty("java.class.path"), FacadeTest.class.getName())
				.directory(dir.toFile()).start();
		process.getOutputStream().write(typed.getBytes("UTF-8"));
		// Closing standard input after the password gives the child end of input.
		process.getOutputStream().close();
		// All output is read before waitFor, so the child cannot block on a full output pipe.
		String printed = new String(process.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(0, process.waitFor());
		// Returns the last non-empty line of output, trimmed. For "a\nb\n" the search starts at
		// index 2, finds '\n' at 1 and keeps "b".
		return printed.substring(printed.lastIndexOf('\n', printed.length() - 2) + 1).trim();
	}
}
