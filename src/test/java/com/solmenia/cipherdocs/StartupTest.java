/*
 * Checks PluginFacade start-up. init is given a log URI inside a temporary profile and must create
 * data.db there. User settings are saved into it, and the proxy system properties and the default
 * Authenticator are set from those settings or from extra init arguments. Because these settings
 * are JVM-wide, clearProxy resets them after each test and is also called mid-test before a
 * simulated restart.
 */
package com.solmenia.cipherdocs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {
	@TempDir
	Path profile;

	@AfterEach
	void clearProxy() {
		for (String key : new String[] { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.proxyUser", "http.proxyPassword" })
			System.clearProperty(key);
		System.setProperty("proxySet", "false");
		// Drops the default authenticator so that a later test is not answered with this test's
		// proxy credentials.
		Authenticator.setDefault(null);
	}

	private String log() {
		return profile.resolve("cipherdocs.log").toUri().toString();
	}

	@Test
	void settingsAreStoredAndRestoredOnANewProfile() throws Exception {
		PluginFacade facade = new PluginFacade();
		// init returns "OK" and creates data.db and a non-empty log beside the log URI's file.
		// settingsNeeded stays true until settings are saved.
		assertEquals("OK", facade.init("ua", log()));
		assertTrue(new File(profile.toFile(), "data.db").exists());
		assertTrue(new File(profile.toFile(), "cipherdocs.log").length() > 0);
		assertTrue(facade.settingsNeeded());

		assertTrue(facade.saveUserSettings("{\"username\":\"pat\",\"password\":\"pw\",\"host\":\"proxy.local\",\"port\":\"3128\"}"));
		assertFalse(facade.settingsNeeded());
		assertEquals("true", System.getProperty("proxySet"));
		assertEquals("proxy.local", System.getProperty("https.proxyHost"));
		assertEquals("3128", System.getProperty("http.proxyPort"));
		// Asks the JVM's default authenticator the way a proxy challenge would; it must answer
		// with the saved user and password.
		PasswordAuthentication auth = Authenticator.requestPasswordAuthentication("proxy.local", null, 3128, "http", "", "basic", null, Authenticator.RequestorType.PROXY);
		assertEquals("pat", auth.getUserName());
		assertEquals("pw", new String(auth.getPassword()));

		clearProxy();
		PluginFacade restarted = new PluginFacade();
		// A new PluginFacade on the same profile restores the proxy from data.db without saving
		// anything again.
		assertEquals("OK", restarted.init("ua", log()));
		assertFalse(restarted.settingsNeeded());
		assertEquals("proxy.local", System.getProperty("http.proxyHost"));
		// A port that is not a number is refused.
		assertFalse(restarted.saveUserSettings("{\"username\":\"pat\",\"password\":\"pw\",\"host\":\"proxy.local\",\"port\":\"eighty\"}"));
	}

	@Test
	void proxyArgumentsCryptoStrengthAndJvmInfo() throws Exception {
		PluginFacade facade = new PluginFacade();
		assertEquals("OK", facade.init("ua", log(), "gate.local", "8080", "sam", "secret"));
		assertEquals("gate.local", System.getProperty("http.proxyHost"));
		assertEquals("8080", System.getProperty("https.proxyPort"));
		assertEquals("sam", System.getProperty("http.proxyUser"));
		assertEquals("OK", new PluginFacade().init("ua", log(), "open.local", "8080", null, null));
		assertEquals("open.local", System.getProperty("http.proxyHost"));
		// A log argument that is not a URI with a scheme makes init return null.
		assertNull(new PluginFacade().init("ua", "no-scheme", "gate.local", "8080", "sam", "secret"));
		assertEquals(PluginFacade.UNLIMITED_STRENGTH_SECURITY, facade.checkCryptoStrength());
		String info = PluginFacade.getJVMInfo();
		assertTrue(info.contains(System.getProperty("java.version")));
		// The JVM info text contains the running Java version and a lib/security path.
		assertTrue(info.contains("lib" + File.separator + "security"));
	}
}
