/*
 * Starts device discovery and keeps the listeners that receive its results.
 */
package com.solmenia.eazichain;

public interface DiscoveryManager {
	public int discoverDevices() throws ProtocolNotSupportedException;
	
	public void registerListener(DiscoveryListener listener);
	
	public void deregisterListener(DiscoveryListener listener);
}
