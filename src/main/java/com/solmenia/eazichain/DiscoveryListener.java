/*
 * Receives discovered devices and the discovery outcome, each tagged with a transaction ID.
 */
package com.solmenia.eazichain;

public interface DiscoveryListener {
	public void deviceDiscovered(int transID, Device device);
	
	public void discoveryCompleted(int transID, int response);
}
