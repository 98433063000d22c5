/*
 * Example of the EaziChain library: discovers the device, constructs a chain on it under a master
 * password, adds, reads and removes entries, pushes the chain to the device, pulls it again and
 * prints what it holds; then tries a wrong master password, which the library reports.
 * Usage: EaziChainExample  (with -Dcom.solmenia.eazichain.library=target/libeazichain.so)
 */
package com.solmenia.examples;

import java.util.ArrayList;
import java.util.List;

import com.solmenia.eazichain.Device;
import com.solmenia.eazichain.DiscoveryListener;
import com.solmenia.eazichain.EaziChain;
import com.solmenia.eazichain.KeyChainFactory;
import com.solmenia.eazichain.RemoteKeyChain;

public class EaziChainExample implements DiscoveryListener, KeyChainFactory.Listener<String, String> {
	private final List<Device> devices = new ArrayList<>();
	private RemoteKeyChain<String, String> chain;

	public void deviceDiscovered(int transID, Device device) {
		System.out.println("found " + device.getName() + " at " + device.getAddress());
		devices.add(device);
	}

	public void discoveryCompleted(int transID, int response) {
		System.out.println("discovery completed: " + response);
	}

	public void chainConstructed(int reqID, RemoteKeyChain<String, String> chain, int mode) {
		this.chain = chain;
	}

	public void chainConstructionFailed(int reqID, int response) {
		chain = null;
		System.out.println("construction failed: " + response + (response == EaziChain.RESPONSE_AUTH_FAILURE ? " (wrong master password)" : ""));
	}

	public static void main(String[] args) throws Exception {
		EaziChain eaziChain = EaziChain.getInstance();
		EaziChainExample example = new EaziChainExample();
		eaziChain.getDiscoveryManager().registerListener(example);
		eaziChain.getDiscoveryManager().discoverDevices();
		Device device = example.devices.get(0);

		KeyChainFactory<String, String> factory = eaziChain.newKeyChainFactory();
		factory.registerListener(example);
		factory.construct(device, "master-pw", KeyChainFactory.MODE_PULL_CREATE);
		RemoteKeyChain<String, String> chain = example.chain;
		chain.add("mail", "mail-secret");
		chain.add("bank", "bank-secret");
		chain.add("wifi", "wifi-secret");
		System.out.println("bank = " + chain.get("bank"));
		System.out.println("removed wifi: " + chain.remove("wifi"));
		chain.registerPushListener(response -> System.out.println("pushed: " + response));
		chain.push();

		factory.construct(device, "master-pw", KeyChainFactory.MODE_PULL_ONLY);
		for (String key : new String[] { "mail", "bank", "wifi" })
			System.out.println("pulled " + key + ": " + (example.chain.contains(key) ? example.chain.get(key) : "(none)"));

		factory.construct(device, "not-the-master-pw", KeyChainFactory.MODE_PULL_ONLY);
	}
}
