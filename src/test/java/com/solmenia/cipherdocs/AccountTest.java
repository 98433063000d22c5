/*
 * Runs registration, sync and unlock through ExtensionExample against one HTTP server, started
 * once for the class. Its address goes into the baseServerURI system property before any
 * ExtensionExample is built. Each simulated machine gets its own profile directory under the JUnit
 * temporary directory, except the deliberate restart on profile c. addDocumentKey writes a key
 * straight into a profile's keystore and syncs it, so the tests can check that a key reaches the
 * other profile only by way of the server.
 */
package com.solmenia.cipherdocs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solmenia.cipherdocs.keychain.SimpleSyncedKeyStore;
import com.solmenia.examples.ExtensionExample;
import com.solmenia.stubs.StandIns;
import com.sun.net.httpserver.HttpServer;

/** The account jobs on two profiles (two machines of one user) against the key vault stand-in. */
class AccountTest {
	/**
	 * Shared by all tests. unlockAfterRestartAndConnectivity stops it and assigns a new server on
	 * the same port, so stopVault and later tests use that replacement.
	 */
	static HttpServer vault;

	@TempDir
	Path dir;

	@BeforeAll
	static void startVault() throws Exception {
		vault = StandIns.start(0);
		// This is the exact address that the later getBaseServerURI assertion expects the applet
		// to report.
		System.setProperty("com.solmenia.cipherdocs.baseServerURI", StandIns.address(vault));
	}

	@AfterAll
	static void stopVault() {
		vault.stop(0);
	}

	static String doc(String id) {
		return "https://docs.google.com/document/d/" + id + "/edit";
	}

	/** Adds a document key the way a session does: add, save, sync. */
	static void addDocumentKey(File profile, String email, String password, String id) throws Exception {
		// Opens the keystore file that registration left in the profile, using the account's email
		// and password. It attaches the profile's data.db preferences before adding the key, then
		// saves and syncs in that order.
		SimpleSyncedKeyStore store = SimpleSyncedKeyStore.createFromLocalFile(new File(profile, "cipherdocs.ks").getPath(), email, password, 0);
		Preferences preferences = new Preferences();
		preferences.initSettingsDB(new File(profile, "data.db").getPath());
		store.setPreferencesObject(preferences);
		store.addKey(id, new SecretKeySpec(new byte[32], "AES"));
		store.save();
		// sync must return true. The other machine's isNewDocument check for this id depends on
		// the key having reached the server.
		assertTrue(store.sync());
	}

	@Test
	void registerThenSyncOnASecondMachineBothWays() throws Exception {
		File first = dir.resolve("first").toFile(), second = dir.resolve("second").toFile();
		ExtensionExample machineA = new ExtensionExample(first);
		assertFalse(machineA.applet.isUserRegistered());
		// register returns this text only when getLastOperationSuccess is true after the server's
		// answer has been handed back to the applet.
		assertEquals("registered ann@example.org", machineA.register("ann@example.org", "pw-ann"));
		assertTrue(machineA.applet.isUserRegistered());
		assertTrue(new File(first, "cipherdocs.ks").exists());
		addDocumentKey(first, "ann@example.org", "pw-ann", "docFromA");

		ExtensionExample machineB = new ExtensionExample(second);
		// Machine B never registered. Syncing with the account's email and password must fetch a
		// keychain that already holds docFromA, while an id nobody added stays new.
		assertEquals(PluginFacade.SYNC_SUCCESS, machineB.applet.attemptSync("ann@example.org", "pw-ann"));
		assertEquals(PluginFacade.NOT_NEW_DOCUMENT, machineB.applet.isNewDocument(doc("docFromA")));
		assertEquals(PluginFacade.NEW_DOCUMENT, machineB.applet.isNewDocument(doc("unknownDoc")));
		assertTrue(machineB.applet.syncKeyChainRemotely("pw-ann"));
		addDocumentKey(second, "ann@example.org", "pw-ann", "docFromB");

		// After this unlock, A must know docFromB, which only B added, and must still know its own
		// docFromA.
		assertTrue(machineA.applet.unlockKeyChain("pw-ann"));
		assertEquals(PluginFacade.NOT_NEW_DOCUMENT, machineA.applet.isNewDocument(doc("docFromB")));
		assertEquals(PluginFacade.NOT_NEW_DOCUMENT, machineA.applet.isNewDocument(doc("docFromA")));
	}

	@Test
	void registrationRefusesAnotherContentTypeAndSyncReportsItsErrors() throws Exception {
		ExtensionExample machineA = new ExtensionExample(dir.resolve("a").toFile());
		String body = new JSONObject().put("email", "bo@example.org").put("password", "pw-bo").toString();
		// A text/plain content type yields an error string instead of a JSON request. register
		// would return such a string without contacting the server.
		assertTrue(machineA.applet.processRegistrationRequest("", "POST", "text/plain", body, "").startsWith("Registration request unsuccessful: "));
		machineA.register("bo@example.org", "pw-bo");

		ExtensionExample machineB = new ExtensionExample(dir.resolve("b").toFile());
		// Sync errors are told apart: an unknown email gives NOT_REGISTERED, and a known email
		// with the wrong password gives WRONG_PASSWORD.
		assertEquals(PluginFacade.SYNC_ERROR_NOT_REGISTERED, machineB.applet.attemptSync("nobody@example.org", "pw-bo"));
		assertEquals(PluginFacade.SYNC_ERROR_WRONG_PASSWORD, machineB.applet.attemptSync("bo@example.org", "not-pw-bo"));
		assertFalse(machineB.applet.isUserRegistered());
		// Registering an email that already exists fails. A's keychain must still open with the
		// original password afterwards.
		assertTrue(machineB.register("bo@example.org", "pw-other").startsWith("registration failed: "));
		assertTrue(machineA.applet.unlockKeyChain("pw-bo"));
	}

	@Test
	void unlockAfterRestartAndConnectivity() throws Exception {
		File profile = dir.resolve("c").toFile();
		new ExtensionExample(profile).register("cy@example.org", "pw-cy");

		ExtensionExample restarted = new ExtensionExample(profile);
		// A new ExtensionExample on the same profile finds the keychain file left on disk, and
		// only the registration password unlocks it.
		assertTrue(restarted.applet.localKeyChainExists());
		assertFalse(restarted.applet.unlockKeyChain("not-pw-cy"));
		assertTrue(restarted.applet.unlockKeyChain("pw-cy"));
		assertTrue(PluginFacade.checkNetworkConnectivity());
		assertEquals(StandIns.address(vault), restarted.applet.getBaseServerURI());

		// With the server stopped, the connectivity check turns false and sync from a fresh
		// profile reports SYNC_ERROR_NETWORK.
		vault.stop(0);
		try {
			assertFalse(PluginFacade.checkNetworkConnectivity());
			assertEquals(PluginFacade.SYNC_ERROR_NETWORK, new ExtensionExample(dir.resolve("d").toFile()).applet.attemptSync("cy@example.org", "pw-cy"));
		} finally {
			// Restarted on the same port so the system property still points at a live server for
			// later tests. It sits in finally so this happens even when an assertion fails.
			vault = StandIns.start(vault.getAddress().getPort());
		}
	}
}
