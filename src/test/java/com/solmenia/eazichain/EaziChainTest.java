/*
 * Drives the EaziChain library through its singleton. Discovery must notify registered listeners
 * only. A chain built on a discovered device must keep its added and removed entries across a push
 * and a fresh pull. A wrong password or an unknown device must end in the failure callback with a
 * specific response code. One Recorder takes every listener role, logging each callback as a
 * string and holding the device and chain it was last given, so assertions read what the callbacks
 * left behind.
 */
package com.solmenia.eazichain;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The library's jobs through EaziChain.getInstance(), with the native stand-in loaded. */
class EaziChainTest {
	static class Recorder implements DiscoveryListener, KeyChainFactory.Listener<String, Serializable>, PushListener {
		List<String> heard = new ArrayList<>();
		Device device;
		RemoteKeyChain<String, Serializable> chain;

		public void deviceDiscovered(int transID, Device device) { this.device = device; heard.add("device " + device.getAddress()); }
		public void discoveryCompleted(int transID, int response) { heard.add("completed " + response); }
		public void chainConstructed(int reqID, RemoteKeyChain<String, Serializable> chain, int mode) { this.chain = chain; heard.add("constructed " + mode); }
		/**
		 * Clearing the chain keeps a failed construction from leaving an earlier chain looking
		 * current.
		 */
		public void chainConstructionFailed(int reqID, int response) { chain = null; heard.add("failed " + response); }
		public void pushDone(int response) { heard.add("pushed " + response); }
	}

	@Test
	void discoveryReachesRegisteredListenersOnly() throws Exception {
		DiscoveryManager manager = EaziChain.getInstance().getDiscoveryManager();
		Recorder registered = new Recorder(), deregistered = new Recorder();
		manager.registerListener(registered);
		manager.registerListener(deregistered);
		manager.deregisterListener(deregistered);
		manager.discoverDevices();
		// Exactly two callbacks are expected: one discovered device, then completion with response
		// 0.
		assertEquals(2, registered.heard.size());
		assertTrue(registered.heard.get(0).startsWith("device "));
		assertEquals("completed 0", registered.heard.get(1));
		assertTrue(deregistered.heard.isEmpty());
	}

	@Test
	void chainOnTheDeviceKeepsEntriesAcrossPushAndPull() throws Exception {
		EaziChain eaziChain = EaziChain.getInstance();
		Recorder recorder = new Recorder();
		eaziChain.getDiscoveryManager().registerListener(recorder);
		eaziChain.getDiscoveryManager().discoverDevices();
		KeyChainFactory<String, Serializable> factory = eaziChain.newKeyChainFactory();
		factory.registerListener(recorder);

		// recorder.chain is read right after construct, and recorder.device right after
		// discoverDevices, so the test relies on both calling back before they return.
		factory.construct(recorder.device, "pw", KeyChainFactory.MODE_PULL_CREATE);
		RemoteKeyChain<String, Serializable> chain = recorder.chain;
		assertTrue(chain.add("token", new byte[] { 1, 2, 3 }));
		assertTrue(chain.add("note", "hello"));
		assertTrue(chain.add("gone", "soon"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) chain.get("token"));
		assertTrue(chain.remove("gone"));
		assertFalse(chain.contains("gone"));
		assertNull(chain.get("gone"));
		assertThrows(UnsupportedOperationException.class, chain::size);
		chain.registerPushListener(recorder);
		chain.push();
		assertTrue(recorder.heard.contains("pushed 0"));

		// A second pull must build a new chain object that holds the pushed entries, with the
		// removed "gone" still absent.
		factory.construct(recorder.device, "pw", KeyChainFactory.MODE_PULL_ONLY);
		assertNotSame(chain, recorder.chain);
		assertEquals("hello", recorder.chain.get("note"));
		assertTrue(recorder.chain.contains("token"));
		assertFalse(recorder.chain.contains("gone"));

		factory.construct(recorder.device, "other", KeyChainFactory.MODE_PULL_ONLY);
		// heard grows across every call, so each failure code is read from its last entry.
		assertEquals("failed " + EaziChain.RESPONSE_AUTH_FAILURE, recorder.heard.get(recorder.heard.size() - 1));
		// This Device is created directly rather than discovered, with another name and address,
		// and is expected to be rejected as incompatible.
		factory.construct(new Device("elsewhere", "11:22:33:44:55:66"), "pw", KeyChainFactory.MODE_PULL_CREATE);
		assertEquals("failed " + EaziChain.RESPONSE_INCOMPATIBLE_DEVICE, recorder.heard.get(recorder.heard.size() - 1));
	}
}
