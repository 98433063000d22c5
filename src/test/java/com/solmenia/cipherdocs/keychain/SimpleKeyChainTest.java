/*
 * Exercises the keychain through its public paths: a tampered saved file must be refused on load,
 * and a failed save must raise an error. It also checks the operations that sync reports after
 * repeated and foreign edits, EntryDescriptor equality, and that Synchronizer takes a vault's
 * chain only when its UUID tag matches the password. The helpers build chains under password "pw"
 * with the secret-key entry type registered, and turn one named entry of a chain into a sync
 * operation by writing its envelope.
 */
package com.solmenia.cipherdocs.keychain;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Path;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solmenia.util.Base64;
import com.sun.net.httpserver.HttpServer;

/** The keychain's rules that unlock and sync rest on. */
class SimpleKeyChainTest {
	static SimpleKeyChain chain(byte[] uuid) {
		SimpleKeyChain chain = new SimpleKeyChain("pw", uuid);
		chain.registerEntryType(SecretKeyEntry.TYPE, new SecretKeyEntryEncoding());
		return chain;
	}

	/**
	 * The bytes written by writeEnvelope become the operation's payload; the type number is passed
	 * through unchanged.
	 */
	static Revision.Operation op(int type, SimpleKeyChain from, String name) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		from.writeEnvelope(name, new DataOutputStream(bytes));
		return new Revision.Operation(type, bytes.toByteArray());
	}

	@Test
	void alteredCiphertextIsRefusedOnLoad() throws Exception {
		SimpleKeyChain chain = chain(new byte[16]);
		chain.addEntry("k", new SecretKeyEntry(new SecretKeySpec(new byte[32], "AES")));
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		chain.save(saved);
		byte[] file = saved.toByteArray();
		// The untouched file must load first, so the later IOException can only come from the
		// flipped bit.
		assertNotNull(SimpleKeyChain.load(new ByteArrayInputStream(file), "pw"));
		file[file.length - 41] ^= 1; // last byte of the sealed body, before the tag and the deleted count
		assertThrows(IOException.class, () -> SimpleKeyChain.load(new ByteArrayInputStream(file), "pw"));
	}

	@Test
	void aKeyStoreThatCannotBeWrittenSaysSo(@TempDir Path dir) {
		SimpleSyncedKeyStore store = SimpleSyncedKeyStore.createFresh(dir.resolve("cipherdocs.ks").toString(), "a@example.org", "pw");
		// Moving the save location into a directory that does not exist makes save fail, and the
		// test expects that failure as IllegalStateException.
		store.keyChain.setSaveLocation(dir.resolve("missing/cipherdocs.ks").toString());
		assertThrows(IllegalStateException.class, store::save);
	}

	@Test
	void replacedEntriesAreSentOnceAndForeignDeletionsApply() throws Exception {
		byte[] uuid = new byte[16];
		SimpleKeyChain local = chain(uuid), remote = chain(uuid);
		local.addEntry("k", new SecretKeyEntry(new SecretKeySpec(new byte[32], "AES")));
		// The second add under "k" replaces the first, so a sync against an empty revision is
		// expected to report one operation, not two.
		local.addEntry("k", new SecretKeyEntry(new SecretKeySpec(new byte[32], "AES")));
		assertEquals(1, local.sync(new Revision(0, 0, new Revision.Operation[0])).getChanges().getOperations().length);

		remote.addEntry("k", new SecretKeyEntry(new SecretKeySpec(new byte[32], "AES")));
		remote.addEntry("gone", new SecretKeyEntry(new SecretKeySpec(new byte[32], "AES")));
		// Merges a revision that carries the remote chain's "k" and "gone" as operations of two
		// types. After it, a further sync still reports exactly one operation and "k" is still
		// present.
		local.sync(new Revision(2, 4, new Revision.Operation[] { op(1, remote, "k"), op(2, remote, "gone") }));
		assertEquals(1, local.sync(new Revision(0, 4, new Revision.Operation[0])).getChanges().getOperations().length);
		assertTrue(local.containsEntry("k"));

		// EntryDescriptor is an inner class, so each one is made through a chain instance;
		// equality must take both the name and the number into account.
		assertNotEquals(local.new EntryDescriptor("k", 1), local.new EntryDescriptor("j", 1));
		assertNotEquals(local.new EntryDescriptor("k", 1), local.new EntryDescriptor("k", 2));
	}

	@Test
	void remoteChainIsTakenOnlyWithItsUuidTag() throws Exception {
		byte[] uuid = new byte[16];
		// The tag sits in a one-element array so the handler lambda, which may capture only
		// effectively final locals, reads whatever value the test puts there later.
		String[] tag = { Base64.encode(AuthUtils.computeUUIDAuthTag("pw", uuid)) };
		HttpServer vault = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		vault.createContext("/", ex -> {
			// Every path answers with the chain's UUID and the current tag as JSON, including the
			// "/sync" URI given to createKeyChain.
			byte[] body = new JSONObject().put("uuid", Base64.encode(uuid)).put("uuid_mac", tag[0]).toString().getBytes();
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		vault.start();
		try {
			URI sync = new URI("http://127.0.0.1:" + vault.getAddress().getPort() + "/sync");
			assertArrayEquals(uuid, Synchronizer.createKeyChain(sync, "a@example.org", "pw").getUUID());
			// A tag made with another password must make createKeyChain with "pw" throw
			// IOException, although the UUID is unchanged.
			tag[0] = Base64.encode(AuthUtils.computeUUIDAuthTag("other", uuid));
			assertThrows(IOException.class, () -> Synchronizer.createKeyChain(sync, "a@example.org", "pw"));
		} finally {
			vault.stop(0);
		}
	}
}
